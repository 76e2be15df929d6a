/*
 * Serializable response holder for blacklist entries; the list is kept and handed back as the same
 * reference.
 */
package com.bradanix.im.lezhuan.network.to;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 用户黑名单列表
 */
public class BlackListResultTO extends BaseTO implements Serializable{

	private ArrayList<BlackListDataTO> data;

	public ArrayList<BlackListDataTO> getData() {
		return data;
	}

	public void setData(ArrayList<BlackListDataTO> data) {
		this.data = data;
	}
}
