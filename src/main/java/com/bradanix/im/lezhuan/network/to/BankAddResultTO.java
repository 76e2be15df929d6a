/*
 * Server answer to adding a bank card: BaseTO's error code and message plus a resToken string.
 */
package com.bradanix.im.lezhuan.network.to;

import java.io.Serializable;

/**
 * 添加银行卡
 */
public class BankAddResultTO extends BaseTO implements Serializable{

	private String resToken;

	public String getResToken() {
		return resToken;
	}
}
