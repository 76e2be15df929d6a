package com.bradanix.im.lezhuan.network.to;

import java.io.Serializable;

/**
 * 设置项
 */
public class SetInfoDataTO implements Serializable{

	private String id;
	private String name;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
