/*
 * Serializable response holder combining one RedPackageStateInfoTO with a list of
 * RedPackageStateDataTO entries.
 */
package com.bradanix.im.lezhuan.network.to;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 获取红包状态
 */
public class RedPackageStateResultTO extends BaseTO implements Serializable{

	/**
	 * Uses the same element type as RedPackageStateListResultTO; both fields stay null until their
	 * setters run.
	 */
	private ArrayList<RedPackageStateDataTO> data;
	private RedPackageStateInfoTO redPackage;//红包信息

	public RedPackageStateInfoTO getRedPackage() {
		return redPackage;
	}

	public void setRedPackage(RedPackageStateInfoTO redPackage) {
		this.redPackage = redPackage;
	}

	public ArrayList<RedPackageStateDataTO> getData() {
		return data;
	}

	public void setData(ArrayList<RedPackageStateDataTO> data) {
		this.data = data;
	}
}
