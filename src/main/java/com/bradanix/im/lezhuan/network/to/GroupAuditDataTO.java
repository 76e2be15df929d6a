/*
 * Read-only holder for a group-join invitation: the group, the inviter, a message, agreeId, and
 * the invited users as GroupAuditUserDataTO entries. No code here assigns the fields, so any field
 * left unfilled reads as null or 0.
 */
package com.bradanix.im.lezhuan.network.to;

import java.io.Serializable;
import java.util.List;

/**
 * 入群邀请
 */
public class GroupAuditDataTO implements Serializable{

	private String groupId;
	private String fromId;
	private String fromName;
	private String fromHead;
	private String message;
	private int agreeId;
	private List<GroupAuditUserDataTO> aimUserList;

	public String getGroupId() {
		return groupId;
	}

	public String getFromId() {
		return fromId;
	}

	public String getFromName() {
		return fromName;
	}

	public String getFromHead() {
		return fromHead;
	}

	public String getMessage() {
		return message;
	}

	public int getAgreeId() {
		return agreeId;
	}

	public List<GroupAuditUserDataTO> getAimUserList() {
		return aimUserList;
	}
}
