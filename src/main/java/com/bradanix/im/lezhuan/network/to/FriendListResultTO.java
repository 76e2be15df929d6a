/*
 * Serializable response holder for friend list entries, keeping the list reference exactly as
 * passed to setData.
 */
package com.bradanix.im.lezhuan.network.to;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 用户好友列表
 */
public class FriendListResultTO extends BaseTO implements Serializable{

	private ArrayList<FriendListDataTO> data;

	public ArrayList<FriendListDataTO> getData() {
		return data;
	}

	public void setData(ArrayList<FriendListDataTO> data) {
		this.data = data;
	}
}
