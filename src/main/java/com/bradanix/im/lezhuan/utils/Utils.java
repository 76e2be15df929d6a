/*
 * Checks a name's characters and reads the app's version name, with an empty string when the
 * package is not found.
 */
package com.bradanix.im.lezhuan.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class Utils {

    /**
     * 只含字母、数字或汉字
     */
    public static boolean isLetterDigitOrChinese(String str) {
        // Requires at least one character, so "" is false. A null str throws NullPointerException.
        return str.matches("^[a-zA-Z0-9\u4e00-\u9fa5]+$");
    }

    /**
     * 版本名
     */
    public static String getVerName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
