/*
 * Adds the third-party authorization code, as the data string, to what BaseTO carries.
 */
package com.bradanix.im.lezhuan.network.to;

import java.io.Serializable;

/**
 * 第三方授权码
 */
public class OauthResultTO extends BaseTO implements Serializable{

	private String data;

	public String getData() {
		return data;
	}
}
