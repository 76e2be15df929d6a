/*
 * Serializable response holder for SetInfoDataTO entries, with the list kept and returned by
 * reference.
 */
package com.bradanix.im.lezhuan.network.to;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 用户所有设置列表
 */
public class SetInfoListResultTO extends BaseTO implements Serializable{

	private ArrayList<SetInfoDataTO> data;

	public ArrayList<SetInfoDataTO> getData() {
		return data;
	}

	public void setData(ArrayList<SetInfoDataTO> data) {
		this.data = data;
	}
}
