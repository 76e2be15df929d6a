/*
 * Serializable response holder for a login reply: a token string, a needBind flag and the user
 * data object.
 */
package com.bradanix.im.lezhuan.network.to;

import java.io.Serializable;

/**
 * 用户登录
 */
public class LoginResultTO extends BaseTO implements Serializable{

	private String token;
	/**
	 * This is a primitive boolean, so it reads false when it has never been set.
	 */
	private boolean needBind;
	private UserDataTO user;

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public boolean isNeedBind() {
		return needBind;
	}

	public void setNeedBind(boolean needBind) {
		this.needBind = needBind;
	}

	public UserDataTO getUser() {
		return user;
	}

	public void setUser(UserDataTO user) {
		this.user = user;
	}
}
