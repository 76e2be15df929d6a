/*
 * Shows the real name and ID card number saved in the preferences under realName and idCard,
 * masked for display, with placeholder text when either is empty.
 */
package com.bradanix.im.lezhuan.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.server.utils.CommonUtils;
import com.bradanix.im.lezhuan.server.utils.NToast;

/**
 * 账户信息页面，显示实名信息
 */
@SuppressLint("SetTextI18n")
public class MeAccountInfoActivity extends BaseActivity {

    private TextView tv_user_id_name;//姓名
    private TextView tv_user_id_card;//身份证号

    /**
     * 启动当前Activity
     */
    public static void actionActivity(Context mContext) {
        Intent intent = new Intent();
        intent.setClass(mContext, MeAccountInfoActivity.class);
        mContext.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me_account_info);

        setTitle("账户信息");

        // A missing network only brings up a toast; the page still opens.
        if (!CommonUtils.isNetworkConnected(mContext)) {
            NToast.shortToast(mContext, R.string.check_network);
        }
        // The screen shows only what is stored on this device, online or not.
        initTitle();

        initView();
    }

    /**
     * 初始化title
     */
    private void initTitle() {
        Button btn_left = getHeadLeftButton();
        Button btn_right = getHeadRightButton();
        //左侧按钮点击监听
        btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();//结束当前页面
            }
        });
        // The right header button is given an empty handler.
        btn_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
    }

    protected void initView() {
        tv_user_id_name = findViewById(R.id.tv_user_id_name);
        tv_user_id_card = findViewById(R.id.tv_user_id_card);
        String realName = sp.getString("realName", "");
        String idCard = sp.getString("idCard", "");

        if (TextUtils.isEmpty(realName)) {
            tv_user_id_name.setText("暂未绑定身份姓名");
        } else {
            // Only the first character is kept; for example "Ab" shows as "A***".
            tv_user_id_name.setText(realName.substring(0, 1) + "***");
        }
        if (TextUtils.isEmpty(idCard)) {
            tv_user_id_card.setText("暂未绑定身份证号");
        } else {
            // Twelve asterisks plus the last four characters are shown, so the value needs at
            // least four characters; an 18-character number shows its final four.
            tv_user_id_card.setText("************"+idCard.substring(idCard.length()-4));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
