/*
 * Read-only id, name and head of one invited user, as listed in GroupAuditDataTO's aimUserList.
 */
package com.bradanix.im.lezhuan.network.to;

import java.io.Serializable;

/**
 * 被邀请人
 */
public class GroupAuditUserDataTO implements Serializable{

	private String id;
	private String name;
	private String head;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getHead() {
		return head;
	}
}
