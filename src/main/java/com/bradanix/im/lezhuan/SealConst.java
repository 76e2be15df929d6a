/*
 * Collects shared key strings for login details, new-account and new-app flags and user profile
 * entries, plus two mutable static fields. The constants carry no logic, so the code that stores
 * an entry and the code that reads it must use the same constant.
 */
package com.bradanix.im.lezhuan;

import android.content.Intent;

public class SealConst {

	public static final String SEALTALK_LOGING_TOKEN = "loginToken";
	public static final String SEALTALK_LOGING_PHONE = "loginPhone";
	public static final String SEALTALK_LOGING_PASSWORD = "loginPwd";
	public static final String SEALTALK_LOGING_HEAD = "loginHead";
	public static final String SEALTALK_LOGING_TYPE = "loginType";
	public static final String SEALTALK_LOGIN_ID = "loginid";
	public static final String SEALTALK_LOGIN_NAME = "loginName";
	/**
	 * Public, static and not final, so one Intent is shared by the whole process; it is null until
	 * some code assigns it.
	 */
	public static Intent intent;

	public static final String SEALTALK_NEW_ACCOUNT = "newAccount";
	public static final String SEALTALK_NEW_APP = "newApp";

	//*************************信息填写相关常量**************************************************
	public static final String SEALTALK_INF_REAL_NAME="realName";
	//身份证号
	public static final String SEALTALK_INF_ID_CARD="idCard";
	//银行账户
	public static final String SEALTALK_INF_BANK_NO="bankNo";
	//支付宝密码
	public static final String SEALTALK_ZHI_PWD="zhiPwd";
	//微信号
	public static final String SEALTALK_WECHAT_CODE="wechatCode";
	//支付密码
	public static final String SEALTALK_PAY_PWD="payPwd";
	/**
	 * Process-wide amount that starts at 0 and that any code can overwrite.
	 */
	public static float money=0;
}
