/*
 * Read-only name and logo of one third-party app; unlike the result types, it does not extend
 * BaseTO.
 */
package com.bradanix.im.lezhuan.network.to;

import java.io.Serializable;

/**
 * 第三方应用
 */
public class OtherAppResultTO implements Serializable{

	private String name;
	private String logo;

	public String getName() {
		return name;
	}

	public String getLogo() {
		return logo;
	}
}
