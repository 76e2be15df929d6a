/*
 * Creates one Volley request queue on first use and adds each request passed to startRequest to
 * that same queue.
 */
package com.bradanix.im.lezhuan.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * 请求管理类
 */

public class RequestManager {
    private static RequestQueue sRequestQueue;

    /**
     * Synchronized so simultaneous first calls create only one queue; the context of the first
     * caller builds it.
     */
    private static synchronized RequestQueue getRequestQueue(Context context) {
        if (sRequestQueue == null) {
            sRequestQueue = Volley.newRequestQueue(context, null);
        }
        return sRequestQueue;
    }

    public static final void startRequest(Context context, Request<?> req) {
        RequestQueue requestQueue = getRequestQueue(context);
        requestQueue.add(req);
    }
}
