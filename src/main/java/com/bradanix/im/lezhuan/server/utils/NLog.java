/*
 * Forwards debug messages to Android's Log.d under the caller's tag, adding nothing.
 */
package com.bradanix.im.lezhuan.server.utils;

import android.util.Log;

/**
 * 日志
 */
public class NLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
