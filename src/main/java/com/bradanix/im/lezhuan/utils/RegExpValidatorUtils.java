/*
 * Format checks for ID numbers, mobile numbers and amounts. matches() must cover the whole string,
 * and null is false.
 */
package com.bradanix.im.lezhuan.utils;

public class RegExpValidatorUtils {

    /**
     * 身份证号：15位数字，或17位数字加一位数字或X
     */
    public static boolean IsIDcard(String str) {
        return str != null && str.matches("\\d{15}|\\d{17}[\\dXx]");
    }

    /**
     * 手机号：1开头的11位数字
     */
    public static boolean IsTelephone(String str) {
        return str != null && str.matches("1\\d{10}");
    }

    /**
     * 金额：大于0，最多两位小数
     */
    public static boolean isMoneyConformRules(String str) {
        // Accepts "1", "10.5", "0.5" and "0.05". Rejects "0", "0.00", "01" and "1.234".
        return str != null && str.matches("[1-9]\\d*(\\.\\d{1,2})?|0\\.(0[1-9]|[1-9]\\d?)");
    }
}
