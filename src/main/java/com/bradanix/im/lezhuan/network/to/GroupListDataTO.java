/*
 * Read-only summary of one group in a list: id, name, head and master, all kept as strings; unset
 * fields read as null.
 */
package com.bradanix.im.lezhuan.network.to;

import java.io.Serializable;

/**
 * 群组
 */
public class GroupListDataTO implements Serializable{

	private String id;
	private String groupName;
	private String head;
	private String master;

	public String getId() {
		return id;
	}

	public String getGroupName() {
		return groupName;
	}

	public String getHead() {
		return head;
	}

	public String getMaster() {
		return master;
	}
}
