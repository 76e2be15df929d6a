// Stand-in for the emoji SDK's entry point: holds the application context the app gives it at start.
package com.ixdetec.bqmmplugin.rc.bqmmsdk.sdk;

import android.content.Context;

public class BQMM {

    private static final BQMM instance = new BQMM();
    private Context applicationContext;

    public static BQMM getInstance() {
        return instance;
    }

    public void initConfig(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
