/*
 * Serializable response holder for GroupListDataTO entries, storing and returning the list by
 * reference without copying.
 */
package com.bradanix.im.lezhuan.network.to;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 用户群组列表
 */
public class GroupListResultTO extends BaseTO implements Serializable{

	private ArrayList<GroupListDataTO> data;

	public ArrayList<GroupListDataTO> getData() {
		return data;
	}

	public void setData(ArrayList<GroupListDataTO> data) {
		this.data = data;
	}
}
