/*
 * Shows short or long toasts from any thread: the three public methods all go through show, which
 * posts the Toast to the main looper so network callbacks can call it directly.
 */
package com.bradanix.im.lezhuan.server.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * 吐司：网络回调也会调用，所以总在主线程显示
 */
public class NToast {

    public static void shortToast(Context context, int resId) {
        show(context, context.getString(resId), Toast.LENGTH_SHORT);
    }

    public static void shortToast(Context context, String text) {
        show(context, text, Toast.LENGTH_SHORT);
    }

    public static void longToast(Context context, String text) {
        show(context, text, Toast.LENGTH_LONG);
    }

    private static void show(Context context, final String text, final int duration) {
        // The application context is captured instead of the caller's, so a toast posted after an
        // activity finishes does not keep that activity alive.
        final Context app = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(app, text, duration).show();
            }
        });
    }
}
