/*
 * Two small Android helpers: one reports whether the active network is connected, the other
 * converts density-independent pixels to screen pixels.
 */
package com.bradanix.im.lezhuan.server.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class CommonUtils {

    /**
     * 是否有可用的网络连接
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static float dpToPixel(float dp, Context context) {
        // Multiplies by the display density factor, so 16 dp at density 2.0 gives 32.0 px; the
        // result is not rounded.
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
