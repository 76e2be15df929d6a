/*
 * One blacklisted user from the server, with the blocked user's id in blackUid plus a name and a
 * head string.
 */
package com.bradanix.im.lezhuan.network.to;

import java.io.Serializable;

/**
 * 黑名单
 */
public class BlackListDataTO implements Serializable{

	private String blackUid;
	private String name;
	private String head;

	public String getBlackUid() {
		return blackUid;
	}

	public String getName() {
		return name;
	}

	public String getHead() {
		return head;
	}
}
