/*
 * Displays the signed-in user's nickname, phone and avatar, and opens the editor screens for the
 * first two. initData fills the fields from stored preferences. It runs on every onResume and
 * again whenever a "change_info" broadcast arrives, so edits made on other screens show when the
 * user comes back. The receiver is registered in onCreate and released in onDestroy under the same
 * action name.
 */
package com.bradanix.im.lezhuan.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradanix.im.lezhuan.App;
import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.server.broadcast.BroadcastManager;
import com.bradanix.im.lezhuan.server.widget.SelectableRoundedImageView;

import io.rong.imageloader.core.ImageLoader;

/**
 * 个人信息: avatar, nickname and phone of the logged-in user, from the "config" prefs.
 */
public class MeInfoActivity extends BaseActivity implements View.OnClickListener {

    private SelectableRoundedImageView img_me_head;
    private TextView tv_me_name;
    private TextView tv_me_phone;
    /**
     * Kept so that onDestroy can release the same receiver instance that onCreate registered.
     */
    private BroadcastReceiver changeInfoReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me_info);
        setTitle("个人信息");

        img_me_head = (SelectableRoundedImageView) findViewById(R.id.img_me_head);
        tv_me_name = (TextView) findViewById(R.id.tv_me_name);
        tv_me_phone = (TextView) findViewById(R.id.tv_me_phone);
        LinearLayout ll_me_name = (LinearLayout) findViewById(R.id.ll_me_name);
        LinearLayout ll_me_phone = (LinearLayout) findViewById(R.id.ll_me_phone);
        ll_me_name.setOnClickListener(this);
        ll_me_phone.setOnClickListener(this);

        // MeUpdateNameActivity sends "change_info" after a new nickname is saved.
        BroadcastManager.getInstance(mContext).addAction("change_info", changeInfoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                initData();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with addAction in onCreate; both calls must use the same action name and receiver
        // instance.
        BroadcastManager.getInstance(mContext).destroy("change_info", changeInfoReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The phone screen saves "loginPhone" without a broadcast.
        initData();
    }

    /**
     * Reads loginName, loginPhone and loginHead, each defaulting to an empty string, so a missing
     * value clears the field instead of leaving stale text. The avatar is drawn with the app-wide
     * head display options.
     */
    private void initData() {
        tv_me_name.setText(sp.getString("loginName", ""));
        tv_me_phone.setText(sp.getString("loginPhone", ""));
        ImageLoader.getInstance().displayImage(sp.getString("loginHead", ""), img_me_head, App.getHeadOptions());
    }

    @Override
    public void onClick(View v) {
        // Only the two row ids registered in onCreate reach this listener; any other view id falls
        // through to the default case and does nothing.
        switch (v.getId()) {
            case R.id.ll_me_name:
                startActivity(new Intent(this, MeUpdateNameActivity.class));
                break;
            case R.id.ll_me_phone:
                MeUpdatePhoneActivity.actionActivity(this);
                break;
            default:
                break;
        }
    }
}
