/*
 * Answer to creating a group: BaseTO's error fields plus a single string in data.
 */
package com.bradanix.im.lezhuan.network.to;

import java.io.Serializable;

/**
 * 创建群组
 */
public class CreateGroupResultTO extends BaseTO implements Serializable{

	private String data;

	public String getData() {
		return data;
	}
}
