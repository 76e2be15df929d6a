/*
 * Shows the account settings screen, where the black-list row is the only control given a click
 * handler; tapping it opens BlackListActivity through that activity's static launcher.
 */
package com.bradanix.im.lezhuan.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.bradanix.im.lezhuan.R;

/**
 * 账户设置
 */
public class MeAccountSettingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me_account_setting);
        setTitle("账户设置");

        LinearLayout ll_black_list = (LinearLayout) findViewById(R.id.ll_black_list);
        ll_black_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Launches from the activity's mContext and expects no result back.
                BlackListActivity.actionActivity(mContext);
            }
        });
    }
}
