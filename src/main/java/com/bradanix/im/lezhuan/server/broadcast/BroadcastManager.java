/*
 * In-process broadcast bus where receivers are listed per action string. Sending posts a task to
 * the main looper, and that task calls each receiver registered for the action at the moment the
 * task runs. One shared instance is tied to the application context, and the receivers map is
 * guarded by that instance's monitor.
 */
package com.bradanix.im.lezhuan.server.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 应用内广播：按 action 名登记接收者，在主线程分发
 */
public class BroadcastManager {
    private static BroadcastManager instance;

    private Context mContext;
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, List<BroadcastReceiver>> receivers = new HashMap<>();

    private BroadcastManager(Context context) {
        mContext = context;
    }

    public static synchronized BroadcastManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        // A different application context replaces the instance, which drops every receiver
        // registered on the old one.
        if (instance == null || instance.mContext != app) {
            instance = new BroadcastManager(app);
        }
        return instance;
    }

    public synchronized void addAction(String action, BroadcastReceiver receiver) {
        List<BroadcastReceiver> list = receivers.get(action);
        if (list == null) {
            list = new ArrayList<>();
            receivers.put(action, list);
        }
        // Duplicates are not checked, so adding the same receiver twice makes it receive each
        // broadcast twice.
        list.add(receiver);
    }

    public void sendBroadcast(String action) {
        sendBroadcast(new Intent(action));
    }

    public void sendBroadcast(final Intent intent) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                List<BroadcastReceiver> list;
                synchronized (BroadcastManager.this) {
                    List<BroadcastReceiver> registered = receivers.get(intent.getAction());
                    if (registered == null) {
                        return;
                    }
                    // Copying under the lock lets receivers add or destroy registrations during
                    // dispatch without a ConcurrentModificationException. It also keeps the lock
                    // released while onReceive runs.
                    list = new ArrayList<>(registered);
                }
                for (BroadcastReceiver receiver : list) {
                    receiver.onReceive(mContext, intent);
                }
            }
        });
    }

    /**
     * 注销该 action 的全部接收者
     */
    public synchronized void destroy(String action) {
        receivers.remove(action);
    }

    /**
     * 注销该 action 的一个接收者
     */
    public synchronized void destroy(String action, BroadcastReceiver receiver) {
        List<BroadcastReceiver> list = receivers.get(action);
        if (list != null) {
            // Removes only the first matching entry, and an emptied list stays in the map.
            list.remove(receiver);
        }
    }
}
