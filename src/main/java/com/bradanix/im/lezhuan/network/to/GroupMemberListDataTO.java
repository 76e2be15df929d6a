/*
 * Read-only entry for one group member: id, name, head, and an int adminLevel that reads 0 when
 * never filled.
 */
package com.bradanix.im.lezhuan.network.to;

import java.io.Serializable;

/**
 * 群成员
 */
public class GroupMemberListDataTO implements Serializable{

	private String id;
	private String name;
	private String head;
	private int adminLevel;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getHead() {
		return head;
	}

	public int getAdminLevel() {
		return adminLevel;
	}
}
