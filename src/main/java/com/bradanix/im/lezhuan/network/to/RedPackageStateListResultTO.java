/*
 * Serializable response holder for a list of RedPackageStateDataTO entries, the same element type
 * that RedPackageStateResultTO uses.
 */
package com.bradanix.im.lezhuan.network.to;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 我的收发红包
 */
public class RedPackageStateListResultTO extends BaseTO implements Serializable{

	private ArrayList<RedPackageStateDataTO> data;

	public ArrayList<RedPackageStateDataTO> getData() {
		return data;
	}

	public void setData(ArrayList<RedPackageStateDataTO> data) {
		this.data = data;
	}
}
