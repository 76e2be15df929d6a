/*
 * Serializable response holder for a recharge reply, carrying a URL, two order identifiers and a
 * response token, all as strings.
 */
package com.bradanix.im.lezhuan.network.to;

import java.io.Serializable;

public class RechargeResultTO extends BaseTO implements Serializable{

	private String url;
	private String gameOrder;
	/**
	 * Keep the spelling merchanOrderNo as it is; renaming the field also changes its serialized
	 * name.
	 */
	private String merchanOrderNo;
	private String resToken;

	public String getGameOrder() {
		return gameOrder;
	}

	public void setGameOrder(String gameOrder) {
		this.gameOrder = gameOrder;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getMerchanOrderNo() {
		return merchanOrderNo;
	}

	public void setMerchanOrderNo(String merchanOrderNo) {
		this.merchanOrderNo = merchanOrderNo;
	}

	public String getResToken() {
		return resToken;
	}

	public void setResToken(String resToken) {
		this.resToken = resToken;
	}
}
