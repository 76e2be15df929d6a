/*
 * Shows a short toast from any thread by posting it to the main looper, so it appears after show
 * returns.
 */
package com.bradanix.im.lezhuan.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * 吐司：登录过期回调在网络线程上调用，所以交给主线程显示
 */
public class MyToastUtil {

    public static void show(Context context, final String text) {
        // The application context is held so the posted runnable keeps no activity alive.
        final Context app = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(app, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
