/*
 * Runs the screen where a user prepares a red packet for a group chat and pays for it. The user
 * picks one of two modes: a total amount, or a per-packet amount multiplied by the count. The user
 * also enters a count and a message, and may pick a single member. onCreate wires the views and
 * calls getData, which caches the wallet balance in SealConst.money; text watchers keep tv_amount
 * showing the running total. The submit click checks the input and then the payment prerequisites,
 * then opens a six-digit password dialog or a fingerprint dialog, and both lead to
 * doSendRedPackage. On a successful send it returns a RedPackageMessage to the calling screen and
 * finishes; type, mToId and the mTo* recipient fields are shared state read when the request and
 * the result message are built.
 */
package com.bradanix.im.lezhuan.redpackage;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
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
import com.jrmf360.rylib.common.util.ToastUtil;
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
import com.bradanix.im.lezhuan.ui.activity.SelectMemberListActivity;
import com.bradanix.im.lezhuan.ui.activity.wallet.ValidatePayPwdActivity;
import com.bradanix.im.lezhuan.utils.MyToastUtil;
import com.bradanix.im.lezhuan.utils.RegExpValidatorUtils;
import com.bradanix.im.lezhuan.utils.SystemUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lint warning is suppressed because String.format("%.2f") formats with the device's default
 * locale, which decides the decimal separator written into tv_amount.
 */
@SuppressLint("DefaultLocale")
public class RedPackageSettingGroupActivity extends BaseActivity implements View.OnClickListener, FingerListener {
    private ImageView img_back;
    private Button btn_submit;
    private LinearLayout ll_shou_qi, ll_putong, ll_select, ll_type;
    private TextView tv_shouqi, tv_putong, tv_amount, tv_select, tv_show_select, tv_sum_amount;
    private EditText et_shouqi, et_putong, et_count, et_message;
    private ScrollView scrollView;
    /**
     * Last amount typed into whichever amount field changed most recently, kept as a float so it
     * can be copied into the other field when the mode is switched; 0 means nothing to copy.
     */
    private float lastMoney = 0;
    /**
     * Copied into et_count on a mode switch or after a member pick, but only when it is above
     * zero.
     */
    private int lastCount = 0;

    /**
     * 2 shows ll_shou_qi, where et_shouqi holds the whole total; 1 shows ll_putong, where
     * et_putong is an amount per packet that is multiplied by et_count. The request sends this
     * value only when no single member has been picked.
     */
    private int type = 2;//1-普通红包(单个金额×个数) 2-拼手气红包(总金额)
    /**
     * mToId is the group id taken from the TO_ID extra. mToUid, mToName, mToDisplayName and
     * mToHead are filled from the member picker, and an empty mToUid means the packet is for the
     * whole group.
     */
    private String mToUid, mToId, mToHead, mToName, mToDisplayName/*群昵称*/;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must run before initView, which looks up every widget by id. getData is
        // asynchronous, so the balance used by the submit checks is only refreshed once its
        // response arrives.
        super.onCreate(savedInstanceState);
        mToId = getIntent().getStringExtra("TO_ID");
        setContentView(R.layout.activity_red_package_send_group_peak);
        setHeadVisibility(View.GONE);
        initView();
        getData();
    }

    private void initView() {
        ActionBarView actionBar = findViewById(R.id.actionBar);
        img_back = actionBar.getIvBack();

        btn_submit = findViewById(R.id.btn_submit);
        scrollView = findViewById(R.id.scrollView);
        ll_shou_qi = findViewById(R.id.ll_shou_qi);
        ll_putong = findViewById(R.id.ll_putong);
        ll_select = findViewById(R.id.ll_select);
        ll_type = findViewById(R.id.ll_type);

        tv_shouqi = findViewById(R.id.tv_shouqi);
        tv_putong = findViewById(R.id.tv_putong);
        tv_amount = findViewById(R.id.tv_amount);
        tv_select = findViewById(R.id.tv_select);
        tv_show_select = findViewById(R.id.tv_show_select);
        tv_sum_amount = findViewById(R.id.tv_sum_amount);


        et_shouqi = findViewById(R.id.et_shouqi);
        et_putong = findViewById(R.id.et_putong);
        et_count = findViewById(R.id.et_count);
        et_message = findViewById(R.id.et_message);

        // Each amount field gets its own filter instance in its own array, so the two fields share
        // no filter object.
        InputFilter[] filters = {new RedPackageSettingCashierInputFilter()};
        InputFilter[] filters1 = {new RedPackageSettingCashierInputFilter()};
        et_shouqi.setFilters(filters);
        et_putong.setFilters(filters1);


        btn_submit.setOnClickListener(this);
        img_back.setOnClickListener(this);
        tv_shouqi.setOnClickListener(this);
        tv_putong.setOnClickListener(this);
        et_shouqi.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @SuppressLint("SetTextI18n")
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Total-mode watcher: it stores the typed value in lastMoney and mirrors it into
                // tv_amount with two decimals, so "5.5" shows as "5.50". An empty field resets
                // both to zero.
                if (et_shouqi.getText().toString().length() > 0) {
                    lastMoney = Float.parseFloat(et_shouqi.getText().toString());
                    float moneyF = Float.parseFloat(et_shouqi.getText().toString());
                    tv_amount.setText(String.format("%.2f", moneyF));
                } else {
                    lastMoney = 0;
                    tv_amount.setText("0.00");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        et_putong.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Per-packet watcher: lastMoney always tracks this field. tv_amount is
                // recalculated only when both this field and the count are non-empty, so 1.5 with
                // count 4 shows "6.00"; otherwise the previous total stays displayed.
                String putongStr = et_putong.getText().toString().trim();
                String countStr = et_count.getText().toString().trim();
                if (et_putong.getText().toString().length() > 0) {
                    lastMoney = Float.parseFloat(et_putong.getText().toString());
                } else {
                    lastMoney = 0;
                }
                if (!putongStr.equals("") && !countStr.equals("")) {
                    float p = Float.parseFloat(putongStr);
                    int c = Integer.parseInt(countStr);
                    float totalD = c * p;

                    tv_amount.setText(String.format("%.2f", totalD));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        et_count.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The leading-zero strip runs in afterTextChanged because it edits the Editable,
                // and that edit fires this watcher again, so "007" becomes "07" and then "7". A
                // lone "0" is left alone here and rejected on submit instead.
                String text = s.toString();
                if (s.toString().length() > 1 && text.startsWith("0")) {
                    s.replace(0, 1, "");
                }
                // Only the per-packet mode depends on the count for its total. In total mode
                // tv_amount comes from et_shouqi alone.
                if (type == 1) {
                    String putongStr = et_putong.getText().toString().trim();
                    String countStr = et_count.getText().toString().trim();
                    if (!putongStr.equals("") && !countStr.equals("")) {
                        float p = Float.parseFloat(putongStr);
                        int c = Integer.parseInt(countStr);
                        float totalD = c * p;

                        tv_amount.setText(String.format("%.2f", totalD));
                    }
                }
            }
        });

        //解决EditText获取焦点时不滚动界面的问题
        et_message.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Posting the scroll defers it to a later pass of the main message loop, after
                    // the focus change has been handled, instead of scrolling inside the focus
                    // callback itself.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    });
                }
            }
        });

        ll_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 200 is the one onActivityResult matches to read the chosen member
                // back.
                Intent intent = new Intent(RedPackageSettingGroupActivity.this, SelectMemberListActivity.class);
                intent.putExtra("GroupId", mToId);
                intent.putExtra("isRedPackageGroup", true);
                startActivityForResult(intent, 200);
            }
        });

        // Focus starts on the total-amount field because the screen opens in type 2, where
        // ll_shou_qi is the visible amount section.
        et_shouqi.setFocusable(true);
        et_shouqi.setFocusableInTouchMode(true);
        et_shouqi.requestFocus();

        tv_amount.setText("0.00");
    }

    @SuppressLint("SetTextI18n")
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The keyboard is hidden before finishing so it does not stay open over the previous
            // screen.
            case R.id.iv_back:
                hintKbTwo();
                this.finish();
                break;

            // tv_shouqi switches to per-packet mode (type 1). The last typed amount is copied into
            // et_putong, so a total of 10 becomes 10.0 per packet. That setText fires the
            // per-packet watcher, which redraws tv_amount if a count is present.
            case R.id.tv_shouqi:
                type = 1;
                ll_shou_qi.setVisibility(View.GONE);
                ll_putong.setVisibility(View.VISIBLE);

                if (lastMoney > 0) {
                    et_putong.setText("" + lastMoney);
                }
                if (lastCount > 0) {
                    et_count.setText("" + lastCount);
                }
                break;

            // tv_putong switches back to total mode (type 2) and copies the last amount into
            // et_shouqi, whose watcher then rewrites tv_amount.
            case R.id.tv_putong:
                type = 2;
                ll_shou_qi.setVisibility(View.VISIBLE);
                ll_putong.setVisibility(View.GONE);
                if (lastMoney > 0) {
                    et_shouqi.setText("" + lastMoney);
                }
                if (lastCount > 0) {
                    et_count.setText("" + lastCount);
                }
                break;

            case R.id.btn_submit:
                // Submit checks run in this order: count present, count not "0", count at most
                // 100, message length, amount format, amount cap, pay password set, identity card
                // and bank card, and finally balance. Each failure shows a toast or dialog and
                // returns before any authorization dialog opens.
                String count = et_count.getText().toString().trim();
                String message = et_message.getText().toString().trim();

                if (count.equals("")) {
                    Toast.makeText(this, "请输入红包个数", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (count.equals("0")) {
                    Toast.makeText(this, "红包个数无效，请重新输入", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    if (Integer.parseInt(count) > 100) {
                        Toast.makeText(this, "红包上限最多100个", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                if (!TextUtils.isEmpty(message)) {
                    // String.length counts UTF-16 chars, so 20 Chinese characters pass and 21 are
                    // rejected.
                    if (message.length() > 20) {
                        NToast.shortToast(mContext, "红包名称请不要超过10个字");
                        return;
                    }
                }
                String moneyStr;
                if (type == 2) {
                    moneyStr = et_shouqi.getText().toString().trim();
                } else {
                    // In per-packet mode the amount checked here is the total, computed with
                    // BigDecimal so "0.1" × "3" gives exactly "0.3". toPlainString keeps the
                    // result free of exponent notation before it is validated and parsed.
                    moneyStr = new BigDecimal(et_putong.getText().toString().trim()).multiply(new BigDecimal(et_count.getText().toString().trim())).toPlainString();
                }

                if (RegExpValidatorUtils.isMoneyConformRules(moneyStr)) {
                    float moneyF = Float.parseFloat(moneyStr);
                    // The 999999 cap is applied to moneyStr, which is the whole total in both
                    // modes.
                    if (moneyF > 999999) {
                        ToastUtil.showToast(this, "单个红包金额过大");
                        return;
                    }
                    // All three values come from the shared preferences sp, defaulting to the
                    // empty string when a key is absent.
                    String payPwd = sp.getString("payPwd", "");
                    String idCard = sp.getString("idCard", "");
                    String bankNo = sp.getString("bankNo", "");
                    //是否设置支付密码
                    if (payPwd.equals("")) {
                        android.app.AlertDialog.Builder normalDialog =
                                new android.app.AlertDialog.Builder(mContext);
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
                        // 显示
                        normalDialog.show();
                        return;
                    }
                    // Without an identity card or a bank card on record, sending is blocked only
                    // when the amount is more than the cached balance. In that case the dialog
                    // leads to adding a card; an amount within the balance continues to the
                    // balance check and payment.
                    if (TextUtils.isEmpty(idCard) || TextUtils.isEmpty(bankNo)) {
                        if (SealConst.money < moneyF) {
                            android.app.AlertDialog.Builder normalDialog =
                                    new android.app.AlertDialog.Builder(mContext);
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
                            // 显示
                            normalDialog.show();
                            return;
                        }
                    }
                    // Compared against the balance getData cached in SealConst.money. If the
                    // amount is more than that balance, the user is offered the recharge screen
                    // instead of paying.
                    if (SealConst.money < moneyF) {
                        android.app.AlertDialog.Builder normalDialog =
                                new android.app.AlertDialog.Builder(mContext);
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
                        // 显示
                        normalDialog.show();
                        return;
                    }
                    // A stored zhiPwd value selects the fingerprint dialog, which still offers the
                    // password dialog as a fallback; with no stored value, only the six-digit
                    // password dialog is shown.
                    String zhiPwd = sp.getString("zhiPwd", "");
                    if (TextUtils.isEmpty(zhiPwd)) {
                        showInputPayPwdDialog(moneyStr);
                    } else {
                        showInputZhiPwdDialog(moneyStr);
                    }
                } else {
                    Toast.makeText(this, "金额无效，请重新输入", Toast.LENGTH_SHORT).show();
                    return;
                }
                break;
        }
    }


    @SuppressLint("SetTextI18n")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 200, from the member picker, is handled; any other code is ignored. A
        // null Intent means the picker returned nothing, so the current setup is kept.
        switch (requestCode) {
            case 200:
                if (data == null) {
                    return;
                }
                String memberId = data.getExtras().getString("memberId");
                // Any pick resets the screen to total mode, clears both per-packet inputs and
                // restores the last amount, so stale per-packet values are not carried into the
                // new recipient choice.
                type = 2;
                ll_shou_qi.setVisibility(View.VISIBLE);
                ll_putong.setVisibility(View.GONE);
                et_putong.setText("");
                et_count.setText("");
                if (lastMoney > 0) {
                    et_shouqi.setText("" + lastMoney);
                    tv_amount.setText("" + lastMoney);
                }
                if (lastCount > 0) {
                    et_count.setText("" + lastCount);
                }
                // An empty memberId means the whole group. The recipient fields are cleared, the
                // type toggle is shown again and the total-mode icon is restored.
                if (TextUtils.isEmpty(memberId)) {
                    mToUid = "";
                    mToName = "";
                    mToHead = "";
                    tv_select.setText("群内所有人");
                    et_message.setText("");
                    tv_show_select.setVisibility(View.GONE);
                    ll_shou_qi.setVisibility(View.VISIBLE);
                    ll_type.setVisibility(View.VISIBLE);
                    Drawable drawableLeft = getResources().getDrawable(R.drawable.ic_pin);
                    tv_sum_amount.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, null, null, null);
                } else {
                    // memberId packs four fields joined by "~": uid, name, display name and head.
                    // Splitting with limit -1 keeps empty fields, so "u1~Ann~~h.png" gives
                    // ["u1","Ann","","h.png"] and index 3 is still the head.
                    mToUid = memberId.split("~", -1)[0];
                    mToName = memberId.split("~", -1)[1];
                    mToDisplayName = memberId.split("~", -1)[2];
                    mToHead = memberId.split("~", -1)[3];
                    if (TextUtils.isEmpty(mToDisplayName))
                        tv_select.setText(mToName);
                    else
                        tv_select.setText(mToDisplayName);
                    // The message is preset as "专属:[name]". Names of 6 or more chars are cut to
                    // their first 5 plus "...", so "Alexander" becomes "专属:[Alexa...]".
                    if ((mToName.length()) < 6) {
                        et_message.setText("专属:[" + mToName + "]");
                    } else {
                        et_message.setText("专属:[" + mToName.substring(0, 5) + "...]");
                    }
                    // A single-recipient packet is forced to count 1 and its type toggle is
                    // hidden; doSendRedPackage then sends type 1 because mToUid is non-empty.
                    et_count.setText("1");
                    tv_show_select.setVisibility(View.VISIBLE);
                    ll_type.setVisibility(View.GONE);
                    Drawable drawableLeft = getResources().getDrawable(R.drawable.ic_zhuan);
                    tv_sum_amount.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, null, null, null);
                }
                break;
        }
    }

    /**
     * Created on the main thread by showInputPayPwdDialog and messaged from MyThread. MyThread is
     * started just before the assignment, and its 200 ms sleep lets the handler be in place before
     * it sends.
     */
    Handler handler;

    /**
     * The visible GridPasswordView only shows what is typed into the EditText et_password.
     * Reaching six chars dismisses the dialog and sends with that password and empty device info.
     * The amount line parses the string back to a float, so "6.00" shows as "6.0".
     */
    @SuppressLint({"HandlerLeak", "SetTextI18n"})
    private void showInputPayPwdDialog(String amount) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setIcon(null).setTitle(null);
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_input_pay_pwd, null);
        builder.setView(view);
        final AlertDialog dialog = builder.show();
        ImageView img_close = view.findViewById(R.id.img_close);
        TextView tv_amount = view.findViewById(R.id.tv_amount);
        tv_amount.setText("" + Float.parseFloat(amount));
        final EditText et_password = view.findViewById(R.id.et_password);
        final GridPasswordView gridView = view.findViewById(R.id.gridView);
        et_password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                gridView.setPassword(s.toString());
                if (s.length() == 6) {
                    dialog.dismiss();
                    doSendRedPackage(s.toString(), "");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // The thread waits 200 ms off the main thread so the keyboard is requested after the
        // dialog window has appeared.
        new MyThread().start();
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                et_password.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(et_password, InputMethodManager.SHOW_IMPLICIT);
            }
        };
        img_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden through the close icon's window token before the dialog
                // is dismissed.
                InputMethodManager inputMethodManager = (InputMethodManager) mContext
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(img_close.getWindowToken(), 0);
                dialog.dismiss();
            }
        });
    }

    @SuppressLint("SetTextI18n")
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void showInputZhiPwdDialog(final String amount) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(null).setTitle(null);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_input_zhi_pwd, null);
        builder.setView(view);
        final AlertDialog dialog = builder.show();
        LinearLayout ll_pay_pwd = view.findViewById(R.id.ll_pay_pwd);
        ImageView img_close = view.findViewById(R.id.img_close);
        TextView tv_amount = view.findViewById(R.id.tv_amount);
        // Shows the amount as a parsed float, so "12.50" appears as "12.5".
        tv_amount.setText("" + Float.parseFloat(amount));
        zhiwen();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                cancelListening();
            }
        });
        ll_pay_pwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The dialog is dismissed first, which cancels the fingerprint scan, and then the
                // six-digit password dialog opens for the same amount.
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
     * 获取零钱
     */
    private void getData() {
        // Posts msg_type user_ling_qian with the login token. The response's money string is
        // rounded half-up to two decimals and stored as a float in SealConst.money, so "12.345"
        // becomes 12.35.
        String loginToken = sp.getString("loginToken", "");
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("msg_type", "user_ling_qian");
            jsonParams.put("token", loginToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonRequest<LingQianResultTO> request = new JsonRequest<>(Request.Method.POST, Api.BASE_URI,
                new Response.Listener<LingQianResultTO>() {
                    @SuppressLint("DefaultLocale")
                    @Override
                    public void onResponse(LingQianResultTO result) {
                        String money = result.getMoney();
                        SealConst.money = new BigDecimal(money).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();//keep two decimal
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // A request error only shows the error's message as a toast and leaves
                // SealConst.money unchanged.
                Toast.makeText(RedPackageSettingGroupActivity.this, volleyError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, new TokenListener() {//token过期
            @Override
            public void token() {
                // When the server reports an expired token, the user is told and sent to the login
                // screen.
                MyToastUtil.show(mContext, "登录已过期，请重新登录");
                LoginActivity.actionActivity(mContext);
            }
        }, jsonParams, LingQianResultTO.class);
        RequestManager.startRequest(getApplicationContext(), request);
    }

    /**
     * 发送红包
     */
    private void doSendRedPackage(final String payPwd, String zhiPwd) {
        // The loading dialog is dismissed in both the response listener and the error listener.
        LoadDialog.show(mContext);
        String loginToken = sp.getString("loginToken", "");
        final String userId = sp.getString("loginid", "");
        final String userName = sp.getString("loginName", "");
        final String userHead = sp.getString("loginHead", "");
        // money is the displayed total from tv_amount; it is used for the local balance deduction
        // and the chat message. moneyStr is the raw amount field sent to the server: the total in
        // type 2 but the per-packet amount in type 1, with count sent alongside.
        final String money = tv_amount.getText().toString().trim();
        final String message = et_message.getText().toString().trim();
        final String moneyStr;
        if (type == 2) {
            moneyStr = et_shouqi.getText().toString().trim();
        } else {
            moneyStr = et_putong.getText().toString().trim();
        }
        final String countStr = et_count.getText().toString().trim();
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("msg_type", "redpackage_fa");
            jsonParams.put("token", loginToken);
            // Exactly one credential is filled. The password path passes an empty zhiPwd, and the
            // fingerprint path passes an empty payPwd with device info sent under "deviceInfo".
            jsonParams.put("payPwd", payPwd);
            jsonParams.put("deviceInfo", zhiPwd);
            // A chosen member forces type 1 in the request; otherwise the current mode is sent.
            // toType is fixed at 1 for a group, and an empty message falls back to "恭喜发财，大吉大利！".
            jsonParams.put("type", TextUtils.isEmpty(mToUid) ? type : 1);
            jsonParams.put("money", moneyStr);
            jsonParams.put("count", countStr);
            jsonParams.put("toType", 1);
            jsonParams.put("toId", mToId);
            jsonParams.put("toUid", mToUid);
            jsonParams.put("message", message.equals("") ? "恭喜发财，大吉大利！" : message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonRequest<RedPackageSendResultTO> request = new JsonRequest<>(Request.Method.POST, Api.BASE_URI,
                new Response.Listener<RedPackageSendResultTO>() {
                    @Override
                    public void onResponse(RedPackageSendResultTO result) {
                        LoadDialog.dismiss(mContext);
                        // An errorCode of 1 is handled as a failure and its server message is
                        // shown. An errorType above 0 also opens ValidatePayPwdActivity.
                        if (result.getErrorCode() == 1) {
                            if (result.getErrorType() > 0) {
                                NLog.d("DANTA", "actionActivity");
                                ValidatePayPwdActivity.actionActivity(mContext);
                            }
                            NToast.longToast(mContext, result.getErrorMsg());
                        } else {
                            NLog.d("DANTA", "一对多红包发送成功");
                            // The cached balance is reduced locally by the displayed total without
                            // refetching, so 20.00 minus 6.00 leaves 14.00.
                            SealConst.money -= Float.parseFloat(money);
                            String redPackageId = result.getRedPackageId();

                            // This payload feeds the chat message. Unlike the request, its "type"
                            // is the local mode without the member override, and "toType" is the
                            // string "1" rather than a number.
                            JSONObject json = new JSONObject();
                            try {
                                json.put("money", money);
                                json.put("message", message.equals("") ? "恭喜发财，大吉大利！" : message);
                                json.put("redPackageId", redPackageId);
                                json.put("count", countStr);
                                json.put("toId", mToId);
                                json.put("fromId", userId);
                                json.put("fromName", userName);
                                json.put("fromHead", userHead);
                                json.put("type", type);
                                json.put("toType", "1");
                                json.put("toUid", mToUid);
                                json.put("toName", mToName);
                                json.put("toHead", mToHead);
                                json.put("resMsg", result.getResMsg());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // The JSON is turned into bytes with the platform default charset and
                            // handed back under the "data" extra with RESULT_OK before the screen
                            // finishes.
                            RedPackageMessage packageMsg = new RedPackageMessage(json.toString().getBytes());
                            Intent intent = new Intent();
                            intent.putExtra("data", packageMsg);
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LoadDialog.dismiss(mContext);
                Toast.makeText(mContext, volleyError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, new TokenListener() {//token过期
            @Override
            public void token() {
                MyToastUtil.show(mContext, "登录已过期，请重新登录");
                LoginActivity.actionActivity(mContext);
            }
        }, jsonParams, RedPackageSendResultTO.class);
        RequestManager.startRequest(getApplicationContext(), request);
    }

    /**
     * Sleeps 200 ms on a background thread, then messages handler so the focus change and keyboard
     * call run on the main thread.
     */
    class MyThread extends Thread {
        @Override
        public void run() {
            try {
                Thread.sleep(200);
                //利用handler延迟弹出EditText 软件盘
                handler.sendEmptyMessage(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // 指纹识别相关
    private FingerprintManager manager;
    private CancellationSignal mCancellationSignal;
    private FingerprintManager.AuthenticationCallback mAuthenticationCallback;
    private KeyguardManager mKeyManager;
    /**
     * Set to this activity in zhiwen, so every fingerprint event is forwarded to the
     * FingerListener methods below.
     */
    private FingerListener gListener;

    /**
     * Works only on API 23 and above; on older devices nothing starts and the dialog's password
     * fallback remains. A new CancellationSignal is made on each call because a cancelled signal
     * cannot be reused.
     */
    private void zhiwen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            manager = (FingerprintManager) mContext
                    .getSystemService(Context.FINGERPRINT_SERVICE);
            mKeyManager = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
            mCancellationSignal = new CancellationSignal();
            initAuthenticationCallback();
            gListener = this;
            startListening(gListener);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void initAuthenticationCallback() {
        // Each event is forwarded to gListener and logged. Only success sends the packet: it
        // passes an empty pay password and a device info string built as Android ID, "_", model,
        // "_false".
        mAuthenticationCallback = new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                gListener.onAuthenticationError(errorCode, errString);
                NLog.d("DANTA", "onAuthenticationError");
            }

            @Override
            public void onAuthenticationHelp(int help, CharSequence helpString) {
                gListener.onAuthenticationHelp(help, helpString);
                NLog.d("DANTA", "onAuthenticationHelp");
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                gListener.onSuccess(result);
                NLog.d("DANTA", "onAuthenticationSucceeded");
                String deviceInfo = SystemUtil.getAndroidID(mContext) + "_" +
                        SystemUtil.getSystemModel() + "_" + "false";
                doSendRedPackage("", deviceInfo);
            }

            @Override
            public void onAuthenticationFailed() {
                // A finger that was read but not matched is reported as "识别失败" with isNormal true.
                gListener.onFail(true, "识别失败");
                NLog.d("DANTA", "onAuthenticationFailed");
            }
        };
    }

    //指纹识别：开始识别
    @Override
    public void onStartListening() {

    }

    //停止识别
    @Override
    public void onStopListening() {

    }

    //识别成功
    @Override
    public void onSuccess(FingerprintManager.AuthenticationResult result) {

    }

    //识别失败
    @Override
    public void onFail(boolean isNormal, String info) {

    }

    //识别错误
    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {

    }

    //识别帮助
    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {

    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public void startListening(FingerListener listener) {
        // Permission is checked first. isFinger then returns null when the device is ready, and
        // only then does authenticate run, with no crypto object and flags 0; otherwise its reason
        // string goes to onFail.
        gListener = listener;
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            listener.onFail(false, "未开启权限");
            return;
        }
        if (isFinger() == null) {
            listener.onStartListening();
            manager.authenticate(null, mCancellationSignal, 0, mAuthenticationCallback, null);
        } else {
            listener.onFail(false, isFinger());
        }
    }

    public void cancelListening() {
        // The null check covers screens where zhiwen never ran, such as below API 23 or when only
        // the password dialog was used. gListener is set in the same step as the signal, so it is
        // present whenever the signal is.
        if (mCancellationSignal != null) {
            mCancellationSignal.cancel();
            gListener.onStopListening();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling here stops a scan still running if the activity is destroyed while the
        // fingerprint dialog is open.
        cancelListening();
        super.onDestroy();
    }

    /**
     * Runs the checks in order: permission, sensor present, secure lock screen, enrolled
     * fingerprints. It returns the first failing reason as a message, or null when all pass; a
     * null manager means zhiwen has not run and counts as having no sensor.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public String isFinger() {
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.USE_FINGERPRINT)
                != PackageManager.PERMISSION_GRANTED) {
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
     * 保留小数,四舍五入
     */
    public String format2(double value) {
        // Always gives exactly two decimals with half-up rounding, so 3.14159 gives "3.14" and 2.5
        // gives "2.50".
        DecimalFormat df = new DecimalFormat("0.00");
        df.setRoundingMode(RoundingMode.HALF_UP);
        return df.format(value);
    }
}
