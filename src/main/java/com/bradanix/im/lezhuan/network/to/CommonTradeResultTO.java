/*
 * Serializable response holder pairing a list of trade records with three summary values, all kept
 * as strings.
 */
package com.bradanix.im.lezhuan.network.to;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 普通交易单
 */
public class CommonTradeResultTO extends BaseTO implements Serializable {

	/**
	 * The three summary fields are plain strings, so any numeric use needs parsing by the caller.
	 */
	private String maxCount;
	private String moneyTotal;
	private String recordTotal;
	/**
	 * Null until setData runs; getData returns this same list, not a copy.
	 */
	private ArrayList<CommonTradeDataTO> data;
	
	public String getMaxCount() {
		return maxCount;
	}
	public void setMaxCount(String maxCount) {
		this.maxCount = maxCount;
	}
	public String getMoneyTotal() {
		return moneyTotal;
	}
	public void setMoneyTotal(String moneyTotal) {
		this.moneyTotal = moneyTotal;
	}
	public String getRecordTotal() {
		return recordTotal;
	}
	public void setRecordTotal(String recordTotal) {
		this.recordTotal = recordTotal;
	}
	public ArrayList<CommonTradeDataTO> getData() {
		return data;
	}
	public void setData(ArrayList<CommonTradeDataTO> data) {
		this.data = data;
	}
	
}
