/*
 * One bank card entry from the server, with bank number, card and bank info as strings that are
 * read only through getters.
 */
package com.bradanix.im.lezhuan.network.to;

import java.io.Serializable;

/**
 * 银行卡
 */
public class BankCardListDataTO implements Serializable{

	private String bankNo;
	private String bankCard;
	private String bankInfo;

	public String getBankNo() {
		return bankNo;
	}

	public String getBankCard() {
		return bankCard;
	}

	public String getBankInfo() {
		return bankInfo;
	}
}
