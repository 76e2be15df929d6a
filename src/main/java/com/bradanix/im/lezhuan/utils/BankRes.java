/*
 * Maps integer bank codes to a card icon drawable and a background color resource. The two
 * switches are separate, so a code added to one must also be added to the other to keep icon and
 * color paired. Codes that match no case fall back to a_bank0 on red, which is also what codes 100
 * and 101 give.
 */
package com.bradanix.im.lezhuan.utils;

import com.bradanix.im.lezhuan.R;

/**
 * 按银行代码取图标和背景色资源
 */
public class BankRes {

    /**
     * Example: getId(105) returns b_bank1, while getId(999) matches no case and returns the
     * a_bank0 default.
     */
    public static int getId(int type) {
        switch (type) {
            case 100:
            case 101:
                return R.drawable.a_bank0;
            case 102:
                return R.drawable.a_bank1;
            case 103:
                return R.drawable.c_bank1;
            case 104:
                return R.drawable.a_bank2;
            case 105:
                return R.drawable.b_bank1;
            case 302:
                return R.drawable.a_bank5;
            case 306:
                return R.drawable.a_bank4;
            case 310:
                return R.drawable.b_bank4;
            case 308:
                return R.drawable.a_bank3;
            case 301:
                return R.drawable.b_bank2;
            case 307:
                return R.drawable.b_bank5;
            case 303:
                return R.drawable.b_bank6;
            case 309:
                return R.drawable.b_bank3;
            case 403:
                return R.drawable.c_bank2;
            default:
                return R.drawable.a_bank0;
        }
    }

    /**
     * Every code listed in getId is also listed here. For example, getBg(105) returns blue and
     * getBg(403) returns green, and any unlisted code returns red.
     */
    public static int getBg(int type) {
        switch (type) {
            case 100:
            case 101:
            case 302:
            case 102:
            case 104:
            case 308:
            case 306:
                return R.color.bank_item_red;
            case 105:
            case 301:
            case 309:
            case 310:
            case 303:
            case 307:
                return R.color.bank_item_blue;
            case 403:
            case 103:
                return R.color.bank_item_green;
            default:
                return R.color.bank_item_red;
        }
    }
}
