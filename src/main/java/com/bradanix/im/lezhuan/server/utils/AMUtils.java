/*
 * Two static helpers: a phone-number pattern check, and hiding the soft keyboard attached to an
 * EditText's window.
 */
package com.bradanix.im.lezhuan.server.utils;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class AMUtils {

    /**
     * 中国大陆手机号：1开头的11位数字
     */
    public static boolean isMobile(String mobiles) {
        // matches must cover the whole string, so "13800138000" passes while "+8613800138000" or a
        // 10-digit number fails, and null gives false.
        return mobiles != null && mobiles.matches("1\\d{10}");
    }

    /**
     * 收起该输入框的软键盘
     */
    public static void onInactive(Context context, EditText editText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && editText != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }
}
