/*
 * Web view screen that inherits all behaviour from RongWebviewActivity; onCreate only defers to
 * the parent.
 */
package com.bradanix.im.lezhuan.ui.activity;

import android.os.Bundle;

import io.rong.imkit.tools.RongWebviewActivity;

public class SealWebActivity extends RongWebviewActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
