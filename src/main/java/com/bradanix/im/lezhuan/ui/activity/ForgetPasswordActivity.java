/*
 * Lets a user reset a forgotten password by phone: the code button validates the phone and posts a
 * code request, then the form posts the phone, code and new password. Both requests go to
 * Api.BASE_URI as JSON POSTs through RequestManager and differ in msg_type. Each shows LoadDialog
 * while it is pending and dismisses it in whichever listener answers. A successful code request
 * starts a 60-second background countdown that disables the code button and rewrites its label
 * each second, and onDestroy cancels that countdown. A successful reset closes the screen.
 */
package com.bradanix.im.lezhuan.ui.activity;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.network.Api;
import com.bradanix.im.lezhuan.network.RequestManager;
import com.bradanix.im.lezhuan.network.TokenListener;
import com.bradanix.im.lezhuan.network.request.JsonRequest;
import com.bradanix.im.lezhuan.network.to.BaseTO;
import com.bradanix.im.lezhuan.server.utils.AMUtils;
import com.bradanix.im.lezhuan.server.utils.NToast;
import com.bradanix.im.lezhuan.server.widget.ClearWriteEditText;
import com.bradanix.im.lezhuan.server.widget.LoadDialog;
import com.bradanix.im.lezhuan.utils.MyToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Labels are built by joining numbers with text, as the countdown label is, so the lint warning
 * about text passed to setText is suppressed for the whole class.
 */
@SuppressLint("SetTextI18n")
public class ForgetPasswordActivity extends BaseActivity implements View.OnClickListener {

    private ClearWriteEditText et_forget_phone;

    private ClearWriteEditText et_forget_code;

    private ClearWriteEditText et_forget_password;

    private ClearWriteEditText et_forget_password2;

    private Button btn_sms_code;

    private Button btn_submit;

    /**
     * Seconds left before another code can be requested. The countdown task's onPreExecute sets it
     * to 60, its worker thread decrements it, and onPostExecute reads it on the UI thread.
     */
    private int progressBarCount;
    /**
     * Holds the running countdown so onDestroy can cancel it. It stays null until the first
     * successful code request, and each later successful request replaces it.
     */
    private AsyncTask<Void, Integer, Void> smsCountDown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        setTitle("忘记密码");
        initView();
    }

    private void initView() {
        et_forget_phone = findViewById(R.id.et_forget_phone);
        et_forget_code = findViewById(R.id.et_forget_code);
        et_forget_password = findViewById(R.id.et_forget_password);
        et_forget_password2 = findViewById(R.id.et_forget_password2);
        btn_sms_code = findViewById(R.id.btn_sms_code);
        btn_submit = findViewById(R.id.btn_submit);
        btn_sms_code.setOnClickListener(this);
        btn_submit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_sms_code:
                // The phone is trimmed before both checks, so surrounding spaces neither fail the
                // format check nor reach the server.
                String phone = et_forget_phone.getText().toString().trim();
                if (TextUtils.isEmpty(phone)) {
                    NToast.longToast(mContext, "手机号不能为空");
                    return;
                }
                if (!AMUtils.isMobile(phone)) {
                    NToast.longToast(mContext, "非法手机号");
                    return;
                }
                doSmsCode(phone);
                break;
            case R.id.btn_submit:
                // The checks run in this order and stop at the first failure with a toast, and
                // some also shake the field at fault: phone present, phone format, code present,
                // password present, password length, confirmation present, confirmation equal.
                // Only the phone is trimmed; the code and both passwords are used as typed.
                String phone2 = et_forget_phone.getText().toString().trim();
                String psw1 = et_forget_password.getText().toString();
                String psw2 = et_forget_password2.getText().toString();
                String code = et_forget_code.getText().toString();

                if (TextUtils.isEmpty(phone2)) {
                    NToast.shortToast(mContext, "手机号不能为空");
                    et_forget_phone.setShakeAnimation();
                    return;
                }
                if (!AMUtils.isMobile(phone2)) {
                    NToast.longToast(mContext, "非法手机号");
                    return;
                }
                if (TextUtils.isEmpty(code)) {
                    NToast.shortToast(mContext, "验证码为空");
                    et_forget_code.setShakeAnimation();
                    return;
                }
                if (TextUtils.isEmpty(psw1)) {
                    NToast.shortToast(mContext, "密码不能为空");
                    et_forget_password.setShakeAnimation();
                    return;
                }
                // The length counts the characters of the untrimmed text, so lengths 6 through 16
                // pass: "abc12" (5) is rejected, a 16-character password passes and a 17-character
                // one is rejected.
                if (psw1.length() < 6 || psw1.length() > 16) {
                    NToast.shortToast(mContext, "密码必须为6-16位字符，区分大小写");
                    return;
                }
                if (TextUtils.isEmpty(psw2)) {
                    NToast.shortToast(mContext, "确认密码");
                    et_forget_password2.setShakeAnimation();
                    return;
                }
                if (!psw2.equals(psw1)) {
                    NToast.shortToast(mContext, "填写的确认密码与新密码不一致");
                    return;
                }

                doResetPassword(phone2, psw1, code);

                break;
            default:
                break;
        }
    }

    private void doSmsCode(String phone) {
        LoadDialog.show(mContext);
        // Reads the saved login token from the private "config" preferences; when none is stored,
        // the empty string is sent.
        String loginToken = getSharedPreferences("config", MODE_PRIVATE).getString("loginToken", "");
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("msg_type", "phone_code");
            jsonParams.put("token", loginToken);
            jsonParams.put("phone", phone);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonRequest<BaseTO> request = new JsonRequest<BaseTO>(Request.Method.POST, Api.BASE_URI, new Response.Listener<BaseTO>() {
            @Override
            public void onResponse(BaseTO result) {
                LoadDialog.dismiss(mContext);
                // The countdown starts only once the server answers. On an error the button stays
                // enabled, so the user can try again at once.
                smsCountDown = new MyAsyncTack().execute();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LoadDialog.dismiss(mContext);
                Toast.makeText(ForgetPasswordActivity.this, volleyError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, new TokenListener() {
            @Override
            public void token() {
                MyToastUtil.show(mContext, "登录已过期，请重新登录");
                LoginActivity.actionActivity(mContext);
            }
        }, jsonParams, BaseTO.class);
        RequestManager.startRequest(getApplicationContext(), request);
    }

    @Override
    protected void onDestroy() {
        // The resend countdown stops with the screen.
        if (smsCountDown != null) {
            smsCountDown.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Runs the resend lock. onPreExecute, on the UI thread, disables the button and sets the count
     * to 60. doInBackground sleeps one second per step and publishes the decremented count,
     * onProgressUpdate shows it, and onPostExecute restores the button.
     */
    private class MyAsyncTack extends AsyncTask<Void, Integer, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBarCount = 60;
            btn_sms_code.setText("60秒可重发");
            btn_sms_code.setEnabled(false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The isCancelled check lets cancel(true) from onDestroy end the loop: the interrupt
            // wakes the sleep, the catch swallows it, and the next check exits.
            for (int i = 0; i < 60 && !isCancelled(); i++) {
                try {
                    Thread.sleep(1000);
                    // After the first sleep the count is 59 and the label reads "59秒后重发"; after
                    // the 60th sleep it is 0.
                    progressBarCount--;
                    publishProgress(progressBarCount);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            btn_sms_code.setText(values[0] + "秒后重发");
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // When the loop has run all 60 steps the count is 0, so the label becomes "0" and is
            // then replaced with the send-code text. A cancelled task never reaches this method,
            // because AsyncTask calls onCancelled instead.
            btn_sms_code.setText(progressBarCount + "");
            if (btn_sms_code.getText().equals("0")) {
                btn_sms_code.setText("发送验证码");
            }
            btn_sms_code.setEnabled(true);
        }
    }

    /**
     * Unlike doSmsCode, this request carries no login token. Its body holds the trimmed phone,
     * as doSmsCode's, and the password as typed.
     */
    private void doResetPassword(final String phone, final String pwd, final String code) {
        LoadDialog.show(mContext);
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("msg_type", "find_pwd");
            jsonParams.put("phone", phone);
            jsonParams.put("pwd", pwd);
            jsonParams.put("code", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonRequest<BaseTO> request = new JsonRequest<BaseTO>(Request.Method.POST, Api.BASE_URI, new Response.Listener<BaseTO>() {
            @Override
            public void onResponse(BaseTO result) {
                LoadDialog.dismiss(mContext);
                NToast.shortToast(mContext, "更改成功");
                // The screen closes on any successful response; the reply's content is not checked
                // first.
                ForgetPasswordActivity.this.finish();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LoadDialog.dismiss(mContext);
                Toast.makeText(ForgetPasswordActivity.this, volleyError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, new TokenListener() {
            @Override
            public void token() {
                MyToastUtil.show(mContext, "登录已过期，请重新登录");
                LoginActivity.actionActivity(mContext);
            }
        }, jsonParams, BaseTO.class);
        RequestManager.startRequest(getApplicationContext(), request);
    }
}
