/*
 * Serializable response holder for NewFriendListDataTO entries; the list is stored and returned as
 * the same reference.
 */
package com.bradanix.im.lezhuan.network.to;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 获取用户新朋友列表
 */
public class NewFriendListResultTO extends BaseTO implements Serializable{

	private ArrayList<NewFriendListDataTO> data;

	public ArrayList<NewFriendListDataTO> getData() {
		return data;
	}

	public void setData(ArrayList<NewFriendListDataTO> data) {
		this.data = data;
	}
}
