/*
 * Adds a static launcher that starts this web activity with Api.HELP_URL under the "url" extra;
 * the page display itself is inherited from RongWebviewActivity.
 */
package com.bradanix.im.lezhuan.ui.activity;

import android.content.Context;
import android.content.Intent;

import com.bradanix.im.lezhuan.network.Api;

import io.rong.imkit.tools.RongWebviewActivity;

/**
 * The help page: the IM SDK's web activity showing Api.HELP_URL.
 */
public class RongWebActivity extends RongWebviewActivity {

    public static void actionActivity(Context context) {
        Intent intent = new Intent(context, RongWebActivity.class);
        intent.putExtra("url", Api.HELP_URL);
        context.startActivity(intent);
    }
}
