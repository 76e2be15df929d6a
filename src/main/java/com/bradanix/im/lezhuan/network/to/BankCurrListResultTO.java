/*
 * Server answer listing the banks a card can be bound to: BaseTO's error fields plus the
 * BankCurrListDataTO entries in data.
 */
package com.bradanix.im.lezhuan.network.to;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 可绑定银行列表
 */
public class BankCurrListResultTO extends BaseTO implements Serializable{

	private ArrayList<BankCurrListDataTO> data;

	public ArrayList<BankCurrListDataTO> getData() {
		return data;
	}
}
