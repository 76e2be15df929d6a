/*
 * Serializable response holder whose single payload field is an OtherAppResultTO, despite the
 * DataTO naming.
 */
package com.bradanix.im.lezhuan.network.to;

import java.io.Serializable;

/**
 * 参与活动
 */
public class OtherAppDataTO extends BaseTO implements Serializable{

	private OtherAppResultTO data;

	public OtherAppResultTO getData() {
		return data;
	}

	public void setData(OtherAppResultTO data) {
		this.data = data;
	}
}
