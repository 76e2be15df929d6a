package com.bradanix.im.lezhuan.network.to;

import java.io.Serializable;

/**
 * 群组
 */
public class GroupListDataTO implements Serializable{

	private String id;
	private String groupName;

	public String getId() {
		return id;
	}

	public String getGroupName() {
		return groupName;
	}
}
