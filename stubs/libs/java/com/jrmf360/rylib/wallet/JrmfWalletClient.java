// Stand-in for the wallet SDK's client: holds the application context the app gives it at start.
package com.jrmf360.rylib.wallet;

import android.content.Context;

public class JrmfWalletClient {

    private static Context applicationContext;

    public static void init(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
