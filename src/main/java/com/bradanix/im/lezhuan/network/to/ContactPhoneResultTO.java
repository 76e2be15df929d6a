/*
 * Serializable response holder whose payload is a list of ContactResponse model objects, not a
 * type from this package.
 */
package com.bradanix.im.lezhuan.network.to;

import com.bradanix.im.lezhuan.model.ContactResponse;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 获取用户手机通讯录信息
 */
public class ContactPhoneResultTO extends BaseTO implements Serializable{

	private ArrayList<ContactResponse> data;

	public ArrayList<ContactResponse> getData() {
		return data;
	}

	public void setData(ArrayList<ContactResponse> data) {
		this.data = data;
	}
}
