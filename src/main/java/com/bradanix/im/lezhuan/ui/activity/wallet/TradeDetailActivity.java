/*
 * Shows one wallet transaction passed in the "data" intent extra. onCreate reads the serialized
 * record, initView binds the views, and initData picks the icon, title, status and detail label
 * from the record's type2 or type fields and formats its amount. Tapping the detail row posts a
 * redpackage_status query with the stored login token and the record's ext1 as red package id,
 * then opens RedPackageStateActivity with the parsed reply. Both initData and onClick read the
 * data field, so they rely on onCreate having set it first.
 */
package com.bradanix.im.lezhuan.ui.activity.wallet;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.SealUserInfoManager;
import com.bradanix.im.lezhuan.db.Friend;
import com.bradanix.im.lezhuan.network.Api;
import com.bradanix.im.lezhuan.network.RequestManager;
import com.bradanix.im.lezhuan.network.TokenListener;
import com.bradanix.im.lezhuan.network.request.JsonRequest;
import com.bradanix.im.lezhuan.network.to.CommonTradeDataTO;
import com.bradanix.im.lezhuan.network.to.RedPackageStateResultTO;
import com.bradanix.im.lezhuan.redpackage.RedPackageStateActivity;
import com.bradanix.im.lezhuan.server.widget.LoadDialog;
import com.bradanix.im.lezhuan.ui.activity.BaseActivity;
import com.bradanix.im.lezhuan.ui.activity.LoginActivity;
import com.bradanix.im.lezhuan.utils.MyToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class TradeDetailActivity extends BaseActivity implements View.OnClickListener {

    private TextView tv_name;
    private TextView tv_amount;
    private TextView tv_status;
    private TextView tv_detail;
    private TextView tv_time;
    private ImageView img_type;
    private LinearLayout ll_detail;

    /**
     * Serialized record from the launching intent. If it is null, onCreate returns before initView
     * and initData run.
     */
    private CommonTradeDataTO data;

    /**
     * Builds an intent with no "data" extra, so onCreate finds data null and returns right after
     * setting the title. Rows in TradeRecordActivity build their own intent that carries the
     * record.
     */
    public static void actionActivity(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, TradeDetailActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me_trade_detail);

        setTitle("交易详情");

        data = (CommonTradeDataTO) getIntent().getSerializableExtra("data");
        if (data == null) {
            return;
        }

        initView();

        initData();
    }

    private void initView() {
        ll_detail = findViewById(R.id.ll_detail);
        img_type = findViewById(R.id.img_type);
        tv_name = findViewById(R.id.tv_name);
        tv_amount = findViewById(R.id.tv_amount);
        tv_status = findViewById(R.id.tv_status);
        tv_detail = findViewById(R.id.tv_detail);
        tv_time = findViewById(R.id.tv_time);

        ll_detail.setOnClickListener(this);
    }

    @SuppressLint({"SetTextI18n", "DefaultLocale"})
    private void initData() {
        // type2 is checked before type, so a record with type2 "14" shows as a refund whatever its
        // type is. A record matching none of the five branches keeps the layout's own icon and
        // texts.
        if (data.getType2().equals("11")) {
            img_type.setBackgroundResource(R.drawable.lstu_1);
            tv_name.setText("充值");
            tv_status.setText("充值成功");
            tv_detail.setText("账单详情");
        } else if (data.getType2().equals("12")) {
            img_type.setBackgroundResource(R.drawable.lstu_1);
            tv_name.setText("提现");
            // Withdrawal status 0 means pending, 1 done, 2 failed and refunding, and 3 failed and
            // refunded. Any other value is shown as pending, the same as 0.
            if (data.getStatus() == 0) {
                tv_status.setText("提现处理中");
            } else if (data.getStatus() == 1) {
                tv_status.setText("提现成功");
            } else if (data.getStatus() == 2) {
                tv_status.setText("提现失败，退款中");
            } else if (data.getStatus() == 3) {
                tv_status.setText("提现失败，已退款");
            } else {
                tv_status.setText("提现处理中");
            }
            tv_detail.setText("账单详情");
        } else if (data.getType2().equals("14")) {
            img_type.setBackgroundResource(R.drawable.lstu_2);
            tv_name.setText("乐转红包-退款");
            tv_status.setText("退款成功");
            tv_detail.setText("红包详情");
            // The detail row is made visible only for the three red-package kinds; onClick sends
            // the record's ext1 as a red package id.
            ll_detail.setVisibility(View.VISIBLE);
        } else if (data.getType().equals("20")) {
            img_type.setBackgroundResource(R.drawable.lstu_2);
            Friend friend = SealUserInfoManager.getInstance().getFriendByID(data.getSendUid());
            // A local friend with a display name set takes precedence over the sender name carried
            // in the record.
            if (friend != null && friend.isDisplayName()) {
                tv_name.setText("乐转红包-来自" + friend.getDisplayName());
            } else {
                tv_name.setText("乐转红包-来自" + data.getSendName());
            }
            tv_status.setText("已存入零钱");
            tv_detail.setText("红包详情");
            ll_detail.setVisibility(View.VISIBLE);
        } else if (data.getType().equals("40")) {
            img_type.setBackgroundResource(R.drawable.lstu_2);
            tv_name.setText("乐转红包-发红包");
            tv_status.setText("支付成功");
            tv_detail.setText("红包详情");
            ll_detail.setVisibility(View.VISIBLE);
        }

        // Money is a string parsed as a float. Positive values get a plus sign, and every value
        // gets two decimals in the default locale: "5" shows "+5.00", "-3.5" shows "-3.50" and "0"
        // shows "0.00".
        if (Float.parseFloat(data.getMoney()) > 0) {
            tv_amount.setText("+" + String.format("%.2f", Float.parseFloat(data.getMoney())));
        } else {
            tv_amount.setText(String.format("%.2f", Float.parseFloat(data.getMoney())));
        }
        tv_time.setText(data.getCreateTime());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back:
                finish();
                break;
            case R.id.ll_detail:
                doCheckRedPackageState(data.getExt1());
                break;
        }
    }



    /**
     * Posts a redpackage_status query to Api.BASE_URI through RequestManager, with the stored
     * login token and the given id. The loading dialog shown first is dismissed on success or on
     * error. On success, RedPackageStateActivity opens with the parsed result.
     */
    private void doCheckRedPackageState(String redPackageId) {
        LoadDialog.show(mContext);

        // A missing token is read as an empty string and sent as is.
        String loginToken = sp.getString("loginToken", "");

        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("msg_type", "redpackage_status");
            jsonParams.put("token", loginToken);
            jsonParams.put("redPackageId", redPackageId);
        } catch (JSONException e) {
            // A JSONException is only printed, and the request is still sent with whatever fields
            // were added.
            e.printStackTrace();
        }

        JsonRequest<RedPackageStateResultTO> request = new JsonRequest<>(Request.Method.POST, Api.BASE_URI,

                new Response.Listener<RedPackageStateResultTO>() {
                    @SuppressLint("CommitPrefEdits")
                    @Override
                    public void onResponse(RedPackageStateResultTO result) {
                        LoadDialog.dismiss(mContext);
                        RedPackageStateActivity.actionActivity(mContext, result);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LoadDialog.dismiss(mContext);
                Toast.makeText(mContext, volleyError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, new TokenListener() {
            // Runs through TokenListener: it tells the user that the login has expired and opens
            // LoginActivity.
            @Override
            public void token() {
                MyToastUtil.show(mContext, "登录已过期，请重新登录");
                LoginActivity.actionActivity(mContext);
            }
        }, jsonParams, RedPackageStateResultTO.class);


        RequestManager.startRequest(getApplicationContext(), request);
    }


}
