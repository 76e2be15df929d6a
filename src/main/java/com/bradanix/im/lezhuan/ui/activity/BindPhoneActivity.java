/*
 * Lets a user bind a phone number and then logs in again. The token from the launching intent is
 * sent with both the code request and the bind request. A successful code request starts a
 * 60-second countdown that disables the resend button, and a successful bind starts a login call
 * with that same token. When login returns a token, the activity connects to RongIM, and only
 * after that connection succeeds does it save the user fields, refresh the cached user info, open
 * the local database, broadcast, open the main screen and finish.
 */
package com.bradanix.im.lezhuan.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.SealConst;
import com.bradanix.im.lezhuan.SealUserInfoManager;
import com.bradanix.im.lezhuan.network.Api;
import com.bradanix.im.lezhuan.network.RequestManager;
import com.bradanix.im.lezhuan.network.TokenListener;
import com.bradanix.im.lezhuan.network.request.JsonRequest;
import com.bradanix.im.lezhuan.network.to.BaseTO;
import com.bradanix.im.lezhuan.network.to.BindBankResultTO;
import com.bradanix.im.lezhuan.network.to.LoginResultTO;
import com.bradanix.im.lezhuan.server.broadcast.BroadcastManager;
import com.bradanix.im.lezhuan.server.utils.CommonUtils;
import com.bradanix.im.lezhuan.server.utils.NLog;
import com.bradanix.im.lezhuan.server.utils.NToast;
import com.bradanix.im.lezhuan.server.widget.LoadDialog;
import com.bradanix.im.lezhuan.utils.MyToastUtil;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 绑定手机号
 */
@SuppressLint("SetTextI18n")
public class BindPhoneActivity extends BaseActivity implements View.OnClickListener {

    private EditText et_phone, et_sms_code;
    private Button btn_sms_code, btn_submit;
    /**
     * Seconds left in the resend countdown; the countdown task decrements it on its background
     * thread, and onPostExecute reads it again on the UI thread.
     */
    private int progressBarCount;
    /**
     * The running countdown, kept so onDestroy can cancel it; it is replaced each time a code
     * request succeeds.
     */
    private AsyncTask<Void, Integer, Void> smsCountDown;

    /**
     * Token read from the launching intent under the key "loginToken"; it may be null if the extra
     * is absent, and it is sent as-is in the code, bind and login requests.
     */
    private String loginToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loginToken = getIntent().getStringExtra("loginToken");
        setContentView(R.layout.activity_bind_phone);
        setTitle("绑定手机号码");
        initView();
        // The network check only shows a toast; initView has already wired both buttons, so the
        // screen stays usable and later requests are not blocked here.
        if (!CommonUtils.isNetworkConnected(mContext)) {
            NToast.shortToast(mContext, R.string.check_network);
            return;
        }

    }

    protected void initView() {

        et_phone = findViewById(R.id.et_phone);
        et_sms_code = findViewById(R.id.et_sms_code);
        btn_sms_code = findViewById(R.id.btn_sms_code);
        btn_submit = findViewById(R.id.btn_submit);
        btn_sms_code.setOnClickListener(this);
        btn_submit.setOnClickListener(this);


    }

    @Override
    protected void onDestroy() {
        // The resend countdown stops with the screen.
        if (smsCountDown != null) {
            smsCountDown.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_sms_code:
                // Only emptiness is checked after trimming; the number's format is not checked on
                // this screen.
                String phoneNumber = et_phone.getText().toString().trim();
                if (TextUtils.isEmpty(phoneNumber)) {
                    NToast.shortToast(mContext, "手机号不能为空");
                    return;
                }
                doSmsCode(phoneNumber);
                break;

            case R.id.btn_submit:
                String phone = et_phone.getText().toString().trim();
                String sms_code = et_sms_code.getText().toString().trim();
                // Checks run phone first, then code, so an empty phone is reported even when the
                // code is also empty.
                if (TextUtils.isEmpty(phone)) {
                    NToast.shortToast(mContext, "手机号不能为空");
                    return;
                }
                if (TextUtils.isEmpty(sms_code)) {
                    NToast.shortToast(mContext, "验证码为空");
                    return;
                }
                // Every bind request from this screen uses type 0.
                doBindPhone(phone, sms_code, 0);
                break;
        }
    }

    /**
     * 请求验证码
     */
    private void doSmsCode(String phone) {
        // Shows the loading dialog and posts a phone_code request; on success it starts the
        // countdown without reading the response body. On an error the dialog is closed and the
        // error message is toasted, and the token callback sends the user to the login screen.
        LoadDialog.show(mContext);
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("msg_type", "phone_code");
            jsonParams.put("token", loginToken);
            jsonParams.put("phone", phone);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonRequest<BaseTO> request = new JsonRequest<>(Request.Method.POST, Api.BASE_URI,
                new Response.Listener<BaseTO>() {
                    @Override
                    public void onResponse(BaseTO result) {
                        LoadDialog.dismiss(mContext);
                        // A new task is created for each success because an AsyncTask can run only
                        // once; the handle is kept so onDestroy can cancel it.
                        smsCountDown = new MyAsyncTack().execute();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LoadDialog.dismiss(mContext);
                Toast.makeText(BindPhoneActivity.this, volleyError.getMessage(), Toast.LENGTH_SHORT).show();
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

    /**
     * 绑定手机
     * phone 手机号, sms 验证码
     */
    private void doBindPhone(String phone, String sms, int type) {
        // Posts phone_bind with the phone, the code and the type; any successful response leads
        // straight to doLogin without reading the BindBankResultTO.
        LoadDialog.show(mContext);
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("msg_type", "phone_bind");
            jsonParams.put("token", loginToken);
            jsonParams.put("phone", phone);
            jsonParams.put("code", sms);
            jsonParams.put("type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonRequest<BindBankResultTO> request = new JsonRequest<>(Request.Method.POST, Api.BASE_URI,
                new Response.Listener<BindBankResultTO>() {
                    @SuppressLint("CommitPrefEdits")
                    @Override
                    public void onResponse(BindBankResultTO result) {
                        LoadDialog.dismiss(mContext);
                        // The dialog is closed first, and doLogin does not show it again; login is
                        // requested with type "1" and the intent token as its code value.
                        doLogin("1", loginToken);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LoadDialog.dismiss(mContext);
                Toast.makeText(mContext, volleyError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, new TokenListener() {
            @Override
            public void token() {
                MyToastUtil.show(mContext, "登录已过期，请重新登录");
                LoginActivity.actionActivity(mContext);
            }
        }, jsonParams, BindBankResultTO.class);

        RequestManager.startRequest(getApplicationContext(), request);
    }

    /**
     * 登录
     */
    private void doLogin(final String loginType, final String param) {
        // Builds a login request with plat fixed to "2".
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("msg_type", "login");
            jsonParams.put("type", loginType);
            jsonParams.put("code", param);
            jsonParams.put("plat", "2");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonRequest<LoginResultTO> request = new JsonRequest<>(Request.Method.POST, Api.BASE_URI, new Response.Listener<LoginResultTO>() {
            @Override
            public void onResponse(final LoginResultTO result) {
                // Everything below runs only when the response carries a non-empty token; an empty
                // token leaves the screen as it is and shows no message.
                final String loginToken = result.getToken();
                if (!TextUtils.isEmpty(loginToken)) {

                    final String userId = result.getUser().getId();
                    final String nickName = result.getUser().getName();
                    final String headUrl = result.getUser().getHead();
                    final String phone = result.getUser().getPhone();
                    final String realName = result.getUser().getRealName();
                    final String idCard = result.getUser().getIdcard();
                    final String payPwd = result.getUser().getPayPwd();
                    // The user fields are captured as finals so the connect callback can use them
                    // after onResponse returns.
                    RongIM.connect(loginToken, new RongIMClient.ConnectCallback() {
                        @Override
                        public void onTokenIncorrect() {
                            Toast.makeText(mContext, "连接服务器失败，请重新登录", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onSuccess(String s) {
                            // Preferences are written only after RongIM connects, so a failed
                            // connection leaves the stored login values untouched.
                            editor.putString("loginToken", loginToken);
                            editor.putString("loginid", userId);
                            editor.putString("loginName", nickName);
                            editor.putString("loginHead", headUrl);
                            editor.putString("loginPhone", phone);
                            editor.putString("loginType", loginType);
                            editor.putString("realName", realName);
                            editor.putString("idCard", idCard);
                            // payPwd is written only when present, so an empty value never
                            // overwrites one already saved.
                            if (!TextUtils.isEmpty(payPwd)) {
                                editor.putString("payPwd", payPwd);
                            }
                            // commit writes synchronously, so the values are stored before
                            // MainActivity is started below.
                            editor.commit();

                            // The balance is kept in a shared static field as a float, converted
                            // from getMoney1 with floatValue.
                            SealConst.money = result.getUser().getMoney1().floatValue();

                            // Updates RongIM's user cache so this user id maps to the new name and
                            // avatar.
                            RongIM.getInstance().refreshUserInfoCache(new UserInfo(userId, nickName, Uri.parse(headUrl)));

                            SealUserInfoManager.getInstance().openDB();

                            NLog.d("DANTA", "NEW APP 222");
                            BroadcastManager.getInstance(mContext).sendBroadcast("new_app");
                            startActivity(new Intent(mContext, MainActivity.class));
                            // Finishing removes this screen from the back stack once the main
                            // screen has been launched.
                            finish();
                        }

                        @Override
                        public void onError(RongIMClient.ErrorCode errorCode) {
                            Toast.makeText(mContext, "连接服务器失败，请重新登录", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LoadDialog.dismiss(mContext);
                Toast.makeText(mContext, volleyError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, new TokenListener() {
            @Override
            public void token() {
                NToast.longToast(mContext, "登陆状态过期,请重新登陆");
                LoginActivity.actionActivity(mContext);
            }
        }, jsonParams, LoginResultTO.class);

        RequestManager.startRequest(getApplicationContext(), request);
    }

    private class MyAsyncTack extends AsyncTask<Void, Integer, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The count is set to 60 on the UI thread before the background loop starts
            // decrementing it.
            progressBarCount = 60;
            btn_sms_code.setText("60秒可重发");
            btn_sms_code.setEnabled(false);
            btn_sms_code.setBackgroundResource(R.drawable.rs_select_btn_gray);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Runs one tick per second for at most 60 ticks, checking for cancellation before each
            // tick. cancel(true) interrupts the sleep; the exception is caught, and the next
            // isCancelled check ends the loop.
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
            // Runs on the UI thread with the count published after each decrement, so the text
            // reads 59 after the first second.
            btn_sms_code.setText(values[0] + "秒后重发");
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Reached only when the task was not cancelled, so the count is 0 after 60 ticks; the
            // text "0" is then replaced by the send label below.
            btn_sms_code.setText(progressBarCount + "");
            if (btn_sms_code.getText().equals("0")) {
                btn_sms_code.setText("发送验证码");
            }
            // Re-enables the button and restores the blue background, undoing onPreExecute.
            btn_sms_code.setEnabled(true);
            btn_sms_code.setBackgroundResource(R.drawable.rs_select_btn_blue);
        }
    }


}
