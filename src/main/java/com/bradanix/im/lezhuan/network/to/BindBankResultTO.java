/*
 * Serializable response holder that adds a single integer bank-card status flag to what BaseTO
 * defines.
 */
package com.bradanix.im.lezhuan.network.to;

import java.io.Serializable;

public class BindBankResultTO extends BaseTO implements Serializable{

	private int isBankCards;//0代表可绑卡，1代表已绑卡

	public int getIsBankCards() {
		return isBankCards;
	}

	public void setIsBankCards(int isBankCards) {
		this.isBankCards = isBankCards;
	}
}
