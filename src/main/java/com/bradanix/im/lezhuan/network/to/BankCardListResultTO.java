/*
 * Serializable response holder for a list of bank card entries, stored and returned by reference
 * through its accessors.
 */
package com.bradanix.im.lezhuan.network.to;

import java.io.Serializable;
import java.util.ArrayList;

public class BankCardListResultTO extends BaseTO implements Serializable{

	private ArrayList<BankCardListDataTO> data;

	public ArrayList<BankCardListDataTO> getData() {
		return data;
	}

	public void setData(ArrayList<BankCardListDataTO> data) {
		this.data = data;
	}
}
