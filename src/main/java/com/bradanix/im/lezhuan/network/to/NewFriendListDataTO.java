/*
 * Read-only entry for one friend request: the requester's uid, name and head, their message, and
 * an int status that reads 0 when never filled.
 */
package com.bradanix.im.lezhuan.network.to;

import java.io.Serializable;

/**
 * 好友申请
 */
public class NewFriendListDataTO implements Serializable{

	private String friendUid;
	private String name;
	private String head;
	private String message;
	private int status;

	public String getFriendUid() {
		return friendUid;
	}

	public String getName() {
		return name;
	}

	public String getHead() {
		return head;
	}

	public String getMessage() {
		return message;
	}

	public int getStatus() {
		return status;
	}
}
