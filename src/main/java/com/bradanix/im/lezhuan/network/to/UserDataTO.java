/*
 * Read-only user profile: id, name, head, phone, realName, idcard, payPwd and money1.
 */
package com.bradanix.im.lezhuan.network.to;

import java.io.Serializable;

/**
 * 用户信息
 */
public class UserDataTO implements Serializable{

	private String id;
	private String name;
	private String head;
	private String phone;
	private String realName;
	private String idcard;
	private String payPwd;
	/**
	 * Boxed Float, so it reads null rather than 0 when never filled, and unboxing it to a float
	 * then throws NullPointerException.
	 */
	private Float money1;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getHead() {
		return head;
	}

	public String getPhone() {
		return phone;
	}

	public String getRealName() {
		return realName;
	}

	public String getIdcard() {
		return idcard;
	}

	public String getPayPwd() {
		return payPwd;
	}

	public Float getMoney1() {
		return money1;
	}
}
