/*
 * One friend's details from the server; unlike the list entry FriendListDataTO, it includes a
 * phone number. isDisplayName is true only for a non-null, non-empty remark, so both null and ""
 * give false.
 */
package com.bradanix.im.lezhuan.network.to;

import java.io.Serializable;

/**
 * 好友信息
 */
public class FriendDataTO implements Serializable{

	private String friendUid;
	private String name;
	private String displayName;
	private String phoneNumber;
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

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getHead() {
		return head;
	}

	public boolean isDisplayName() {
		return displayName != null && !displayName.isEmpty();
	}
}
