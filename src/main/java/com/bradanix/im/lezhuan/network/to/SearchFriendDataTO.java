/*
 * Read-only id, name and head of one user found by a friend search.
 */
package com.bradanix.im.lezhuan.network.to;

import java.io.Serializable;

/**
 * 搜索好友
 */
public class SearchFriendDataTO implements Serializable{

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
