/*
 * Reads the device's ANDROID_ID setting and its model name from Build.
 */
package com.bradanix.im.lezhuan.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class SystemUtil {

    public static String getAndroidID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getSystemModel() {
        return Build.MODEL;
    }
}
