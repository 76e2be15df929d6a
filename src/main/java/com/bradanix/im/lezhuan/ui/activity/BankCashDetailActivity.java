/*
 * Shows the result of a bank-card withdrawal from three Intent extras, "bankNo", "amount" and
 * "service", set by actionActivity or by the Intent BankCashActivity builds. onCreate reads the
 * extras before inflating the layout, and initData fills the views only when the network check
 * passes; the submit button just closes the screen.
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

public class BankCashDetailActivity extends BaseActivity implements View.OnClickListener {

    private TextView tv_bank;
    private TextView tv_amount;
    private TextView tv_service;
    private Button btn_submit;
    private String amount;
    private String bankNo;
    private String service;

    public static void actionActivity(Context context, String bankNo, String amount, String service) {
        Intent intent = new Intent();
        intent.setClass(context, BankCashDetailActivity.class);
        intent.putExtra("bankNo", bankNo);
        intent.putExtra("amount", amount);
        intent.putExtra("service", service);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getStringExtra returns null for a missing key.
        bankNo = getIntent().getStringExtra("bankNo");
        amount = getIntent().getStringExtra("amount");
        service = getIntent().getStringExtra("service");

        setContentView(R.layout.activity_bank_cash_detail);
        setTitle("零钱提现");
        initView();
        // When offline the views stay at their layout defaults.
        if (!CommonUtils.isNetworkConnected(mContext)) {
            NToast.shortToast(mContext, R.string.check_network);
            return;
        }
        initData();
    }


    private void initView() {
        tv_bank = findViewById(R.id.tv_bank);
        tv_amount = findViewById(R.id.tv_amount);
        tv_service = findViewById(R.id.tv_service);
        btn_submit = findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(this);
    }


    @SuppressLint({"DefaultLocale", "SetTextI18n"})
    private void initData() {
        tv_bank.setText(bankNo);
        // Both extras must be numeric text, since Float.parseFloat throws on null or non-numeric
        // input; "%.2f" pads to two decimals, e.g. "12.5" shows as "￥12.50".
        tv_amount.setText("￥"+String.format("%.2f",Float.parseFloat(amount)));
        tv_service.setText("￥"+String.format("%.2f",Float.parseFloat(service)));
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_submit:
                // BankCashActivity finished itself when it opened this screen, so closing here
                // does not return to the withdrawal form.
                finish();
                break;
        }
    }






}
