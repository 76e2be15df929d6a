/*
 * Changes the account's phone number in two server steps. btn_sms_code asks the server to send a
 * code to the typed number, and btn_submit posts the number and code as a phone_bind request with
 * type 0. A successful code request starts MyAsyncTack, a 60-second countdown that disables the
 * code button and relabels it each second; onDestroy cancels it. After a successful bind, the new
 * number is saved as loginPhone and the screen closes.
 */
package com.bradanix.im.lezhuan.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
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
import com.bradanix.im.lezhuan.server.utils.CommonUtils;
import com.bradanix.im.lezhuan.server.utils.NToast;
import com.bradanix.im.lezhuan.server.widget.LoadDialog;
import com.bradanix.im.lezhuan.utils.MyToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetTextI18n")
public class MeUpdatePhoneActivity extends BaseActivity implements View.OnClickListener {

    private TextView tv_phone;
    private EditText et_phone;//电话
    private EditText et_sms_code;//输入的验证码
    private Button btn_sms_code;
    private Button btn_submit;

    public static void actionActivity(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, MeUpdatePhoneActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me_update_phone);
        setTitle("更换手机号");

        initView();

        // The offline warning does not block input; nothing follows the early return, so both
        // buttons still work.
        if (!CommonUtils.isNetworkConnected(mContext)) {
            NToast.shortToast(mContext, R.string.check_network);
            return;
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_sms_code: {
                String phone = et_phone.getText().toString().trim();
                // Only emptiness is checked before the code request is sent.
                if (TextUtils.isEmpty(phone)) {
                    NToast.shortToast(mContext, "手机号不能为空");
                    return;
                }
                doSmsCode(phone);
                break;
            }
            case R.id.btn_submit: {
                String phone = et_phone.getText().toString().trim();
                String code = et_sms_code.getText().toString().trim();
                if (TextUtils.isEmpty(phone)) {
                    NToast.shortToast(mContext, "手机号不能为空");
                    return;
                }
                if (TextUtils.isEmpty(code)) {
                    NToast.shortToast(mContext, "验证码为空");
                    return;
                }
                // Type is always 0 from this screen; doBindPhone only forwards it into the JSON
                // body.
                doBindPhone(phone, code, 0);
                break;
            }
        }
    }

    private void initView() {
        tv_phone = findViewById(R.id.tv_phone);
        et_phone = findViewById(R.id.et_phone);
        et_sms_code = findViewById(R.id.et_sms_code);
        btn_sms_code = findViewById(R.id.btn_sms_code);
        btn_submit = findViewById(R.id.btn_submit);
        btn_sms_code.setOnClickListener(this);
        btn_submit.setOnClickListener(this);

        // The current number is read from preferences once at creation. A successful bind finishes
        // the screen, so this label is never refreshed.
        String phone = sp.getString("loginPhone", "");
        tv_phone.setText("手机号:" + phone);
    }

    private void doSmsCode(String phone) {
        LoadDialog.show(mContext);
        String loginToken = sp.getString("loginToken", "");

        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("msg_type", "phone_code");
            jsonParams.put("token", loginToken);
            jsonParams.put("phone", phone);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonRequest<BaseTO> request = new JsonRequest<BaseTO>(Request.Method.POST,
                Api.BASE_URI, new Response.Listener<BaseTO>() {
            @Override
            public void onResponse(BaseTO result) {
                LoadDialog.dismiss(mContext);
                // The countdown starts only after the server answers the code request
                // successfully. smsCountDown keeps the latest task so onDestroy can cancel it.
                smsCountDown = new MyAsyncTack().execute();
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
        }, jsonParams, BaseTO.class);

        RequestManager.startRequest(getApplicationContext(), request);
    }

    private void doBindPhone(final String phone, final String sms, int type) {
        LoadDialog.show(mContext);
        String loginToken = sp.getString("loginToken", "");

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

        JsonRequest<BaseTO> request = new JsonRequest<BaseTO>(Request.Method.POST,
                Api.BASE_URI, new Response.Listener<BaseTO>() {
            @SuppressLint("CommitPrefEdits")
            @Override
            public void onResponse(BaseTO result) {
                LoadDialog.dismiss(mContext);
                // Shows the server's errorMsg text as the result, then stores the typed phone and
                // closes.
                Toast.makeText(mContext, result.getErrorMsg(), Toast.LENGTH_SHORT).show();
                editor.putString("loginPhone", phone);
                editor.commit();
                finish();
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
        }, jsonParams, BaseTO.class);

        RequestManager.startRequest(getApplicationContext(), request);
    }

    /**
     * Seconds left in the countdown. It is decremented on the background thread and read on the UI
     * thread in onPostExecute.
     */
    private int progressBarCount;// 进度值
    private AsyncTask<Void, Integer, Void> smsCountDown;

    @Override
    protected void onDestroy() {
        // The resend countdown stops with the screen.
        if (smsCountDown != null) {
            // cancel(true) interrupts a sleeping doInBackground. The caught interrupt skips the
            // decrement, the loop sees isCancelled and exits, and AsyncTask then skips
            // onPostExecute, so the button is not touched after destroy.
            smsCountDown.cancel(true);
        }
        super.onDestroy();
    }

    private class MyAsyncTack extends AsyncTask<Void, Integer, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Reset on every run, so each new countdown starts from 60 whatever the previous one
            // left behind.
            progressBarCount = 60;
            btn_sms_code.setText("60秒可重发");
            btn_sms_code.setEnabled(false);
            btn_sms_code.setBackgroundResource(R.drawable.rs_select_btn_gray);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Each pass sleeps one second, then publishes the decremented count. A full run of 60
            // passes publishes 59 down to 0 and ends with progressBarCount at 0.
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
            // Runs on the UI thread; the last label of a full run reads "0秒后重发".
            btn_sms_code.setText(values[0] + "秒后重发");
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The label is first set to the remaining count. When that count is 0, it is replaced
            // by the send-code prompt.
            btn_sms_code.setText(progressBarCount + "");
            if (btn_sms_code.getText().equals("0")) {
                btn_sms_code.setText("发送验证码");
            }
            // Re-enables the button and restores the blue background that onPreExecute swapped for
            // gray.
            btn_sms_code.setEnabled(true);
            btn_sms_code.setBackgroundResource(R.drawable.rs_select_btn_blue);
        }

    }

}
