/*
 * Changes the pay password. The user enters the current password and a new one twice, each exactly
 * 6 characters. onClick validates the input, then doUpdatePayPwd posts a "user_reset_pay_pwd"
 * request with the login token, the old password and the new one. Success shows a toast and
 * finishes the screen. A Volley error shows its message, and an expired token shows a notice and
 * opens the login screen. onCreate checks the network before binding any views.
 */
package com.bradanix.im.lezhuan.ui.activity.wallet;

import android.content.Context;
import android.content.Intent;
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
import com.bradanix.im.lezhuan.network.to.BaseTO;
import com.bradanix.im.lezhuan.server.utils.CommonUtils;
import com.bradanix.im.lezhuan.server.utils.NToast;
import com.bradanix.im.lezhuan.server.widget.LoadDialog;
import com.bradanix.im.lezhuan.ui.activity.BaseActivity;
import com.bradanix.im.lezhuan.ui.activity.LoginActivity;
import com.bradanix.im.lezhuan.utils.MyToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SecureUpdateActivity extends BaseActivity implements View.OnClickListener {

    /**
     * These fields stay null when onCreate returns early because the device is offline.
     */
    private EditText et_oldPwd,et_newPwd,et_confirm;
    private Button btn_confirm;

    public static void actionSecureUpdateAct(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, SecureUpdateActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secure_update);
        setTitle("修改支付密码");

        // Offline, the views are never looked up and btn_confirm never gets this activity as its
        // listener, so the form is shown but submitting does not reach onClick.
        if (!CommonUtils.isNetworkConnected(mContext)) {
            NToast.shortToast(mContext, R.string.check_network);
            return;
        }
        et_oldPwd = findViewById(R.id.et_oldPwd);
        et_newPwd = findViewById(R.id.et_newPwd);
        et_confirm = findViewById(R.id.et_confirm);
        btn_confirm = findViewById(R.id.btn_confirm);
        btn_confirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm:
                // Inputs are trimmed, so surrounding spaces do not count toward the 6-character
                // length.
                String oldPwd = et_oldPwd.getText().toString().trim();
                String newPwd = et_newPwd.getText().toString().trim();
                String confirm = et_confirm.getText().toString().trim();

                // The old password must be exactly 6 characters. "12345" and "1234567" both stop
                // here before the new password is checked.
                if(oldPwd.equals("") || oldPwd.length()!=6){
                    ToastUtil.showToast(this,"请输入6位旧支付密码");
                }else if(newPwd.equals("") || newPwd.length()!=6){
                    ToastUtil.showToast(this,"请输入6位新支付密码");
                }else if(!confirm.equals(newPwd)){
                    ToastUtil.showToast(this,"两次输入的新密码不一致");
                }else{
                    doUpdatePayPwd(oldPwd, newPwd);
                }
                break;
        }
    }

    private void doUpdatePayPwd(String oldPwd,String newPwd) {
        // The loading dialog is dismissed by the success and error callbacks.
        LoadDialog.show(mContext);

        // A missing token is sent as an empty string.
        String loginToken = sp.getString("loginToken", "");
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("msg_type", "user_reset_pay_pwd");
            jsonParams.put("token", loginToken);
            jsonParams.put("oldPwd", oldPwd);
            // The new password goes under "payPwd", the same key SecureForgetActivity uses for its
            // reset.
            jsonParams.put("payPwd", newPwd);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonRequest<BaseTO> jsonRequest = new JsonRequest<BaseTO>(Request.Method.POST, Api.BASE_URI, new Response.Listener<BaseTO>() {
            @Override
            public void onResponse(BaseTO baseTO) {
                LoadDialog.dismiss(mContext);
                // Any response reaching this listener counts as success. Finishing returns to the
                // caller, whose onResume re-reads the preferences.
                Toast.makeText(SecureUpdateActivity.this, "支付密码修改成功", Toast.LENGTH_SHORT).show();
                finish();
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LoadDialog.dismiss(mContext);
                Toast.makeText(SecureUpdateActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, new TokenListener() {
            @Override
            public void token() {
                // An expired session shows a notice and opens the login screen without closing
                // this one.
                MyToastUtil.show(mContext, "登录已过期，请重新登录");
                LoginActivity.actionActivity(mContext);
            }
        }, jsonParams, BaseTO.class);

        RequestManager.startRequest(getApplicationContext(), jsonRequest);
    }

}
