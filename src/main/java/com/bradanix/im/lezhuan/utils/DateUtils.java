/*
 * Formats a decimal millisecond string as "yyyy-MM-dd HH:mm" in the default time zone; non-numbers
 * throw NumberFormatException.
 */
package com.bradanix.im.lezhuan.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    /**
     * 毫秒时间戳转成日期时间
     */
    public static String timestamp2Date(String millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(Long.parseLong(millis)));
    }
}
