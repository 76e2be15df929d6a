/*
 * One settings entry as a name/value pair of strings; any unset part reads as null.
 */
package com.bradanix.im.lezhuan.network.to;

import java.io.Serializable;

/**
 * 设置项
 */
public class SetInfoDataTO implements Serializable{

	private String name;
	private String value;

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
