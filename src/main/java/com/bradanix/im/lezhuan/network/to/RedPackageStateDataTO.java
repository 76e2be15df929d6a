/*
 * Read-only record of one red-packet claim: the claimer's uid, name and head, the amount, max and
 * createTime. All are strings, so any arithmetic or date handling must parse them first.
 */
package com.bradanix.im.lezhuan.network.to;

import java.io.Serializable;

/**
 * 红包领取记录
 */
public class RedPackageStateDataTO implements Serializable{

	private String uid;
	private String name;
	private String head;
	private String money;
	private String max;
	private String createTime;

	public String getUid() {
		return uid;
	}

	public String getName() {
		return name;
	}

	public String getHead() {
		return head;
	}

	public String getMoney() {
		return money;
	}

	public String getMax() {
		return max;
	}

	public String getCreateTime() {
		return createTime;
	}
}
