/*
 * Signs the user in either by phone number plus SMS code or through WeChat, and forwards to
 * MainActivity once the preferences hold both a login token and a phone number. The send-code
 * button posts a code request and, once the server answers, runs a 60-second countdown task that
 * keeps the button disabled and writes the shared progressBarCount field; onDestroy cancels that
 * task. The login button reads its own label to choose phone login or WeChat auth through the
 * shared App.mWXApi. A phone login posts credentials, then either routes to BindPhoneActivity or
 * connects RongIM with the returned token, and only after that connection saves the user fields to
 * preferences. An expired-login callback from either request comes back here through
 * actionActivity.
 */
package com.bradanix.im.lezhuan.ui.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lljjcoder.style.citylist.Toast.ToastUtils;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.bradanix.im.lezhuan.App;
import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.SealConst;
import com.bradanix.im.lezhuan.SealUserInfoManager;
import com.bradanix.im.lezhuan.network.Api;
import com.bradanix.im.lezhuan.network.RequestManager;
import com.bradanix.im.lezhuan.network.TokenListener;
import com.bradanix.im.lezhuan.network.request.JsonRequest;
import com.bradanix.im.lezhuan.network.to.BaseTO;
import com.bradanix.im.lezhuan.network.to.LoginResultTO;
import com.bradanix.im.lezhuan.server.broadcast.BroadcastManager;
import com.bradanix.im.lezhuan.server.utils.AMUtils;
import com.bradanix.im.lezhuan.server.utils.NLog;
import com.bradanix.im.lezhuan.server.utils.NToast;
import com.bradanix.im.lezhuan.server.widget.ClearWriteEditText;
import com.bradanix.im.lezhuan.server.widget.LoadDialog;
import com.bradanix.im.lezhuan.utils.MyToastUtil;
import com.bradanix.im.lezhuan.utils.Utils;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("CommitPrefEdits")
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Filled from the login response in doLogin; doSmsCode sends whatever value it holds at that
     * moment, and the RongIM connect and the BindPhoneActivity extra reuse it.
     */
    private String loginToken;//登录获取token
    private ClearWriteEditText et_phone;//输入手机号
    private ClearWriteEditText et_sms_code;//输入验证码

    private RelativeLayout rl_phone;
    private RelativeLayout rl_code;

    private Button btn_login;//登录/注册按钮
    private Button btn_sms_code;//发送验证码按钮

    private TextView tv_login_wx;
    private TextView tv_login_phone;
    private ImageView img_back_ground;

    /**
     * Set to 60 in onPreExecute and lowered once per second on the background thread; after an
     * uncancelled full run it ends at 0.
     */
    private int progressBarCount;//验证码倒计时秒数
    /**
     * Holds the most recent countdown task so onDestroy can cancel it; each successful code
     * request replaces the reference.
     */
    private AsyncTask<Void, Integer, Void> smsCountDown;


    /**
     * 启动当前Activity
     *
     * @param mContext
     */
    public static void actionActivity(Context mContext) {
        // The login has expired: drop the stored token, or onResume forwards to MainActivity again.
        mContext.getSharedPreferences("config", Context.MODE_PRIVATE).edit().remove("loginToken").commit();
        Intent intent = new Intent();
        intent.setClass(mContext, LoginActivity.class);
        // A context that is not an Activity has no task to join, so startActivity needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(mContext instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // from the Application (SealUserInfoManager's sync)
        }
        mContext.startActivity(intent);
    }

    @SuppressLint("CommitPrefEdits")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setHeadVisibility(View.GONE);
        initView();
        // A "content" extra is shown in a modal dialog that neither the back key nor an outside
        // touch closes; its button has an empty handler, so tapping it only closes the dialog.
        String content = getIntent().getStringExtra("content");
        if (!TextUtils.isEmpty(content)) {
            AlertDialog alertDialog = new AlertDialog.Builder(mContext)
                    .setTitle("系统提示")
                    .setMessage(content)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .create();
            alertDialog.setCanceledOnTouchOutside(false);//点击外部不关闭
            alertDialog.setCancelable(false);//禁用返回键
            alertDialog.show();
        }
    }

    /**
     * 初始化View
     */
    private void initView() {
        rl_phone = findViewById(R.id.rl_phone);
        rl_code = findViewById(R.id.rl_code);

        et_phone = findViewById(R.id.et_phone);
        et_sms_code = findViewById(R.id.et_sms_code);

        tv_login_phone = findViewById(R.id.tv_login_phone);
        tv_login_wx = findViewById(R.id.tv_login_wx);

        btn_login = findViewById(R.id.btn_login);
        btn_sms_code = findViewById(R.id.btn_sms_code);

        img_back_ground = findViewById(R.id.img_back_ground);

        tv_login_phone.setOnClickListener(this);
        tv_login_wx.setOnClickListener(this);

        btn_login.setOnClickListener(this);
        btn_sms_code.setOnClickListener(this);

        // The background slide animation starts 200 ms after the views are wired.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Animation translate = AnimationUtils.loadAnimation(
                        LoginActivity.this, R.anim.translate_anim);
                img_back_ground.startAnimation(translate);
            }
        }, 200);

        et_phone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires only when the length lands on exactly 11, for example when the 11th digit
                // is typed; a 12th digit does not fire it again.
                if (s.length() == 11) {
                    AMUtils.onInactive(mContext, et_phone);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // show() must run before setContentView: AlertDialog builds its own layout while being
        // shown and would replace content set earlier.
        if (getIntent().getBooleanExtra("kickedByOtherClient", false)) {
            final AlertDialog dlg = new AlertDialog.Builder(this).create();
            dlg.show();
            Window window = dlg.getWindow();
            window.setContentView(R.layout.dialog_other_devices);
            TextView text = window.findViewById(R.id.ok);
            text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dlg.cancel();
                }
            });
        }
        // Request code 1000 is matched in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.CAMERA}, 1000);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_login_register://注册
                startActivityForResult(new Intent(this, RegisterActivity.class), 1);

                break;
            case R.id.tv_login_forgot://忘记密码
                startActivity(new Intent(this, ForgetPasswordActivity.class));
                break;

            case R.id.btn_login://登录

                // The mode comes from the label that the tv_login_phone and tv_login_wx cases set;
                // any other label, including the layout's initial text, leads to WeChat login.
                if (btn_login.getText().equals("手机登录")) {
                    String phone = et_phone.getText().toString().trim();
                    String code = et_sms_code.getText().toString().trim();
                    //判断手机号码
                    if (TextUtils.isEmpty(phone)) {
                        NToast.shortToast(mContext, "手机号不能为空");
                        return;
                    }
                    if (TextUtils.isEmpty(code)) {
                        NToast.shortToast(mContext, "验证码为空");
                        return;
                    }
                    // "4" is sent as the login type and stored as loginType after a successful
                    // connect.
                    doLogin("4", phone, code);
                } else {
                    doWeChatLogin();
                }

                break;
            case R.id.btn_sms_code://发送验证码

                //判断手机号码
                String phone = et_phone.getText().toString().trim();
                if (TextUtils.isEmpty(phone)) {
                    NToast.shortToast(mContext, "手机号不能为空");
                    return;
                }
                doSmsCode(phone);
                break;
            // Phone mode shows the number and code rows and relabels the button so the btn_login
            // case takes the phone branch.
            case R.id.tv_login_phone:
                rl_phone.setVisibility(View.VISIBLE);
                rl_code.setVisibility(View.VISIBLE);
                tv_login_wx.setVisibility(View.VISIBLE);
                tv_login_phone.setVisibility(View.GONE);
                btn_login.setText("手机登录");
                break;
            // WeChat mode hides the input rows, so the button label alone selects doWeChatLogin.
            case R.id.tv_login_wx:
                rl_phone.setVisibility(View.GONE);
                rl_code.setVisibility(View.GONE);
                tv_login_wx.setVisibility(View.GONE);
                tv_login_phone.setVisibility(View.VISIBLE);
                btn_login.setText("微信登录");
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1000) {
            // An empty grantResults array, as from a cancelled prompt, shows no message.
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                ToastUtils.showLongToast(LoginActivity.this, "相机权限已被禁止,请在设置中打开");
            }
        }
    }

    /**
     * After sendReq the loading dialog stays up; onResume dismisses it when the user comes back to
     * this screen.
     */
    private void doWeChatLogin() {

        LoadDialog.show(mContext);

        // A null App.mWXApi and a device without WeChat both end in the else branch, which closes
        // the loader and shows a toast.
        if (App.mWXApi != null && App.mWXApi.isWXAppInstalled()) {
            // send oauth request
            final SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "wechat_sdk_demo_test";
            App.mWXApi.sendReq(req);
        } else {
            LoadDialog.dismiss(mContext);
            Toast.makeText(this, "用户未安装微信", Toast.LENGTH_SHORT).show();

        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        LoadDialog.dismiss(mContext);

        // This local variable shadows the loginToken field; only the stored preference counts
        // here.
        String loginToken = sp.getString("loginToken", "");
        String phone = sp.getString("loginPhone", "");

        if (!TextUtils.isEmpty(loginToken) && !TextUtils.isEmpty(phone)) {
            LoadDialog.dismiss(mContext);
            Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    /**
     * 发送验证码
     *
     * @param phone
     */
    private void doSmsCode(String phone) {

        // The loader is closed in the success and error listeners.
        LoadDialog.show(mContext);
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("msg_type", "phone_code");
            jsonParams.put("token", loginToken);
            jsonParams.put("phone", phone);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // JsonRequest takes three callbacks: success, network or server error, and expired login,
        // which the TokenListener reports.
        JsonRequest<BaseTO> request = new JsonRequest<>(Request.Method.POST, Api.BASE_URI,
                new Response.Listener<BaseTO>() {
                    @Override
                    public void onResponse(BaseTO result) {
                        LoadDialog.dismiss(mContext);

                        // The countdown starts only after a response arrives; the BaseTO content
                        // is not inspected.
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

    /**
     * 登录或注册
     *
     * @param loginType
     * @param phone
     * @param code
     */
    private void doLogin(final String loginType, final String phone, String code) {
        // Posts the login, then on a non-empty token either routes to phone binding or connects
        // RongIM; an empty token only dismisses the loader, with no message.
        LoadDialog.show(mContext);

        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("msg_type", "login");
            jsonParams.put("type", loginType);
            jsonParams.put("phone", phone);
            jsonParams.put("code", code);
            // plat "1" and clientType 2 are fixed values sent with every login.
            jsonParams.put("plat", "1");
            jsonParams.put("clientVersion", Utils.getVerName(mContext));
            jsonParams.put("clientType", 2);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final JsonRequest<LoginResultTO> request = new JsonRequest<>(Request.Method.POST, Api.BASE_URI,
                new Response.Listener<LoginResultTO>() {
                    @Override
                    public void onResponse(final LoginResultTO result) {
                        LoadDialog.dismiss(mContext);
                        loginToken = result.getToken();
                        if (!TextUtils.isEmpty(loginToken)) {
                            final String userId = result.getUser().getId();
                            final String nickName = result.getUser().getName();
                            final String headUrl = result.getUser().getHead();
                            final String phone = result.getUser().getPhone();
                            final String realName = result.getUser().getRealName();
                            final String idCard = result.getUser().getIdcard();
                            final String payPwd = result.getUser().getPayPwd();
                            // Without a phone number nothing is written to preferences, so
                            // onResume will not forward until binding is done; the token travels
                            // to BindPhoneActivity as an extra.
                            if (TextUtils.isEmpty(phone)) {

                                Toast.makeText(LoginActivity.this, "请先绑定手机号码才能正常使用", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(LoginActivity.this, BindPhoneActivity.class);
                                intent.putExtra("loginToken", loginToken);
                                startActivity(intent);
                                finish();

                            } else {
                                // The same token from the login response is used to connect
                                // RongIM.
                                RongIM.connect(loginToken, new RongIMClient.ConnectCallback() {
                                    @Override
                                    public void onTokenIncorrect() {
                                        Toast.makeText(LoginActivity.this, "连接服务器失败，请重新登录", Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onSuccess(String s) {
                                        // Preferences are written only after the IM connection
                                        // succeeds, so the token and phone that onResume checks
                                        // appear together.
                                        editor.putString("loginToken", loginToken);
                                        editor.putString("loginid", userId);
                                        editor.putString("loginName", nickName);
                                        editor.putString("loginHead", headUrl);
                                        editor.putString("loginType", loginType);
                                        editor.putString("loginPhone", phone);
                                        editor.putString("realName", realName);
                                        editor.putString("idCard", idCard);
                                        // payPwd is written only when non-empty, so an empty value
                                        // leaves any previously stored one in place.
                                        if (!TextUtils.isEmpty(payPwd)) {
                                            editor.putString("payPwd", payPwd);
                                        }
                                        editor.commit();
                                        // The Money1 value is kept as a float in the static
                                        // SealConst.money.
                                        SealConst.money = result.getUser().getMoney1().floatValue();
                                        RongIM.getInstance().refreshUserInfoCache(new UserInfo(userId, nickName, Uri.parse(headUrl)));
                                        SealUserInfoManager.getInstance().openDB();
                                        // When a bind is needed, App.mWXApi is replaced by one
                                        // registered under another app id and a WeChat auth
                                        // request is sent; this screen finishes without opening
                                        // MainActivity.
                                        if (result.isNeedBind()) {
                                            App.WEIXIN_APP_ID = "WECHAT_BIND_APP_ID";
                                            App.mWXApi = WXAPIFactory.createWXAPI(getApplicationContext(), App.WEIXIN_APP_ID, true);
                                            App.mWXApi.registerApp(App.WEIXIN_APP_ID);
                                            final SendAuth.Req req = new SendAuth.Req();
                                            req.scope = "snsapi_userinfo";
                                            req.state = "wechat_sdk_demo_test";
                                            App.mWXApi.sendReq(req);
                                            NLog.d("DANTA","第二个微信111");
                                            finish();
                                        } else {
                                            // Otherwise a "new_app" broadcast goes out and
                                            // MainActivity opens with newApp set to true.
                                            BroadcastManager.getInstance(mContext).sendBroadcast("new_app");
                                            Intent intent = new Intent(mContext, MainActivity.class);
                                            intent.putExtra("newApp", true);
                                            startActivity(intent);
                                            finish();
                                        }
                                    }

                                    @Override
                                    public void onError(RongIMClient.ErrorCode errorCode) {
                                        // A failed connect leaves the user on this screen, with
                                        // the loader already dismissed and nothing saved.
                                        Toast.makeText(LoginActivity.this, "连接服务器失败，请重新登录", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LoadDialog.dismiss(mContext);
                // A Volley error shows its message text as a short toast.
                Toast.makeText(LoginActivity.this, volleyError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, new TokenListener() {
            @Override
            public void token() {
                MyToastUtil.show(mContext, "登录已过期，请重新登录");
                actionActivity(mContext);
            }
        }, jsonParams, LoginResultTO.class);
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
     * Counts down a full run: 60 loops of 1 s show "59秒后重发" down to "0秒后重发", then onPostExecute
     * briefly sets "0" and replaces it with "发送验证码".
     */
    private class MyAsyncTack extends AsyncTask<Void, Integer, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Starting values are set on the UI thread before the background loop runs.
            progressBarCount = 60;//最大进度
            btn_sms_code.setText("60秒可重发");
            btn_sms_code.setEnabled(false);
            btn_sms_code.setBackgroundResource(R.drawable.rs_select_btn_gray);

        }

        @Override
        protected Void doInBackground(Void... params) {

            // cancel(true) from onDestroy interrupts the sleep; the exception is caught, and the
            // isCancelled check ends the loop on the next pass.
            for (int i = 0; i < 60 && !isCancelled(); i++) {
                try {
                    Thread.sleep(1000);
                    // An interrupted sleep skips this decrement, so that pass does not lower the
                    // count.
                    progressBarCount--;
                    publishProgress(progressBarCount);//调用这个方法，会调用onProgressUpdate（）函数
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            btn_sms_code.setText(values[0] + "秒后重发");//按钮显示倒计时

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // The count is shown first, and only "0" is turned into the send label; a count left
            // above zero stays on the button as a bare number, though the button is enabled again
            // either way.
            btn_sms_code.setText(progressBarCount + "");//按钮显示倒计时
            if (btn_sms_code.getText().equals("0")) {
                btn_sms_code.setText("发送验证码");
            }
            btn_sms_code.setEnabled(true);
            btn_sms_code.setBackgroundResource(R.drawable.rs_select_btn_blue);
        }
    }
}
