/*
 * Serializable response holder adding one integer card-binding flag to BaseTO; the flag is 0 if it
 * is never set.
 */
package com.bradanix.im.lezhuan.network.to;

import java.io.Serializable;

/**
 * 设置支付密码
 */
public class PayPwdResultTO extends BaseTO implements Serializable{

	private int isBindCard;//0代表未绑卡，1代表已绑卡

	public int getIsBindCard() {
		return isBindCard;
	}

	public void setIsBindCard(int isBindCard) {
		this.isBindCard = isBindCard;
	}
}
