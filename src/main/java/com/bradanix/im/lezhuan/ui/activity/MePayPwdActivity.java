/*
 * Lets the signed-in user set a six-digit payment password and send it to the server. A click on
 * submit reads both fields, checks the length and that they match, then doSetPayPwd builds a JSON
 * POST with the stored login token and queues it through RequestManager. On success, the
 * response's bind-card flag decides whether the screen just closes or first opens
 * BankCardAddActivity. The token callback opens LoginActivity, and network errors show the Volley
 * message.
 */
package com.bradanix.im.lezhuan.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jrmf360.rylib.common.util.ToastUtil;
import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.network.Api;
import com.bradanix.im.lezhuan.network.RequestManager;
import com.bradanix.im.lezhuan.network.TokenListener;
import com.bradanix.im.lezhuan.network.request.JsonRequest;
import com.bradanix.im.lezhuan.network.to.PayPwdResultTO;
import com.bradanix.im.lezhuan.server.utils.CommonUtils;
import com.bradanix.im.lezhuan.server.utils.NToast;
import com.bradanix.im.lezhuan.server.widget.LoadDialog;
import com.bradanix.im.lezhuan.utils.MyToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class MePayPwdActivity extends BaseActivity implements View.OnClickListener {

    private EditText et_pwd;
    private EditText et_confirm;
    private Button btn_submit;

    /**
     * Static launcher, so callers only need a Context; no extras are put on the intent.
     */
    public static void actionActivity(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, MePayPwdActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me_pay_pwd);
        setTitle("设置支付密码");

        initView();

        // Offline only triggers a warning here; the form stays usable and a later submit still
        // sends the request.
        if (!CommonUtils.isNetworkConnected(mContext)) {
            NToast.shortToast(mContext, R.string.check_network);
        }
    }

    private void initView() {
        et_pwd = findViewById(R.id.et_pwd);
        et_confirm = findViewById(R.id.et_confirm);
        btn_submit = findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // initView registers this listener only on btn_submit, so the iv_back branch runs only if
        // that view is wired to this activity elsewhere.
        switch (view.getId()) {
            case R.id.btn_submit:
                String pwd = et_pwd.getText().toString().trim();
                String confirm = et_confirm.getText().toString().trim();

                // Both fields are trimmed first, so " 123456 " becomes "123456" and passes, while
                // "12345" fails the length test. Only the length is checked, not whether the
                // characters are digits.
                if (pwd.equals("") || pwd.length() != 6) {
                    ToastUtil.showToast(this, "请输入6位支付密码");
                } else if (!confirm.equals(pwd)) {
                    ToastUtil.showToast(this, "两次输入的密码不一致");
                } else {
                    doSetPayPwd(pwd);
                }
                break;
            case R.id.iv_back:
                finish();
                break;
        }
    }

    /**
     * The load dialog shown here is dismissed by the success and error callbacks. The token is
     * read from the "config" preferences and defaults to "" when absent.
     */
    private void doSetPayPwd(String payPwd) {
        LoadDialog.show(mContext);
        SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
        String loginToken = sp.getString("loginToken", "");

        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("msg_type", "user_set_pay_pwd");
            jsonParams.put("token", loginToken);
            jsonParams.put("payPwd", payPwd);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonRequest<PayPwdResultTO> request = new JsonRequest<PayPwdResultTO>(Request.Method.POST,
                Api.BASE_URI, new Response.Listener<PayPwdResultTO>() {
            @Override
            public void onResponse(PayPwdResultTO result) {
                LoadDialog.dismiss(mContext);
                // Only a masked marker is written to preferences, never the entered digits.
                editor.putString("payPwd", "******");
                editor.commit();
                // A flag of 1 only closes the screen. Any other value also opens
                // BankCardAddActivity before finishing.
                if (result.getIsBindCard() == 1) {
                    Toast.makeText(MePayPwdActivity.this, "支付密码设置成功", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(MePayPwdActivity.this, "支付密码设置成功,请去添加银行卡", Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(MePayPwdActivity.this, BankCardAddActivity.class));
                    finish();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LoadDialog.dismiss(mContext);
                Toast.makeText(MePayPwdActivity.this, volleyError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, new TokenListener() {
            @Override
            public void token() {
                MyToastUtil.show(mContext, "登录已过期，请重新登录");
                LoginActivity.actionActivity(mContext);
            }
        }, jsonParams, PayPwdResultTO.class);

        // Queued with the application context; the callbacks above still refer to this activity.
        RequestManager.startRequest(getApplicationContext(), request);
    }

}
