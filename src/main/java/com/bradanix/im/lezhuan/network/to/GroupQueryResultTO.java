/*
 * Serializable response holder wrapping one GroupQueryDataTO payload, set and read through a plain
 * getter and setter.
 */
package com.bradanix.im.lezhuan.network.to;

import java.io.Serializable;

/**
 * 查询群信息
 */
public class GroupQueryResultTO extends BaseTO implements Serializable{

	private GroupQueryDataTO data;

	public GroupQueryDataTO getData() {
		return data;
	}

	public void setData(GroupQueryDataTO data) {
		this.data = data;
	}

}
