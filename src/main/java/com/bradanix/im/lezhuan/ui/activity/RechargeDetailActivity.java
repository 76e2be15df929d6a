/*
 * Reads the three extras in onCreate. Only when a network is present does it bind them into three
 * text views, printing the amount with two decimals. Both the back and the confirm button simply
 * close the screen.
 */
package com.bradanix.im.lezhuan.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.server.utils.CommonUtils;
import com.bradanix.im.lezhuan.server.utils.NToast;

/**
 * Result screen for a recharge. It shows the "bankNo", "amount" and "message" extras put by
 * RechargeActivity or actionActivity.
 */
public class RechargeDetailActivity extends BaseActivity implements View.OnClickListener {

    private TextView tv_bank, tv_amount, tv_message;
    private Button btn_submit;
    private String bankNo;
    private String amount;
    private String message;

    public static void actionActivity(Context mContext, String bankNo, String amount, String message) {
        Intent intent = new Intent();
        intent.setClass(mContext, RechargeDetailActivity.class);
        intent.putExtra("bankNo", bankNo);
        intent.putExtra("amount", amount);
        intent.putExtra("message", message);
        mContext.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        bankNo = intent.getStringExtra("bankNo");
        amount = intent.getStringExtra("amount");
        message = intent.getStringExtra("message");

        setContentView(R.layout.activity_recharge_detail);
        setTitle("充值详情");
        if (!CommonUtils.isNetworkConnected(mContext)) {
            NToast.shortToast(mContext, R.string.check_network);
        } else {
            // Views are looked up and filled only when a network is present. Otherwise the layout
            // keeps its default text and the buttons get no click listener here.
            initView();
            initData();
        }
    }

    private void initView() {
        tv_bank = findViewById(R.id.tv_bank);
        tv_amount = findViewById(R.id.tv_amount);
        tv_message = findViewById(R.id.tv_message);
        btn_submit = findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(this);
    }

    @SuppressLint({"DefaultLocale", "SetTextI18n"})
    private void initData() {
        tv_message.setText(message);
        tv_bank.setText(bankNo);
        // The amount string is parsed as a float and printed with two decimals in the default
        // locale, e.g. "12.5" gives "￥12.50" and "100" gives "￥100.00".
        float amountReal = Float.parseFloat(amount);
        String formatAmount = String.format("%.2f", amountReal);
        tv_amount.setText("￥" + formatAmount);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
            // Back and confirm share one branch, so both just finish this screen.
            case R.id.btn_submit:
                finish();
                break;

            default:
                break;
        }
    }
}
