/*
 * Resets a forgotten pay password using identity details. The user enters a real name, an ID card
 * number, and a new 6-character password twice. onClick checks these in a fixed order, and only
 * when every check passes does doFindPayPwd post a "user_find_pay_pwd" request carrying the login
 * token. A successful response shows a toast and closes the screen. A Volley error shows its
 * message and leaves the form open, and an expired token shows a notice and opens the login
 * screen.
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
import com.bradanix.im.lezhuan.server.widget.LoadDialog;
import com.bradanix.im.lezhuan.ui.activity.BaseActivity;
import com.bradanix.im.lezhuan.ui.activity.LoginActivity;
import com.bradanix.im.lezhuan.utils.MyToastUtil;
import com.bradanix.im.lezhuan.utils.RegExpValidatorUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SecureForgetActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The four inputs and the submit button are bound once in initView.
     */
    private EditText et_name, et_idCard, et_pwd, et_confirm;
    private Button btn_confirm;

    public static void actionSecureForgetAct(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, SecureForgetActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secure_forget);
        setTitle("找回支付密码");
        initView();
    }

    /**
     * 初始化view
     */
    private void initView() {
        et_name = findViewById(R.id.et_name);
        et_idCard = findViewById(R.id.et_idCard);
        et_pwd = findViewById(R.id.et_pwd);
        et_confirm = findViewById(R.id.et_confirm);
        btn_confirm = findViewById(R.id.btn_confirm);
        btn_confirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm:
                // Every input is trimmed, so a field holding only spaces counts as empty.
                String name = et_name.getText().toString().trim();
                String idCard = et_idCard.getText().toString().trim();
                String pwd = et_pwd.getText().toString().trim();
                String confirm = et_confirm.getText().toString().trim();

                // The checks run in order and stop at the first failure with a single toast. For
                // example, a blank name is reported even when the ID card number is also blank.
                if(name.equals("")){
                    ToastUtil.showToast(this,"请输入姓名");
                }else if(idCard.equals("")){
                    ToastUtil.showToast(this,"请输入身份证号码");
                }else if(!RegExpValidatorUtils.IsIDcard(idCard)){
                    ToastUtil.showToast(this,"身份证号不合法，请重新输入");
                }else if(pwd.equals("") || pwd.length()!=6){
                    ToastUtil.showToast(this,"请输入6位新支付密码");
                }else if(!confirm.equals(pwd)){
                    ToastUtil.showToast(this,"两次输入的新密码不一致");
                }else{
                    doFindPayPwd(name,idCard,pwd);
                }
                break;
        }
    }

    private void doFindPayPwd(String name,String idCard,String pwd) {
        // The loading dialog is dismissed again by the success and error callbacks below.
        LoadDialog.show(mContext);

        // A missing token is sent as an empty string.
        String loginToken = sp.getString("loginToken", "");
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("msg_type", "user_find_pay_pwd");
            jsonParams.put("token", loginToken);
            jsonParams.put("realName", name);
            jsonParams.put("idcard", idCard);
            // The new password is sent as typed, with no encoding, after the trim in onClick.
            jsonParams.put("payPwd", pwd);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonRequest<BaseTO> jsonRequest = new JsonRequest<BaseTO>(Request.Method.POST, Api.BASE_URI, new Response.Listener<BaseTO>() {
            @Override
            public void onResponse(BaseTO baseTO) {
                LoadDialog.dismiss(mContext);
                // Any response that reaches this listener is treated as success, and the screen
                // closes so the caller's onResume can refresh.
                Toast.makeText(SecureForgetActivity.this, "支付密码找回成功", Toast.LENGTH_SHORT).show();
                finish();
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LoadDialog.dismiss(mContext);
                Toast.makeText(SecureForgetActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, new TokenListener() {
            @Override
            public void token() {
                // An expired session shows a notice and opens the login screen. The form stays
                // behind it.
                MyToastUtil.show(mContext, "登录已过期，请重新登录");
                LoginActivity.actionActivity(mContext);
            }
        }, jsonParams, BaseTO.class);

        RequestManager.startRequest(getApplicationContext(), jsonRequest);
    }

}
