/*
 * Serializable response holder wrapping a single FriendDataTO payload, which is null until setData
 * is called.
 */
package com.bradanix.im.lezhuan.network.to;

import java.io.Serializable;

/**
 * 添加好友
 */
public class FriendResultTO extends BaseTO implements Serializable{

	private FriendDataTO data;

	public FriendDataTO getData() {
		return data;
	}

	public void setData(FriendDataTO data) {
		this.data = data;
	}
}
