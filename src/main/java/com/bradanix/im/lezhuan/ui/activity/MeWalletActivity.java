/*
 * Shows the user's wallet: on each resume it posts two independent requests to Api.BASE_URI with
 * the stored login token, one for the balance and one for the bank card list. The balance reply
 * fills tv_amount and SealConst.money, and the card reply sets noBank. Row and button clicks open
 * other screens. The bank, recharge and cash actions first check noBank and send the user to add a
 * card when none exists. noBank keeps its default of false until the card reply arrives, so a
 * click made before then takes the normal path.
 */
package com.bradanix.im.lezhuan.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.SealConst;
import com.bradanix.im.lezhuan.network.Api;
import com.bradanix.im.lezhuan.network.RequestManager;
import com.bradanix.im.lezhuan.network.TokenListener;
import com.bradanix.im.lezhuan.network.request.JsonRequest;
import com.bradanix.im.lezhuan.network.to.BankCardListResultTO;
import com.bradanix.im.lezhuan.network.to.LingQianResultTO;
import com.bradanix.im.lezhuan.server.utils.CommonUtils;
import com.bradanix.im.lezhuan.server.utils.NToast;
import com.bradanix.im.lezhuan.ui.activity.wallet.SecureActivity;
import com.bradanix.im.lezhuan.ui.activity.wallet.TradeRecordActivity;
import com.bradanix.im.lezhuan.utils.MyToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class MeWalletActivity extends BaseActivity implements View.OnClickListener {
    private RelativeLayout rl_account_info, rl_secure_setting, rl_trade_record, rl_my_bank;
    private Button btn_recharge, btn_cash;
    private TextView tv_amount;
    /**
     * True only after the card list reply came back null or empty. It is recomputed on every
     * resume, so adding a card elsewhere clears it when the user returns.
     */
    private boolean noBank;

    /**
     * Starts the screen with a plain intent that carries no extras; everything shown is fetched
     * from the server.
     */
    public static void actionActivity(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, MeWalletActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me_wallet);
        setTitle("零钱");
        initView();
        // The check runs after initView so the views already exist. The early return has nothing
        // left to skip, and onResume still calls getData even when offline.
        if (!CommonUtils.isNetworkConnected(mContext)) {
            NToast.shortToast(mContext, R.string.check_network);
            return;
        }
    }

    private void initView() {
        rl_account_info = findViewById(R.id.rl_account_info);
        rl_secure_setting = findViewById(R.id.rl_secure_setting);
        rl_trade_record = this.findViewById(R.id.rl_trade_record);
        rl_my_bank = this.findViewById(R.id.rl_my_bank);
        btn_recharge = this.findViewById(R.id.btn_recharge);
        btn_cash = this.findViewById(R.id.btn_cash);
        tv_amount = this.findViewById(R.id.tv_amount);

        rl_account_info.setOnClickListener(this);
        rl_secure_setting.setOnClickListener(this);
        rl_trade_record.setOnClickListener(this);
        rl_my_bank.setOnClickListener(this);
        btn_recharge.setOnClickListener(this);
        btn_cash.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading here rather than in onCreate refreshes the balance and the card state after the
        // user comes back from the recharge, cash or add-card screens.
        getData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back://返回键
                finish();
                break;
            case R.id.rl_account_info://跳转到账户信息
                MeAccountInfoActivity.actionActivity(this);
                break;
            case R.id.rl_secure_setting:
                SecureActivity.actionActivity(this);
                break;
            case R.id.rl_trade_record:
                TradeRecordActivity.actionActivity(this);
                break;
            case R.id.rl_my_bank:
                // Without a card, the toast is shown and the add-card screen opens instead of the
                // card list. The recharge and cash branches below follow the same rule.
                if (noBank) {
                    Toast.makeText(this, "您还未添加银行卡,请先添加银行卡", Toast.LENGTH_SHORT).show();
                    BankCardAddActivity.actionActivity(this);
                } else {
                    BankCardListActivity.actionActivity(this);
                }
                break;
            case R.id.btn_recharge:
                if (noBank) {
                    Toast.makeText(this, "您还未添加银行卡,请先添加银行卡", Toast.LENGTH_SHORT).show();
                    BankCardAddActivity.actionActivity(this);
                } else {
                    RechargeActivity.actionActivity(this);
                }
                break;
            case R.id.btn_cash:
                if (noBank) {
                    Toast.makeText(this, "您还未添加银行卡,请先添加银行卡", Toast.LENGTH_SHORT).show();
                    BankCardAddActivity.actionActivity(this);
                } else {
                    BankCashActivity.actionActivity(this);
                }

                break;
            default:
                break;
        }
    }

    private void getData() {
        // Falls back to an empty token when none is stored, and both requests are still sent with
        // it.
        String loginToken = sp.getString("loginToken", "");
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("msg_type", "user_ling_qian");
            jsonParams.put("token", loginToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Each JsonRequest takes a success listener, an error listener and a token callback. The
        // token callback shows a login-expired message and opens the login screen.
        JsonRequest<LingQianResultTO> lingQianRequest = new JsonRequest<LingQianResultTO>(Request.Method
                .POST,
                Api.BASE_URI, new Response.Listener<LingQianResultTO>() {
            @SuppressLint("DefaultLocale")
            @Override
            public void onResponse(LingQianResultTO response) {
                String money = response.getMoney();
                // Float.parseFloat needs a numeric string. For example, "12.5" is shown as "¥
                // 12.50" because %.2f pads it to two decimals.
                tv_amount.setText(String.format("¥ %.2f", Float.parseFloat(money)));
                // The parsed balance is also kept in the static SealConst.money, which outlives
                // this activity.
                SealConst.money = Float.parseFloat(money);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(MeWalletActivity.this, error.getMessage(), Toast
                        .LENGTH_SHORT).show();
            }
        }, new TokenListener() {
            @Override
            public void token() {
                MyToastUtil.show(mContext, "登录已过期，请重新登录");
                LoginActivity.actionActivity(mContext);
            }
        }, jsonParams, LingQianResultTO.class);
        RequestManager.startRequest(getApplicationContext(), lingQianRequest);

        // A fresh object is built for the second request instead of editing the one already handed
        // to the balance request.
        jsonParams = new JSONObject();
        try {
            jsonParams.put("msg_type", "user_list_bank_card");
            jsonParams.put("token", loginToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonRequest<BankCardListResultTO> bankCardRequest = new JsonRequest<BankCardListResultTO>
                (Request.Method.POST,
                        Api.BASE_URI, new Response.Listener<BankCardListResultTO>() {
                    @Override
                    public void onResponse(BankCardListResultTO response) {
                        // A null list and an empty list are treated alike as "no card".
                        if (response.getData() == null || response.getData().size() == 0) {
                            noBank = true;
                        } else {
                            noBank = false;
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Only the error message is shown; noBank keeps its previous value, so a
                        // failed reload does not change which screen the buttons open.
                        Toast.makeText(MeWalletActivity.this, error.getMessage(), Toast
                                .LENGTH_SHORT).show();
                    }
                }, new TokenListener() {
                    @Override
                    public void token() {
                        MyToastUtil.show(mContext, "登录已过期，请重新登录");
                        LoginActivity.actionActivity(mContext);
                    }
                }, jsonParams, BankCardListResultTO.class);
        RequestManager.startRequest(getApplicationContext(), bankCardRequest);
    }
}
