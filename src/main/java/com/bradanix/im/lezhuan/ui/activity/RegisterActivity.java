/*
 * Collects a phone number, SMS code and password, validates them locally and posts two JSON
 * requests to Api.BASE_URI: one asks the server to text a code, the other creates the account. A
 * successful code request starts MyAsyncTack, a 60-second countdown that disables the SMS button
 * and relabels it every second; onDestroy cancels that countdown. A successful register request
 * closes the screen with RESULT_OK. Both requests show a LoadDialog while pending and toast the
 * Volley error message on failure; when the token listener fires, they open LoginActivity.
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
 * 注册: phone, SMS code and password twice, then back to the login screen with RESULT_OK.
 */
@SuppressLint("SetTextI18n")
public class RegisterActivity extends BaseActivity implements View.OnClickListener {

    private ClearWriteEditText et_register_phone;

    private ClearWriteEditText et_register_code;

    private ClearWriteEditText et_register_password;

    private ClearWriteEditText et_register_password2;

    private Button btn_sms_code;

    /**
     * Seconds left before a resend is allowed. onPreExecute sets it to 60 and doInBackground
     * lowers it by one each second.
     */
    private int progressBarCount;
    /**
     * Holds the running countdown so onDestroy can cancel it; it stays null until the first code
     * request succeeds.
     */
    private AsyncTask<Void, Integer, Void> smsCountDown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        setTitle("注册");
        et_register_phone = (ClearWriteEditText) findViewById(R.id.et_register_phone);
        et_register_code = (ClearWriteEditText) findViewById(R.id.et_register_code);
        et_register_password = (ClearWriteEditText) findViewById(R.id.et_register_password);
        et_register_password2 = (ClearWriteEditText) findViewById(R.id.et_register_password2);
        btn_sms_code = (Button) findViewById(R.id.btn_sms_code);
        Button btn_submit = (Button) findViewById(R.id.btn_submit);
        btn_sms_code.setOnClickListener(this);
        btn_submit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_sms_code:
                // The number is trimmed before the checks, so leading or trailing spaces do not
                // fail the mobile check.
                String phone = et_register_phone.getText().toString().trim();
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
                String phone2 = et_register_phone.getText().toString();
                String psw1 = et_register_password.getText().toString();
                String psw2 = et_register_password2.getText().toString();
                String code = et_register_code.getText().toString();

                // The checks run in field order and stop at the first failure, so each tap shows
                // at most one toast; only the empty-field cases shake their input.
                if (TextUtils.isEmpty(phone2)) {
                    NToast.shortToast(mContext, "手机号不能为空");
                    et_register_phone.setShakeAnimation();
                    return;
                }
                if (!AMUtils.isMobile(phone2)) {
                    NToast.longToast(mContext, "非法手机号");
                    return;
                }
                if (TextUtils.isEmpty(code)) {
                    NToast.shortToast(mContext, "验证码为空");
                    et_register_code.setShakeAnimation();
                    return;
                }
                if (TextUtils.isEmpty(psw1)) {
                    NToast.shortToast(mContext, "密码不能为空");
                    et_register_password.setShakeAnimation();
                    return;
                }
                // Both bounds are inclusive: a 5-character password is rejected, 6 and 16
                // characters pass, and 17 is rejected.
                if (psw1.length() < 6 || psw1.length() > 16) {
                    NToast.shortToast(mContext, "密码必须为6-16位字符，区分大小写");
                    return;
                }
                if (TextUtils.isEmpty(psw2)) {
                    NToast.shortToast(mContext, "确认密码");
                    et_register_password2.setShakeAnimation();
                    return;
                }
                // The comparison is exact, so any difference in case or spacing counts as a
                // mismatch.
                if (!psw2.equals(psw1)) {
                    NToast.shortToast(mContext, "填写的确认密码与密码不一致");
                    return;
                }

                doRegister(phone2, psw1, code);
                break;
            default:
                break;
        }
    }

    /**
     * Asks the server to text a verification code to phone. The stored loginToken is included, or
     * an empty string if none is stored.
     */
    private void doSmsCode(String phone) {
        LoadDialog.show(mContext);
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("msg_type", "phone_code");
            jsonParams.put("token", sp.getString("loginToken", ""));
            jsonParams.put("phone", phone);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonRequest<BaseTO> request = new JsonRequest<BaseTO>(Request.Method.POST, Api.BASE_URI, new Response.Listener<BaseTO>() {
            @Override
            public void onResponse(BaseTO result) {
                LoadDialog.dismiss(mContext);
                // The countdown starts only after the server accepts the request, so a failed
                // request leaves the button enabled for another try.
                smsCountDown = new MyAsyncTack().execute();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LoadDialog.dismiss(mContext);
                Toast.makeText(RegisterActivity.this, volleyError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, new TokenListener() {
            @Override
            public void token() {
                // Shows the expired-login message and opens the login screen; this screen is not
                // finished here.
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
            // cancel(true) interrupts the sleeping background thread, and the loop's isCancelled
            // check then ends it. AsyncTask does not call onPostExecute for a cancelled task, so
            // the button is not touched after the screen is destroyed.
            smsCountDown.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * 60-second resend lock on the SMS button.
     */
    private class MyAsyncTack extends AsyncTask<Void, Integer, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground. It resets the counter and disables the
            // button so that repeated taps cannot start a second countdown.
            progressBarCount = 60;
            btn_sms_code.setText("60秒可重发");
            btn_sms_code.setEnabled(false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Sleeps one second per iteration, so after 60 iterations the counter reaches 0. Each
            // value is passed to onProgressUpdate on the UI thread; after the first second, for
            // example, the label reads 59秒后重发.
            for (int i = 0; i < 60 && !isCancelled(); i++) {
                try {
                    Thread.sleep(1000);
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
            // Shows the final count, replaced by 发送验证码 when it reads "0", as it does after a full
            // 60-second run; the button is enabled again in every case.
            btn_sms_code.setText(progressBarCount + "");
            if (btn_sms_code.getText().equals("0")) {
                btn_sms_code.setText("发送验证码");
            }
            btn_sms_code.setEnabled(true);
        }
    }

    /**
     * Sends the validated phone, code and password to create the account; unlike the code request,
     * it sends no token.
     */
    private void doRegister(final String phone, final String pwd, final String code) {
        LoadDialog.show(mContext);
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("msg_type", "register");
            jsonParams.put("phone", phone);
            jsonParams.put("code", code);
            jsonParams.put("pwd", pwd);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonRequest<BaseTO> request = new JsonRequest<BaseTO>(Request.Method.POST, Api.BASE_URI, new Response.Listener<BaseTO>() {
            @Override
            public void onResponse(BaseTO result) {
                LoadDialog.dismiss(mContext);
                NToast.shortToast(mContext, "注册成功");
                // RESULT_OK tells the launching screen that registration succeeded, and then this
                // activity closes.
                setResult(RESULT_OK);
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LoadDialog.dismiss(mContext);
                Toast.makeText(RegisterActivity.this, volleyError.getMessage(), Toast.LENGTH_SHORT).show();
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
