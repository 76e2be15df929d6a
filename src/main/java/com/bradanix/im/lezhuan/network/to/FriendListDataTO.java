/*
 * One entry of the friend list that syncFriends turns into a local Friend row. friendUid becomes
 * userId, and head supplies both the parsed portrait Uri and the raw head string.
 */
package com.bradanix.im.lezhuan.network.to;

import java.io.Serializable;

/**
 * 好友
 */
public class FriendListDataTO implements Serializable{

	private String friendUid;
	private String name;
	private String displayName;
	private String head;

	public String getFriendUid() {
		return friendUid;
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getHead() {
		return head;
	}
}
