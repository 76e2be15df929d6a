/*
 * Read-only details of one group: the same id, groupName, head and master as GroupListDataTO, plus
 * an int auditFlag that reads 0 when never filled.
 */
package com.bradanix.im.lezhuan.network.to;

import java.io.Serializable;

/**
 * 群信息
 */
public class GroupQueryDataTO implements Serializable{

	private String id;
	private String groupName;
	private String head;
	private String master;
	private int auditFlag;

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

	public int getAuditFlag() {
		return auditFlag;
	}
}
