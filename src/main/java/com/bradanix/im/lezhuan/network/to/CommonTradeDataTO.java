/*
 * One trade record from the server: two type strings, an integer status, the sender's id and name,
 * the amount, the creation time, an extra field and a name. Amount and time are plain strings, so
 * any arithmetic or date handling must parse them first.
 */
package com.bradanix.im.lezhuan.network.to;

import java.io.Serializable;

/**
 * 交易记录
 */
public class CommonTradeDataTO implements Serializable{

	private String type;
	private String type2;
	private int status;
	private String sendUid;
	private String sendName;
	private String money;
	private String createTime;
	private String ext1;
	private String name;

	public String getType() {
		return type;
	}

	public String getType2() {
		return type2;
	}

	public int getStatus() {
		return status;
	}

	public String getSendUid() {
		return sendUid;
	}

	public String getSendName() {
		return sendName;
	}

	public String getMoney() {
		return money;
	}

	public String getCreateTime() {
		return createTime;
	}

	public String getExt1() {
		return ext1;
	}

	public String getName() {
		return name;
	}
}
