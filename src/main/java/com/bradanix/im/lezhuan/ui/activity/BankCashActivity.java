/*
 * Lets the user withdraw an entered amount to one of their bank cards. onCreate builds the views
 * and, when the network is up, getData loads the card list and preselects the first card; tapping
 * a card goes through onButtonClick to change the selection. The submit button checks the amount,
 * then opens either a six-digit password dialog or, when the "zhiPwd" preference is non-empty and
 * the API level is at least M, a fingerprint dialog that can switch to the password one. Both
 * paths end in doGetDeposit, which posts the withdrawal and, on success, opens
 * BankCashDetailActivity and finishes. The activity is its own FingerListener, so fingerprint
 * events forwarded through listener land in its empty callbacks.
 */
package com.bradanix.im.lezhuan.ui.activity;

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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jungly.gridpasswordview.GridPasswordView;
import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.finger.FingerListener;
import com.bradanix.im.lezhuan.network.Api;
import com.bradanix.im.lezhuan.network.RequestManager;
import com.bradanix.im.lezhuan.network.TokenListener;
import com.bradanix.im.lezhuan.network.request.JsonRequest;
import com.bradanix.im.lezhuan.network.to.BankCardListDataTO;
import com.bradanix.im.lezhuan.network.to.BankCardListResultTO;
import com.bradanix.im.lezhuan.network.to.BaseTO;
import com.bradanix.im.lezhuan.redpackage.RedPackageSettingCashierInputFilter;
import com.bradanix.im.lezhuan.server.utils.CommonUtils;
import com.bradanix.im.lezhuan.server.utils.NLog;
import com.bradanix.im.lezhuan.server.utils.NToast;
import com.bradanix.im.lezhuan.server.widget.LoadDialog;
import com.bradanix.im.lezhuan.ui.adapter.BankCashListAdapter;
import com.bradanix.im.lezhuan.utils.MyToastUtil;
import com.bradanix.im.lezhuan.utils.SystemUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

// 提现到银行卡
public class BankCashActivity extends BaseActivity implements BankCashListAdapter.OnItemButtonClick, View.OnClickListener,FingerListener {
    
    private ListView listView;
    private BankCashListAdapter adapter;
    /**
     * bankCard is the selected card number sent with the withdrawal, set by getData and
     * onButtonClick and null until one of them runs; amount is written only on a successful
     * withdrawal, just before it is passed on.
     */
    private String bankCard,amount;
    private EditText et_amount;
    private TextView tv_tips1;
    private TextView tv_tips2;
    private Button btn_submit;
    /**
     * Card label shown before the card-number tail on the detail screen; updated together with
     * bankCard.
     */
    private String bankInfo;
    /**
     * A new signal is created for each fingerprint session in zhiwen, because a cancelled
     * CancellationSignal stays cancelled; cancelListening uses it to stop the scan.
     */
    private CancellationSignal mCancellationSignal;
    private KeyguardManager mKeyManager;
    private FingerprintManager.AuthenticationCallback mAuthenticationCallback;
    private FingerprintManager manager;
    /**
     * Set only by startListening, which is only called with this activity, so every forwarded
     * fingerprint event reaches the empty FingerListener methods below.
     */
    private FingerListener listener;

    /**
     * Starts the screen with no extras; the card list comes from the server instead.
     */
    public static void actionActivity(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, BankCashActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank_cash);
        setTitle("提现");
        initView();
        //获取数据
        if (!CommonUtils.isNetworkConnected(mContext)) {
            NToast.shortToast(mContext, R.string.check_network);
            // Offline the list is never loaded, so bankCard stays null and a later submit asks the
            // user to choose a card.
            return;
        }
        getData();
    }

    private void initView() {
        listView = findViewById(R.id.listView);
        et_amount = findViewById(R.id.et_amount);
        tv_tips1 = findViewById(R.id.tv_tips1);
        tv_tips2 = findViewById(R.id.tv_tips2);
        btn_submit = findViewById(R.id.btn_submit);
        // setFilters replaces any filters from the layout, so this filter is the only one on the
        // amount field.
        InputFilter[] filter = {new RedPackageSettingCashierInputFilter()};
        et_amount.setFilters(filter);
        adapter = new BankCashListAdapter(mContext);
        listView.setAdapter(adapter);

        // Only the submit button is wired here; card taps arrive through the adapter callback
        // registered in getData once data exists.
        btn_submit.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_submit:
                // isConformRules rejects "0" and "0." but lets "0.0" and "0.00" through, so those
                // are caught by the zero check below, after the card check.
                if (isConformRules()) {

                    String amount = et_amount.getText().toString().trim();
                    //未选择银行卡
                    if (bankCard == null || bankCard.length() == 0) {
                        Toast.makeText(this, "请选择一张银行卡", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (amount.equals("0") || amount.equals("0.") || amount.equals("0.0") || amount.equals("0.00")) {
                        Toast.makeText(this, "金额无效，请重新输入", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Only whether this preference is empty matters: empty goes to the password
                    // dialog, non-empty to fingerprint.
                    String zhiPwd = sp.getString("zhiPwd", "");
                    if (TextUtils.isEmpty(zhiPwd)) {
                        // 支付密码为空 输入支付密码
                        showInputPayPwdDialog(amount);
                    } else {
                        // 非空 指纹识别
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // On API levels below M with a non-empty value, this tap shows no
                            // dialog and sends nothing.
                            showInputZhiPwdDialog(amount);
                        }
                    }
                } else {
                    Toast.makeText(this, "金额无效，请重新输入", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * 银行卡点击
     */
    @Override
    public boolean onButtonClick(int position, View view, String bankCard) {
        // checkIndex is a static field on the adapter; the list is redrawn right after so it shows
        // the new position.
        BankCashListAdapter.checkIndex = position;
        adapter.notifyDataSetChanged();
        this.bankCard = bankCard;
        // The cast holds because getData fills the adapter with BankCardListDataTO items.
        this.bankInfo = ((BankCardListDataTO) adapter.getItem(position)).getBankInfo();
        return false;
    }




    /**
     * 输入的金额是否符合规则
     */
    public boolean isConformRules() {
        //如果输入了内容
        String result = et_amount.getText().toString();
        //输入框的值为空
        if (TextUtils.isEmpty(result)) {
            // Worked cases: "" false, ".5" false, "012" false, "00.5" false, "0." false, "0.5"
            // true, "12" true, "0.00" true.
            return false;
        } else {
            //判断是否包含小数点
            if (result.contains(".")) {
                //判断是否以小数点开始
                if (result.startsWith(".")) {
                    return false;
                }
                //判断是否以0开始
                else if (result.startsWith("0")) {
                    // Since the text starts with "0", indexZero is always 0, so the gap test below
                    // really checks that the point sits at index 1.
                    int indexZero = result.indexOf("0");
                    int indexPoint = result.indexOf(".");
                    /*判断第一个位置的0与'.'的间隔
                     * 1、0.  2、0.0*/
                    if (indexPoint - indexZero != 1) {
                        // For "00.5" the point is at 2, 2 - 0 = 2, so it is rejected; "0.5" gives
                        // 1 and passes.
                        return false;
                    }else if(TextUtils.equals("0.",result)){
                        return false;
                    }
                }
            } else if (!result.contains(".")) {
                //判断是否以0开始
                if (result.startsWith("0")) {
                    // Whole numbers with a leading zero, such as "0" or "05", are rejected.
                    return false;
                } 
            }
        }
        // Anything not rejected above passes, including "10", "1.5" and "0.00".
        return true;
    }



    /**
     * 输入支付密码
     *
     */
    Handler handler;
    /**
     * Builds the password dialog: a hidden EditText takes input and mirrors it into the
     * GridPasswordView, and the sixth character ends the dialog and starts the withdrawal.
     */
    @SuppressLint({"HandlerLeak", "SetTextI18n"})
    private void showInputPayPwdDialog(final String amount) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setIcon(null);
        builder.setTitle(null);
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_input_pay_pwd, null);
        builder.setView(view);
        final AlertDialog dialog = builder.show();

        ImageView img_close = view.findViewById(R.id.img_close);
        TextView tv_title = view.findViewById(R.id.tv_title);
        TextView tv_amount = view.findViewById(R.id.tv_amount);
        tv_title.setText("提现金额");
        // Float.parseFloat reformats the shown amount, e.g. "12.50" shows as "12.5" and "5" as
        // "5.0".
        tv_amount.setText(""+Float.parseFloat(amount));
        final EditText et_password = view.findViewById(R.id.et_password);
        final GridPasswordView gridView = view.findViewById(R.id.gridView);
        et_password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                gridView.setPassword(s.toString());    //动态显示密码
                if (s.length() == 6) {
                    //密码输入完毕，去支付
                    dialog.dismiss();
                    // Sends the password with empty device info; the amount is the one captured at
                    // submit time, not re-read from the field.
                    doGetDeposit(amount, s.toString(), "");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        //开启线程来延迟弹出软键盘
        new MyThread().start();
        // Assigned right after MyThread starts but well within its 200 ms sleep, so handler is set
        // when the message is sent; created on the main thread, it runs focus and keyboard work
        // there.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                et_password.requestFocus();
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(et_password, InputMethodManager.SHOW_IMPLICIT);
            }
        };
        img_close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
    //延迟线程，之后通知弹出输入法
    class MyThread extends Thread {
        @Override
        public void run() {
            try {
                // The delay gives the dialog time to show before the keyboard is requested.
                Thread.sleep(200);
                // Reads handler at send time, so it uses the Handler from the most recently opened
                // password dialog.
                handler.sendEmptyMessage(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 指纹验证对话框，可切换为输入支付密码
     *
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void showInputZhiPwdDialog(final String amount) {
        // Fingerprint dialog; scanning starts as soon as it shows, and any dismissal stops it
        // through the dismiss listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setIcon(null);
        builder.setTitle(null);
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_input_zhi_pwd, null);
        builder.setView(view);
        final AlertDialog dialog = builder.show();

        LinearLayout ll_pay_pwd = view.findViewById(R.id.ll_pay_pwd);
        ImageView img_close = view.findViewById(R.id.img_close);
        TextView tv_title = view.findViewById(R.id.tv_title);
        TextView tv_amount = view.findViewById(R.id.tv_amount);
        tv_title.setText("提现金额");
        tv_amount.setText(""+Float.parseFloat(amount));

        // 开启指纹识别
        zhiwen();

        // Dismissing first fires the dismiss listener, which cancels the scan before the password
        // dialog opens.
        ll_pay_pwd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                //输入支付密码
                showInputPayPwdDialog(amount);
            }
        });
        img_close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // 对话框关闭（含切换为输入支付密码）即停止指纹识别
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                cancelListening();
            }
        });
    }




    /**
     * Shows the tip texts, then posts a "user_list_bank_card" request with the login token while
     * LoadDialog is shown; both response paths dismiss it.
     */
    private void getData() {

        //设置TextView
        tv_tips1.setText(Api.TIXIAN1);
        tv_tips2.setText(Api.TIXIAN2);

        LoadDialog.show(mContext);
        String loginToken = sp.getString("loginToken", "");
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("msg_type", "user_list_bank_card");
            jsonParams.put("token", loginToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonRequest<BankCardListResultTO> request = new JsonRequest<>(Request.Method.POST, Api.BASE_URI, new Response.Listener<BankCardListResultTO>() {
            @Override
            public void onResponse(BankCardListResultTO result) {
                LoadDialog.dismiss(mContext);

                ArrayList<BankCardListDataTO> dataList = result.getData();
                // An empty list leaves bankCard null and the adapter's item callback unregistered.
                if (dataList.size() == 0) {
                    return;
                }
                // The first card is preselected, matching checkIndex 0 set below.
                bankInfo = dataList.get(0).getBankInfo();
                bankCard = dataList.get(0).getBankCard();
                BankCashListAdapter.checkIndex = 0;

                adapter.removeAll();
                adapter.addData(dataList);
                adapter.notifyDataSetChanged();
                // Registered only after data arrives, so card taps before that do not change
                // bankCard.
                adapter.setOnItemButtonClick(BankCashActivity.this);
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
                // Shows a re-login message and opens LoginActivity; this screen is not finished.
                MyToastUtil.show(mContext, "登录已过期，请重新登录");
                LoginActivity.actionActivity(mContext);
            }
        }, jsonParams, BankCardListResultTO.class);

        RequestManager.startRequest(getApplicationContext(), request);
    }

    /**
     * 网络请求 银行卡提现
     */
    private void doGetDeposit(final String price, String payPwd, String zhiPwd) {

        // Exactly one credential is filled: the password path sends payPwd with empty deviceInfo,
        // the fingerprint path sends deviceInfo with an empty payPwd.
        LoadDialog.show(mContext);
        String loginToken = sp.getString("loginToken", "");
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("msg_type", "pay_ti_xian");
            jsonParams.put("token", loginToken);
            jsonParams.put("price", price);
            jsonParams.put("bankCard", bankCard);
            jsonParams.put("payPwd", payPwd);
            jsonParams.put("deviceInfo", zhiPwd);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonRequest<BaseTO> request = new JsonRequest<>(Request.Method.POST, Api.BASE_URI, new Response.Listener<BaseTO>() {
            @Override
            public void onResponse(BaseTO result) {
                LoadDialog.dismiss(mContext);
                amount = price;
                Intent intent = new Intent(BankCashActivity.this, BankCashDetailActivity.class);
                // Shows the label plus the last five characters of the card number, e.g.
                // "6222021234567890" gives " 尾号67890".
                intent.putExtra("bankNo",bankInfo+" 尾号"+bankCard.substring(bankCard.length() - 5));
                intent.putExtra("amount", amount);
                // The server's errorMsg is passed as "service", which the detail screen parses as
                // a number.
                intent.putExtra("service", result.getErrorMsg());
                startActivity(intent);
                // Finishing means back from the detail screen does not return to this form.
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LoadDialog.dismiss(mContext);
                Toast.makeText(BankCashActivity.this, volleyError.getMessage(), Toast.LENGTH_SHORT).show();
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
     * 指纹识别
     */
    private void zhiwen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Fetches the services, makes a fresh signal and callback, then starts listening with
            // this activity as listener; the order matters because startListening reads manager,
            // mKeyManager and the callback.
            manager = (FingerprintManager) mContext.getSystemService(Context.FINGERPRINT_SERVICE);
            mKeyManager = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
            mCancellationSignal = new CancellationSignal();
            initAuthenticationCallback();
            startListening(this);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void initAuthenticationCallback() {
        mAuthenticationCallback = new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                // Each callback forwards to listener, then logs.
                listener.onAuthenticationError(errMsgId, errString);
                NLog.d("DANTA", "onAuthenticationError");
            }

            @Override
            public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                listener.onAuthenticationHelp(helpMsgId, helpString);
                NLog.d("DANTA", "onAuthenticationHelp");
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                listener.onSuccess(result);
                NLog.d("DANTA", "onAuthenticationSucceeded");
                // On success the amount is re-read from the field, and deviceInfo is built as
                // Android ID, model and "_false" joined by underscores.
                String amount = et_amount.getText().toString().trim();
                doGetDeposit(amount, "", SystemUtil.getAndroidID(mContext) + "_" + SystemUtil.getSystemModel() + "_false");
            }

            @Override
            public void onAuthenticationFailed() {
                listener.onFail(true, "识别失败");
                NLog.d("DANTA", "onAuthenticationFailed");
            }
        };

    }


    @RequiresApi(api = Build.VERSION_CODES.M)
    public void startListening(FingerListener listener) {
        this.listener = listener;
        // Without USE_FINGERPRINT permission the scan is not started and the dialog just stays
        // open.
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            listener.onFail(false, "未开启权限");
            return;
        }
        String result = isFinger();
        if (result == null) {
            listener.onStartListening();
            // No crypto object, flags 0 and a null handler, so callbacks arrive on the main
            // looper.
            manager.authenticate(null, mCancellationSignal, 0, mAuthenticationCallback, null);
        } else {
            // isFinger runs again for the message; it repeats the same checks, so it returns the
            // same reason.
            listener.onFail(false, isFinger());
        }
    }

    /**
     * The null check skips the case where no scan was ever set up; whenever the signal exists,
     * zhiwen has already called startListening, so listener is set.
     */
    public void cancelListening() {
        if (mCancellationSignal != null) {
            mCancellationSignal.cancel();
            listener.onStopListening();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public String isFinger() {
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return "没有指纹识别权限";
        }
        if (manager == null || !manager.isHardwareDetected()) {
            return "没有指纹识别模块";
        }
        if (!mKeyManager.isKeyguardSecure()) {
            return "没有开启锁屏密码";
        }
        if (!manager.hasEnrolledFingerprints()) {
            return "没有录入指纹";
        }
        return null;
    }

    /**
     * These FingerListener methods receive the forwarded fingerprint events and are left empty, so
     * those events change nothing on screen.
     */
    @Override
    public void onStartListening() {

    }

    @Override
    public void onStopListening() {

    }

    @Override
    public void onSuccess(FingerprintManager.AuthenticationResult result) {

    }

    @Override
    public void onFail(boolean isNormal, String info) {

    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {

    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {

    }
}
