/*
 * Adds a money string to what BaseTO carries; the balance is kept as text, not as a number.
 */
package com.bradanix.im.lezhuan.network.to;

import java.io.Serializable;

/**
 * 零钱
 */
public class LingQianResultTO extends BaseTO implements Serializable{

	private String money;

	public String getMoney() {
		return money;
	}
}
