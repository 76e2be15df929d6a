/*
 * One bank that a card can be bound to, with its bank number and info string, both read only.
 */
package com.bradanix.im.lezhuan.network.to;

import java.io.Serializable;

/**
 * 可绑定银行
 */
public class BankCurrListDataTO implements Serializable{

	private String bankNo;
	private String bankInfo;

	public String getBankNo() {
		return bankNo;
	}

	public String getBankInfo() {
		return bankInfo;
	}
}
