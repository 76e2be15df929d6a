/*
 * Adds the new head returned after a head change to what BaseTO carries.
 */
package com.bradanix.im.lezhuan.network.to;

import java.io.Serializable;

/**
 * 修改头像
 */
public class UpdatePhotoResultTO extends BaseTO implements Serializable{

	private String head;

	public String getHead() {
		return head;
	}
}
