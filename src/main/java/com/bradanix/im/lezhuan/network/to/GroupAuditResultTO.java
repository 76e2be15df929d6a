/*
 * Serializable response holder wrapping one GroupAuditDataTO payload; the field stays null until
 * setData assigns it.
 */
package com.bradanix.im.lezhuan.network.to;

import java.io.Serializable;

/**
 * 进群验证
 */
public class GroupAuditResultTO extends BaseTO implements Serializable{

	private GroupAuditDataTO data;

	public GroupAuditDataTO getData() {
		return data;
	}

	public void setData(GroupAuditDataTO data) {
		this.data = data;
	}
}
