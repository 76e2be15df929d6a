/*
 * Screen that asks for a six-digit payment password and checks it with the server before moving on
 * to fingerprint-payment setup. Typed characters go into an EditText, and its text is mirrored
 * into a GridPasswordView. When six characters are present, doCheckPayPwd posts them with the
 * saved login token as a JSON message. A background MyThread waits briefly and then signals
 * handler, which focuses the EditText and raises the soft keyboard. Error code 0 opens
 * ValidateZhiPwdActivity and closes this screen.
 */
package com.bradanix.im.lezhuan.ui.activity.wallet;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jungly.gridpasswordview.GridPasswordView;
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
import com.bradanix.im.lezhuan.utils.SystemUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ValidatePayPwdActivity extends BaseActivity implements View.OnClickListener {

    private GridPasswordView gridView;
    private EditText et_password;
    Handler handler;


    /**
     * Starts this screen with no extras, and no result is returned to the caller.
     */
    public static void actionActivity(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, ValidatePayPwdActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me_validate_pay_pwd);
        setTitle("验证支付密码");
        // Without a network connection the method returns before initView. The password field then
        // gets no watcher and no keyboard is raised, and the layout stays on screen with the
        // toast.
        if (!CommonUtils.isNetworkConnected(mContext)) {
            NToast.shortToast(mContext, R.string.check_network);
            return;
        }

        initView();
    }

    @SuppressLint("HandlerLeak")
    private void initView() {
        gridView = findViewById(R.id.gridView);
        et_password = findViewById(R.id.et_password);

        et_password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Mirrors the whole current text into the grid on every change, so deletions show
                // up there as well.
                gridView.setPassword(s.toString());
                // Checks for exactly six characters, so a request fires each time the text reaches
                // that length. For example, deleting the sixth digit and typing it again sends a
                // second check.
                if (s.length() == 6) {
                    doCheckPayPwd(s.toString());

                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        new MyThread().start();
        // handler is created on the main thread, so its no-argument constructor binds it to the
        // main looper and handleMessage runs where views may be touched.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                et_password.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(et_password, InputMethodManager.SHOW_IMPLICIT);
            }
        };
    }

    @Override
    public void onClick(View v) {
        // Only the back arrow id is handled, and any other id does nothing.
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
        }
    }

    private void doCheckPayPwd(final String payPwd) {


        // A missing token is sent as an empty string rather than skipping the request.
        final String loginToken = sp.getString("loginToken", "");
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("msg_type", "user_validate_pay_pwd");
            jsonParams.put("token", loginToken);
            jsonParams.put("payPwd", payPwd);
            // deviceInfo joins the Android ID, the device model and the literal false with
            // underscores, in the form id_model_false.
            jsonParams.put("deviceInfo", SystemUtil.getAndroidID(mContext) + "_" + SystemUtil.getSystemModel() + "_" + false);
        } catch (JSONException e) {
            // A JSONException is only logged, and the request is still sent with whatever fields
            // were already put.
            e.printStackTrace();
        }
        JsonRequest<BaseTO> request = new JsonRequest<BaseTO>(Request.Method.POST, Api.BASE_URI, new Response.Listener<BaseTO>() {
            @Override
            public void onResponse(BaseTO result) {

                LoadDialog.dismiss(mContext);

                // Only error code 0 is acted on. Any other code leaves the user on this screen
                // with the entered text, and the dialog is dismissed.
                switch (result.getErrorCode()) {
                    case 0:
                        // Success hands over to the fingerprint setup screen, and finish removes
                        // this one from the back stack.
                        startActivity(new Intent(ValidatePayPwdActivity.this, ValidateZhiPwdActivity.class));
                        finish();
                        break;

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                LoadDialog.dismiss(mContext);

                // Network or parse failures show the Volley error's message as a short toast.
                Toast.makeText(mContext, volleyError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, new TokenListener() {
            @Override
            public void token() {
                // The token callback shows a re-login toast and opens LoginActivity, but this
                // screen itself is not finished.
                MyToastUtil.show(mContext, "登录已过期，请重新登录");
                LoginActivity.actionActivity(mContext);
            }
        }, jsonParams, BaseTO.class);
        RequestManager.startRequest(getApplicationContext(), request);

    }

    /**
     * A one-shot thread started from initView that only delays and then posts message 0, whose
     * content handleMessage ignores.
     */
    class MyThread extends Thread {
        @Override
        public void run() {
            try {
                // short delay before focusing the input and showing the keyboard
                Thread.sleep(200);
                handler.sendEmptyMessage(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

}
