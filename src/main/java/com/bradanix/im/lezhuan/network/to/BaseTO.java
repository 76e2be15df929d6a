/*
 * Common fields of every server answer that extends it: an integer error code and an error message
 * string, both read only.
 */
package com.bradanix.im.lezhuan.network.to;

import java.io.Serializable;

/**
 * 基础返回
 */
public class BaseTO implements Serializable{

	private int errorCode;
	private String errorMsg;

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMsg() {
		return errorMsg;
	}
}
