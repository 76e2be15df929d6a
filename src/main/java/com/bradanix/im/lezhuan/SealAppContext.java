/*
 * Process-wide singleton holding the application context and a list of activities that
 * pushActivity adds and popActivity removes. init must run first (App.onCreate does this); before
 * that, getInstance returns null.
 */
package com.bradanix.im.lezhuan;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用的全局上下文，并记下登记过的页面
 */
public class SealAppContext {
    private static SealAppContext sInstance;

    private Context mContext;
    private List<Activity> mActivities = new ArrayList<>();

    private SealAppContext(Context context) {
        mContext = context;
    }

    public static void init(Context context) {
        // Stores getApplicationContext() rather than the passed context, so the singleton does not
        // keep an activity.
        sInstance = new SealAppContext(context.getApplicationContext());
    }

    public static SealAppContext getInstance() {
        return sInstance;
    }

    public Context getContext() {
        return mContext;
    }

    public void pushActivity(Activity activity) {
        mActivities.add(activity);
    }

    public void popActivity(Activity activity) {
        mActivities.remove(activity);
    }
}
