/*
 * Serializable response holder for sending a red package: an integer error type, the new package
 * id and a message.
 */
package com.bradanix.im.lezhuan.network.to;

import java.io.Serializable;

/**
 * 红包发送
 */
public class RedPackageSendResultTO extends BaseTO implements Serializable{

	/**
	 * This is a primitive int, so it reads 0 when it has never been set.
	 */
	private int errorType;
	private String redPackageId;
	private String resMsg;

	public int getErrorType() {
		return errorType;
	}

	public void setErrorType(int errorType) {
		this.errorType = errorType;
	}

	public String getRedPackageId() {
		return redPackageId;
	}

	public void setRedPackageId(String redPackageId) {
		this.redPackageId = redPackageId;
	}

	public String getResMsg() {
		return resMsg;
	}

	public void setResMsg(String resMsg) {
		this.resMsg = resMsg;
	}
}
