/*
 * Adds a data string, a QR-code or image address, to what BaseTO carries.
 */
package com.bradanix.im.lezhuan.network.to;

import java.io.Serializable;

/**
 * 二维码/图片地址
 */
public class QRCodeResultTO extends BaseTO implements Serializable{

	private String data;

	public String getData() {
		return data;
	}
}
