package com.bradanix.im.lezhuan.network.to;

import java.io.Serializable;

/**
 * 好友
 */
public class FriendListDataTO implements Serializable{

	private String friendUid;
	private String name;

	public String getFriendUid() {
		return friendUid;
	}

	public String getName() {
		return name;
	}
}
