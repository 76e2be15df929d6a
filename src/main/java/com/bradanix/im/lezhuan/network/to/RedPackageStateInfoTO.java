/*
 * Read-only description of one red packet: id, sender uid, name and head, type, toType, toUid,
 * message, status, allCount and money. Every field is a String, including counts, amounts and
 * status, so callers compare or parse text, and any field never filled reads as null.
 */
package com.bradanix.im.lezhuan.network.to;

import java.io.Serializable;

/**
 * 红包信息
 */
public class RedPackageStateInfoTO implements Serializable{

	private String id;
	private String uid;
	private String name;
	private String head;
	private String type;
	private String toType;
	private String toUid;
	private String message;
	private String status;
	private String allCount;
	private String money;

	public String getId() {
		return id;
	}

	public String getUid() {
		return uid;
	}

	public String getName() {
		return name;
	}

	public String getHead() {
		return head;
	}

	public String getType() {
		return type;
	}

	public String getToType() {
		return toType;
	}

	public String getToUid() {
		return toUid;
	}

	public String getMessage() {
		return message;
	}

	public String getStatus() {
		return status;
	}

	public String getAllCount() {
		return allCount;
	}

	public String getMoney() {
		return money;
	}
}
