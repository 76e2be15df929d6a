/*
 * Collects an amount and an optional greeting for a red packet sent to a single recipient. It
 * checks the input against locally stored payment settings and the balance cached in
 * SealConst.money, then asks for authorization and posts the send request. onCreate reads the
 * recipient id, builds the views and calls getData, which refreshes the cached balance from the
 * server. A submit click runs the checks and opens either the six-digit password dialog or the
 * fingerprint dialog; the fingerprint dialog starts scanning through zhiwen and startListening.
 * Both routes end in doSendRedPackage, which on success lowers the cached balance, returns a
 * RedPackageMessage through setResult and finishes.
 */
package com.bradanix.im.lezhuan.redpackage;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jrmf360.rylib.rp.widget.ActionBarView;
import com.jungly.gridpasswordview.GridPasswordView;
import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.SealConst;
import com.bradanix.im.lezhuan.finger.FingerListener;
import com.bradanix.im.lezhuan.network.Api;
import com.bradanix.im.lezhuan.network.RequestManager;
import com.bradanix.im.lezhuan.network.TokenListener;
import com.bradanix.im.lezhuan.network.request.JsonRequest;
import com.bradanix.im.lezhuan.network.to.LingQianResultTO;
import com.bradanix.im.lezhuan.network.to.RedPackageSendResultTO;
import com.bradanix.im.lezhuan.server.utils.NLog;
import com.bradanix.im.lezhuan.server.utils.NToast;
import com.bradanix.im.lezhuan.server.widget.LoadDialog;
import com.bradanix.im.lezhuan.ui.activity.BankCardAddActivity;
import com.bradanix.im.lezhuan.ui.activity.BaseActivity;
import com.bradanix.im.lezhuan.ui.activity.LoginActivity;
import com.bradanix.im.lezhuan.ui.activity.MePayPwdActivity;
import com.bradanix.im.lezhuan.ui.activity.RechargeActivity;
import com.bradanix.im.lezhuan.utils.MyToastUtil;
import com.bradanix.im.lezhuan.utils.RegExpValidatorUtils;
import com.bradanix.im.lezhuan.utils.SystemUtil;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own FingerListener: zhiwen passes this to startListening, so the fingerprint
 * events relayed by the authentication callback come back to the empty handlers at the end of the
 * class.
 */
public class RedPackageSettingSingleActivity extends BaseActivity
        implements View.OnClickListener, FingerListener {

    private ImageView img_back;
    private ScrollView scrollView;
    private EditText et_amount;
    private EditText et_message;
    private Button btn_submit;
    private TextView tv_amount;
    /**
     * Recipient id from the "TO_ID" intent extra. It goes into the send request and into the
     * returned message as toId, and is null when the extra is absent.
     */
    private String mToId;

    // fingerprint
    private FingerprintManager manager;
    private KeyguardManager mKeyManager;
    /**
     * A new signal is created on each zhiwen call. cancelListening cancels it when the fingerprint
     * dialog is dismissed and again in onDestroy.
     */
    private CancellationSignal mCancellationSignal;
    private FingerprintManager.AuthenticationCallback mAuthenticationCallback;
    /**
     * Assigned in startListening right after zhiwen creates mCancellationSignal, so it is set
     * whenever that signal is non-null; cancelListening relies on this.
     */
    private FingerListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The recipient id is read before the layout is built and is kept for the lifetime of the
        // activity.
        mToId = getIntent().getStringExtra("TO_ID");
        setContentView(R.layout.activity_red_package_send_single_peak);
        setHeadVisibility(View.GONE);
        initView();
        // The balance is fetched once per creation. The checks in onClick compare against whatever
        // SealConst.money holds when the button is pressed, which may still be the previous value
        // if this response has not arrived.
        getData();
    }

    private void initView() {

        ActionBarView actionBar = findViewById(R.id.actionBar);
        // The back arrow comes from the shared action bar widget, and its id is handled by the
        // iv_back case in onClick.
        img_back = actionBar.getIvBack();
        scrollView = findViewById(R.id.scrollView);
        btn_submit = findViewById(R.id.btn_submit);
        tv_amount = findViewById(R.id.tv_amount);
        et_amount = findViewById(R.id.et_amount);
        et_message = findViewById(R.id.et_message);

        img_back.setOnClickListener(this);
        btn_submit.setOnClickListener(this);

        InputFilter[] filter = new InputFilter[1];
        // Sets the cashier input filter as the only filter on et_amount, which replaces any
        // filters from the layout.
        filter[0] = new RedPackageSettingCashierInputFilter();
        et_amount.setFilters(filter);

        et_amount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Mirrors the typed amount into tv_amount with two decimals, for example "12.5"
            // becomes "12.50" and an empty field shows "0.00".
            @SuppressLint("DefaultLocale")
            @Override
            public void afterTextChanged(Editable s) {
                String moneyStr = et_amount.getText().toString();
                float moneyF = 0;
                if (!moneyStr.equals("")) {
                    moneyF = Float.parseFloat(moneyStr);
                }
                tv_amount.setText(String.format("%.2f", moneyF));
            }
        });

        et_message.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Posting defers the scroll to a later pass of the main looper, after the
                    // focus change has been processed, so the view is scrolled to the bottom where
                    // the greeting field is.
                    new Handler().post(new Runnable() {
                        public void run() {
                            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    });
                }
            }
        });
        et_amount.setFocusable(true);
        et_amount.setFocusableInTouchMode(true);
        et_amount.requestFocus();
        // Starts the preview in the same two-decimal form that afterTextChanged produces for an
        // empty field.
        tv_amount.setText("0.00");
    }

    /**
     * The annotation is needed because the success path can open the fingerprint dialog, which
     * calls the API 23 fingerprint methods.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_submit:
                final String moneyStr = et_amount.getText().toString().trim();
                final String message = et_message.getText().toString().trim();
                // Only strings accepted by isMoneyConformRules reach Float.parseFloat; anything
                // else goes to the invalid-amount toast in the else branch.
                if (RegExpValidatorUtils.isMoneyConformRules(moneyStr)) {
                    final float moneyF = Float.parseFloat(moneyStr);
                    // Overwrites the formatted preview with the raw validated string, and
                    // doSendRedPackage later reads the amount from this view. For example, typing
                    // "5" shows "5.00" while typing, but after submit the view holds "5" and "5"
                    // is sent.
                    tv_amount.setText(moneyStr);
                    // Greetings longer than 20 characters stop the submit here; doSendRedPackage
                    // repeats the same check.
                    if (!TextUtils.isEmpty(message) && message.length() > 20) {
                        NToast.shortToast(mContext, "红包名称请不要超过10个字");
                        return;
                    }
                    // Amounts above 999999 are refused before any balance or password check.
                    if (moneyF > 999999) {
                        NToast.longToast(mContext, "单个红包金额过大");
                        return;
                    }
                    final String payPwd = sp.getString("payPwd", "");
                    //银行卡未设置默认为空串
                    final String idCard = sp.getString("idCard", "");
                    final String bankNo = sp.getString("bankNo", "");
                    // The branch order sets the priority: a missing payment password comes first,
                    // then a missing id card or bank number, which matters only when the balance
                    // is too low, then a plain shortfall. Otherwise authorization starts. For
                    // example, with a cached balance of 10.00, sending 15 without a bank card
                    // opens the bank card dialog, and with a card it offers recharge. Sending 8
                    // proceeds either way.
                    if (payPwd.equals("")) {
                        AlertDialog.Builder normalDialog =
                                new AlertDialog.Builder(mContext);
                        normalDialog.setTitle("系统提示");
                        normalDialog.setMessage("请先设置支付密码");
                        normalDialog.setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        MePayPwdActivity.actionActivity(mContext);
                                    }
                                });

                        normalDialog.setNegativeButton("关闭",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                        normalDialog.show();
                    } else if ((TextUtils.isEmpty(idCard) || TextUtils.isEmpty(bankNo)) &&
                            SealConst.money < moneyF) {
                        AlertDialog.Builder normalDialog =
                                new AlertDialog.Builder(mContext);
                        normalDialog.setTitle("系统提示");
                        normalDialog.setMessage("该功能需要先添加银行卡");
                        normalDialog.setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (TextUtils.isEmpty(payPwd)) {
                                            MePayPwdActivity.actionActivity(mContext);
                                        } else {
                                            BankCardAddActivity.actionActivity(mContext);

                                        }
                                    }
                                });

                        normalDialog.setNegativeButton("关闭",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                        normalDialog.show();
                    } else if (SealConst.money < moneyF) {
                        AlertDialog.Builder normalDialog =
                                new AlertDialog.Builder(mContext);
                        normalDialog.setTitle("零钱不够发红包");
                        normalDialog.setMessage("确定前往充值么?");
                        normalDialog.setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        RechargeActivity.actionActivity(mContext);
                                    }
                                });
                        normalDialog.setNegativeButton("关闭",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                        normalDialog.show();
                    } else {
                        // A non-empty "zhiPwd" preference selects the fingerprint dialog, and an
                        // empty one selects the six-digit password dialog. The amount string is
                        // passed only for display.
                        String zhiPwd = sp.getString("zhiPwd", "");
                        if (TextUtils.isEmpty(zhiPwd)) {
                            showInputPayPwdDialog(moneyStr);
                        } else {
                            showInputZhiPwdDialog(moneyStr);
                        }
                    }
                } else {
                    Toast.makeText(this, "金额无效，请重新输入", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.iv_back:
                hintKbTwo();
                finish();
                break;
        }
    }

    /**
     * Reassigned each time showInputPayPwdDialog runs. MyThread posts to whichever handler is
     * current when its sleep ends.
     */
    @SuppressLint("HandlerLeak")
    Handler handler;

    /**
     * Shows the six-digit password dialog. A hidden EditText collects the digits, the
     * GridPasswordView displays them, and the send starts automatically on the sixth character.
     */
    private void showInputPayPwdDialog(final String amount) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setIcon(null);
        builder.setTitle(null);
        final View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_input_pay_pwd, null);
        builder.setView(view);
        final AlertDialog dialog = builder.show();
        final ImageView img_close = view.findViewById(R.id.img_close);
        final TextView tv_amount = view.findViewById(R.id.tv_amount);
        // Shows the amount as parsed by Float.parseFloat, so "5.00" is displayed as "5.0".
        tv_amount.setText("" + Float.parseFloat(amount));
        final EditText et_password = view.findViewById(R.id.et_password);
        final GridPasswordView gridView = view.findViewById(R.id.gridView);
        et_password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //设置View
                gridView.setPassword(s.toString());
                // When six characters are reached, the dialog closes and the typed text is sent as
                // payPwd with an empty fingerprint field. This is the only way the password path
                // sends.
                if (s.length() == 6) {
                    dialog.dismiss();
                    doSendRedPackage(s.toString(), "");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });

        //延时弹出输入法
        new MyThread().start();
        // Created on the main thread, so handleMessage runs on the main looper where view and
        // input-method calls are allowed.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                et_password.requestFocus();
                //调用系统输入法
                InputMethodManager imm = (InputMethodManager) RedPackageSettingSingleActivity.this
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(et_password, InputMethodManager.SHOW_IMPLICIT);
            }
        };
        img_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //隐藏输入法
                InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService(
                        INPUT_METHOD_SERVICE);
                // The keyboard is hidden before the dialog is dismissed, while the close icon
                // still has a window token.
                inputMethodManager.hideSoftInputFromWindow(img_close.getWindowToken(), 0);
                dialog.dismiss();
            }
        });
    }

    /**
     * Delays the keyboard request by 200 ms and then signals the handler. An interrupted sleep
     * only prints the stack trace and sends no message.
     */
    class MyThread extends Thread {
        @Override
        public void run() {
            try {
                Thread.sleep(200);// 线程暂停200毫秒
                handler.sendEmptyMessage(0);// 发送消息
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Shows the fingerprint dialog. It starts scanning immediately, and its link lets the user
     * fall back to the password dialog with the same amount.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void showInputZhiPwdDialog(final String amount) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(null);
        builder.setTitle(null);
        final View view = LayoutInflater.from(this).inflate(R.layout.dialog_input_zhi_pwd, null);
        builder.setView(view);
        final AlertDialog dialog = builder.show();
        final LinearLayout ll_pay_pwd = view.findViewById(R.id.ll_pay_pwd);
        final ImageView img_close = view.findViewById(R.id.img_close);
        TextView tv_amount = view.findViewById(R.id.tv_amount);
        tv_amount.setText("" + Float.parseFloat(amount));
        // Scanning starts as soon as the dialog is shown. On devices below API 23 zhiwen does
        // nothing, so only the password link can complete the payment.
        zhiwen();
        // Any dismissal stops the fingerprint scan, whether from the close icon or from the switch
        // to the password dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                cancelListening();
            }
        });

        ll_pay_pwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first cancels the scan through the dismiss listener before the
                // password dialog opens.
                dialog.dismiss();
                showInputPayPwdDialog(amount);
            }
        });

        img_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Requests the user's balance with the stored login token and caches it in SealConst.money for
     * the checks in onClick.
     */
    private void getData() {
        String loginToken = sp.getString("loginToken", "");
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("msg_type", "user_ling_qian");
            jsonParams.put("token", loginToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonRequest<LingQianResultTO> request = new JsonRequest<>(Request.Method.POST,
                Api.BASE_URI, new Response.Listener<LingQianResultTO>() {
            @SuppressLint("DefaultLocale")
            @Override
            public void onResponse(LingQianResultTO result) {
                String money = result.getMoney();
                // The server string is rounded to two decimals, half up, before conversion to
                // float. For example, "12.345" becomes 12.35.
                SealConst.money = new BigDecimal(money).setScale(2, BigDecimal.ROUND_HALF_UP).
                        floatValue();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(RedPackageSettingSingleActivity.this, volleyError.getMessage(),
                        Toast.LENGTH_SHORT).show();
            }
        }, new TokenListener() {
            // When the request reports an expired login, the user gets a toast and is sent to the
            // login screen, and the cached balance is left unchanged.
            @Override
            public void token() {
                MyToastUtil.show(mContext, "登录已过期，请重新登录");
                LoginActivity.actionActivity(mContext);
            }
        }, jsonParams, LingQianResultTO.class);
        RequestManager.startRequest(getApplicationContext(), request);
    }

    /**
     * Posts the send request and, on success, returns the packet to the caller. The callers fill
     * exactly one argument: the password path passes the six digits with an empty zhiPwd, and the
     * fingerprint path passes an empty payPwd with the device string.
     */
    private void doSendRedPackage(final String payPwd, final String zhiPwd) {
        LoadDialog.show(mContext);
        final String loginToken = sp.getString("loginToken", "");
        final String userId = sp.getString("loginid", "");
        final String userName = sp.getString("loginName", "");
        final String userHead = sp.getString("loginHead", "");
        // The amount comes from tv_amount, which onClick set to the validated raw string, not from
        // et_amount.
        final String money = tv_amount.getText().toString().trim();
        final String message = et_message.getText().toString().trim();
        if (!TextUtils.isEmpty(message) && message.length() > 20) {
            NToast.shortToast(mContext, "红包名称请不要超过10个字");
            return;
        }
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("msg_type", "redpackage_fa");
            jsonParams.put("token", loginToken);

            jsonParams.put("payPwd", payPwd);
            jsonParams.put("deviceInfo", zhiPwd);
            // type 1 and count 1 describe a single packet, and toType 2 marks a one-to-one chat.
            // The server also receives the fingerprint string under the key deviceInfo.
            jsonParams.put("type", 1);
            jsonParams.put("money", money);
            jsonParams.put("count", 1);
            jsonParams.put("toType", 2);//单聊
            jsonParams.put("toId", mToId);
            // An empty greeting is replaced with the default blessing, and the same default is
            // used in the returned message, so both always agree.
            jsonParams.put("message", message.equals("") ? "恭喜发财，大吉大利！" : message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonRequest<RedPackageSendResultTO> request = new JsonRequest<>(Request.Method.POST,
                Api.BASE_URI, new Response.Listener<RedPackageSendResultTO>() {
            @Override
            public void onResponse(RedPackageSendResultTO result) {
                LoadDialog.dismiss(mContext);
                NLog.d("DANTA", "一对一红包发送成功");
                //减去相应的钱数
                SealConst.money -= Float.parseFloat(money);

                //生成RedPackageMessage消息并作为结果返回
                String redPackageId = result.getRedPackageId();
                //消息内容
                JSONObject json = new JSONObject();
                try {
                    json.put("money", money);
                    json.put("message", message.equals("") ? "恭喜发财，大吉大利！" : message);
                    json.put("redPackageId", redPackageId);
                    json.put("count", "1");
                    json.put("toId", mToId);
                    json.put("fromId", userId);
                    json.put("fromName", userName);
                    json.put("fromHead", userHead);
                    json.put("type", "1");
                    json.put("toType", "2");
                    json.put("resMsg", result.getResMsg());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The message is built from the bytes of the JSON text, and the caller reads it
                // from the "data" extra of the RESULT_OK intent.
                RedPackageMessage packageMsg = new RedPackageMessage(json.toString().getBytes());
                Intent intent = new Intent();
                intent.putExtra("data", packageMsg);
                RedPackageSettingSingleActivity.this.setResult(RESULT_OK, intent);
                RedPackageSettingSingleActivity.this.finish();
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LoadDialog.dismiss(mContext);
                Toast.makeText(RedPackageSettingSingleActivity.this, volleyError.getMessage(),
                        Toast.LENGTH_SHORT).show();
            }
        }, new TokenListener() {
            @Override
            public void token() {
                MyToastUtil.show(mContext, "登录已过期，请重新登录");
                LoginActivity.actionActivity(mContext);
            }
        }, jsonParams, RedPackageSendResultTO.class);
        RequestManager.startRequest(getApplicationContext(), request);
    }

    /**
     * On API 23 and later, this fetches the fingerprint and keyguard services, creates a fresh
     * cancellation signal, builds the callback and starts listening with this activity as the
     * listener.
     */
    private void zhiwen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            manager = mContext.getSystemService(FingerprintManager.class);
            mKeyManager = mContext.getSystemService(KeyguardManager.class);
            mCancellationSignal = new CancellationSignal();
            initAuthenticationCallback();
            startListening(this);
        }

    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void initAuthenticationCallback() {
        // Each callback first forwards the event to listener and then logs it. Only a successful
        // match triggers a send.
        mAuthenticationCallback = new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                listener.onAuthenticationError(errorCode, errString);
                NLog.d("DANTA", "onAuthenticationError");

            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                listener.onAuthenticationHelp(helpCode, helpString);
                NLog.d("DANTA", "onAuthenticationHelp");

            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                listener.onSuccess(result);
                NLog.d("DANTA", "onAuthenticationSucceeded");
                // The device string has the form "<Android ID>_<model>_false" and is sent as
                // deviceInfo with an empty payPwd.
                String deviceInfo = SystemUtil.getAndroidID(mContext) + "_" + SystemUtil.getSystemModel()
                        + "_false";
                doSendRedPackage("", deviceInfo);
            }

            @Override
            public void onAuthenticationFailed() {
                listener.onFail(true, "识别失败");
                NLog.d("DANTA", "onAuthenticationFailed");
            }
        };
    }


    /**
     * 开始监听指纹识别
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void startListening(FingerListener listener) {
        // The listener is stored before the permission check, so cancelListening can notify it
        // even when authentication never started.
        this.listener = listener;
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.USE_FINGERPRINT)
                != PackageManager.PERMISSION_GRANTED) {
            listener.onFail(false, "未开启权限");
        } else {
            // isFinger returns null only when permission, hardware, a secure lock screen and
            // enrolled fingerprints are all present; otherwise its message is passed to onFail.
            if (isFinger() == null) {
                listener.onStartListening();
                // No crypto object and no flags are given, so this authenticates only the user.
                // The stored signal lets cancelListening stop the scan.
                manager.authenticate(null, mCancellationSignal, 0, mAuthenticationCallback, null);
            } else {
                listener.onFail(false, isFinger());
            }
        }
    }

    /**
     * 停止监听指纹识别
     */
    public void cancelListening() {
        // The signal stays null until zhiwen has run, so in that case neither the dismiss listener
        // nor onDestroy touches the listener.
        if (mCancellationSignal != null) {
            mCancellationSignal.cancel();
            listener.onStopListening();
        }
    }


    @Override
    protected void onDestroy() {
        // Cancelling here keeps a pending scan from calling back into an activity that is being
        // destroyed.
        cancelListening();
        super.onDestroy();
    }

    /**
     * 判断是否支持指纹识别
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public String isFinger() {
        // The checks run in a fixed order (permission, hardware, lock screen, enrolled
        // fingerprints), and the first one that fails decides the message. manager is null when
        // the fingerprint service is unavailable.
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.USE_FINGERPRINT)
                != PackageManager
                .PERMISSION_GRANTED) {
            if (ActivityCompat.checkSelfPermission(mContext,
                    Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                // TODO: Consider calling
                // ActivityCompat#requestPermissions
                // here to request the missing permissions, and then overriding
                // public void onRequestPermissionsResult(int requestCode, String[] permissions,
                //                                        int[] grantResults)
                // to handle the case where the user grants the permission. See the documentation
                // for ActivityCompat#requestPermissions for more details.
                return "没有指纹识别权限";
            }
        }
        if (manager == null || !manager.isHardwareDetected()) {
            return "没有指纹识别模块";
        } else {
            // A secure keyguard is checked before enrolled fingerprints, so a device with no lock
            // screen reports the lock-screen message even if it has no fingerprints either.
            if (!mKeyManager.isKeyguardSecure()) {
                return "没有开启锁屏密码";
            } else {
                if (!manager.hasEnrolledFingerprints()) {
                    return "没有录入指纹";
                }
            }
        }
        return null;
    }

    /**
     * These handlers receive the events that startListening and the authentication callback
     * forward to this activity. Because they are empty, failures, errors and help prompts show
     * nothing, and the fingerprint dialog simply stays open until dismissed.
     */
    @Override
    public void onStartListening() {

    }

    @Override
    public void onStopListening() {

    }

    @Override
    public void onSuccess(FingerprintManager.AuthenticationResult result) {
        //指纹识别成功

    }

    @Override
    public void onFail(boolean isNormal, String info) {
        //指纹识别失败
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        //指纹识别错误//可能为点击取消按钮

    }

    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
        //指纹识别错误帮助


    }
}
