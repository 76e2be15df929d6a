/*
 * Serializable response holder wrapping a single SearchFriendDataTO payload, which is null until
 * setData assigns it.
 */
package com.bradanix.im.lezhuan.network.to;

import java.io.Serializable;

/**
 * 搜索好友
 */
public class SearchFriendResultTO extends BaseTO implements Serializable{

	private SearchFriendDataTO data;

	public SearchFriendDataTO getData() {
		return data;
	}

	public void setData(SearchFriendDataTO data) {
		this.data = data;
	}
}
