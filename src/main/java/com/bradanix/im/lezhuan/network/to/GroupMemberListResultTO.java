/*
 * Serializable response holder for GroupMemberListDataTO entries; getData hands back the stored
 * list, so edits to it affect this object.
 */
package com.bradanix.im.lezhuan.network.to;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 获取群成员列表
 */
public class GroupMemberListResultTO extends BaseTO implements Serializable{

	private ArrayList<GroupMemberListDataTO> data;

	public ArrayList<GroupMemberListDataTO> getData() {
		return data;
	}

	public void setData(ArrayList<GroupMemberListDataTO> data) {
		this.data = data;
	}
}
