/*
 * Runs a two-step bank-card recharge. On open it loads the user's cards into a selectable list.
 * The SMS button then validates the typed amount and posts pay_start, and the submit button posts
 * pay_start_confirm with the entered code. The steps share state through fields: bankCard and
 * bankInfo come from the loaded list or a card tap, amount is saved by the SMS step, and orderNo
 * and resToken come back from pay_start for the confirm request to send. After each complete
 * pay_start reply, a countdown task locks the SMS button for up to sixty seconds. A confirm reply
 * hands card, amount and server message to the detail screen and closes this one.
 */
package com.bradanix.im.lezhuan.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.network.Api;
import com.bradanix.im.lezhuan.network.RequestManager;
import com.bradanix.im.lezhuan.network.TokenListener;
import com.bradanix.im.lezhuan.network.request.JsonRequest;
import com.bradanix.im.lezhuan.network.to.BankCardListDataTO;
import com.bradanix.im.lezhuan.network.to.BankCardListResultTO;
import com.bradanix.im.lezhuan.network.to.BaseTO;
import com.bradanix.im.lezhuan.network.to.RechargeResultTO;
import com.bradanix.im.lezhuan.redpackage.RedPackageSettingCashierInputFilter;
import com.bradanix.im.lezhuan.server.utils.CommonUtils;
import com.bradanix.im.lezhuan.server.utils.NLog;
import com.bradanix.im.lezhuan.server.utils.NToast;
import com.bradanix.im.lezhuan.server.widget.LoadDialog;
import com.bradanix.im.lezhuan.ui.adapter.BankCashListAdapter;
import com.bradanix.im.lezhuan.utils.MyToastUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RechargeActivity extends BaseActivity implements BankCashListAdapter.OnItemButtonClick, View.OnClickListener {

    private ListView listView;
    private BankCashListAdapter adapter;
    private RelativeLayout rl_wxpay, rl_alipay;
    private CheckBox cb_wxpay, cb_alipay;

    private EditText et_amount, et_sms_code;
    /**
     * Card number of the selected card. It stays empty until getData preselects the first card or
     * onButtonClick picks another, and the SMS step refuses to run while it is empty.
     */
    private String bankCard;
    /**
     * Display text of the selected card, later joined with the card's last five characters for the
     * detail screen.
     */
    private String bankInfo;
    /**
     * Trimmed amount captured when the SMS step passes validation. It is what the detail screen
     * receives, even if the field is edited afterwards.
     */
    private String amount;
    /**
     * Remaining seconds of the resend countdown. MyAsyncTack sets it to 60 and decrements it on
     * its background thread.
     */
    private int progressBarCount;
    private AsyncTask<Void, Integer, Void> smsCountDown;
    private Button btn_submit;
    private Button btn_sms_code;
    /**
     * Order number returned by pay_start. Together with resToken it is sent back by
     * doRechargeConfirm, so both belong to the most recent SMS request that got a reply.
     */
    private String orderNo;
    private String resToken;

    //从哪里启动此类
    public static void actionActivity(Context mContext) {
        Intent intent = new Intent();
        intent.setClass(mContext, RechargeActivity.class);
        mContext.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge);
        setTitle("充值");
        initView();
        if (!CommonUtils.isNetworkConnected(mContext)) {
            NToast.shortToast(mContext, R.string.check_network);
        } else {
            // The card list loads only when a network is present. Without one the list stays empty
            // and no card is selected, so the SMS step stops at the card check.
            getData();
        }
    }

    private void initView() {
        listView = findViewById(R.id.listview);  //银行卡列表
        rl_alipay = findViewById(R.id.rl_alipay);  //alipay
        rl_wxpay = findViewById(R.id.rl_wxpay);  //wxpay
        cb_wxpay = findViewById(R.id.cb_wxpay);
        cb_alipay = findViewById(R.id.cb_alipay);
        et_amount = findViewById(R.id.et_amount);
        et_sms_code = findViewById(R.id.et_sms_code);
        btn_submit = findViewById(R.id.btn_submit);
        btn_sms_code = findViewById(R.id.btn_sms_code);
        // isConformRules below still checks leading zeros and points itself, whatever this filter
        // lets through.
        InputFilter[] filter = new InputFilter[1];
        filter[0] = new RedPackageSettingCashierInputFilter();
        et_amount.setFilters(filter);

        rl_alipay.setOnClickListener(this);
        rl_wxpay.setOnClickListener(this);
        // The checkboxes are not clickable, so the two rows are the only way to switch them, and
        // each row click checks one box and clears the other. wxpay starts checked.
        cb_alipay.setClickable(false);
        cb_wxpay.setClickable(false);
        cb_wxpay.setChecked(false);
        cb_wxpay.setChecked(true);
        btn_submit.setOnClickListener(this);
        btn_sms_code.setOnClickListener(this);
        adapter = new BankCashListAdapter(mContext);
        listView.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.iv_back:
                finish();
                break;
            case R.id.rl_wxpay:
                cb_wxpay.setChecked(true);
                cb_alipay.setChecked(false);
                break;

            case R.id.rl_alipay:
                cb_wxpay.setChecked(false);
                cb_alipay.setChecked(true);
                break;

            case R.id.btn_sms_code:
                if (isConformRules()) {
                    if (TextUtils.isEmpty(bankCard)) {
                        Toast.makeText(this, "请选择一张银行卡", Toast.LENGTH_SHORT).show();
                    } else {
                        amount = et_amount.getText().toString().trim();
                        // isConformRules lets "0.0" and "0.00" through, because a single 0
                        // directly followed by the point passes there, so those zero amounts are
                        // caught here.
                        if (amount.equals("0") || amount.equals("0.") ||
                                amount.equals("0.0") || amount.equals("0.00")) {
                            Toast.makeText(this, "金额无效，请重新输入", Toast.LENGTH_SHORT).show();
                        } else {
                            doRecharge(amount);
                        }

                    }
                } else {
                    Toast.makeText(this, "金额无效，请重新输入", Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.btn_submit:
                // The confirm step only checks that a code was typed; it sends whatever orderNo
                // and resToken the last pay_start reply left.
                String smsCode = et_sms_code.getText().toString().trim();
                if (TextUtils.isEmpty(smsCode)) {
                    Toast.makeText(this, "请输入正确的验证码", Toast.LENGTH_SHORT).show();
                } else {
                    doRechargeConfirm(smsCode);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onButtonClick(int position, View v, String bankCard) {
        // Storing the tapped position in checkIndex and refreshing the list moves the check mark.
        // The card number and bank info saved here are the ones later sent and shown.
        adapter.checkIndex = position;
        adapter.notifyDataSetChanged();
        this.bankCard = bankCard;
        bankInfo = ((BankCardListDataTO) adapter.getItem(position)).getBankInfo();
        return false;
    }

    /**
     * Checks the raw, untrimmed amount text. It fails on a leading point and on a leading zero,
     * except a single zero directly followed by a point with more after it. Traces: "5" and "10.5"
     * pass; "05", "0", ".5" and "0." fail; "0.5" passes. "00.5" fails because the point is at
     * index 2, two past the first zero at index 0.
     */
    public boolean isConformRules() {
        String result = et_amount.getText().toString();
        if (TextUtils.isEmpty(result)) {
            return false;
        } else {
            if (result.contains(".")) {
                if (result.startsWith(".")) {
                    return false;
                } else if (result.startsWith("0")) {
                    // 以0开头时小数点必须紧跟在0后面
                    int indexZero = result.indexOf("0");
                    int indexPoint = result.indexOf(".");
                    if ((indexPoint - indexZero) != 1) {
                        return false;
                    } else if (TextUtils.equals("0.", result)) {
                        // 不能全部就是0和.
                        return false;
                    }
                }
            } else if (!result.contains(".")) {
                if (result.startsWith("0")) {
                    return false;
                }

            }
        }

        return true;
    }

    private void getData() {
        LoadDialog.show(mContext);
        // The login token falls back to an empty string when none is stored.
        String loginToken = sp.getString("loginToken", "");
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("msg_type", "user_list_bank_card");
            jsonParams.put("token", loginToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //发送请求监听
        JsonRequest<BankCardListResultTO> request = new JsonRequest<>(Request.Method.POST, Api.BASE_URI,
                new Response.Listener<BankCardListResultTO>() {
                    @Override
                    public void onResponse(BankCardListResultTO response) {
                        LoadDialog.dismiss(mContext);
                        ArrayList<BankCardListDataTO> list = response.getData();

                        // With no cards the user is sent to add one and this screen closes, so the
                        // recharge steps never run without a card.
                        if (list.size() == 0) { //无银行卡信息
                            BankCardAddActivity.actionActivity(mContext);
                            finish();
                            NToast.shortToast(mContext, "您还未添加银行卡");
                        } else {
                            // The first card is the default selection, so the SMS step works
                            // without a tap.
                            bankInfo = list.get(0).getBankInfo();
                            bankCard = list.get(0).getBankCard();
                            // checkIndex 0 matches the preselected fields above, so the
                            // highlighted row agrees with bankCard. removeAll before addData keeps
                            // a reload from duplicating cards.
                            adapter.checkIndex = 0;
                            adapter.removeAll();
                            adapter.addData(list);
                            adapter.notifyDataSetChanged();
                            //回调选中的卡号
                            adapter.setOnItemButtonClick(RechargeActivity.this);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LoadDialog.dismiss(mContext);
                Toast.makeText(mContext, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, new TokenListener() {
            @Override
            public void token() {
                // Shows a login-expired toast and opens LoginActivity; this screen is not finished
                // here.
                MyToastUtil.show(mContext, "登录已过期，请重新登录");
                LoginActivity.actionActivity(mContext);
            }
        }, jsonParams, BankCardListResultTO.class
        );
        RequestManager.startRequest(getApplicationContext(), request);
    }

    //充值操作
    private void doRecharge(String amount) {
        LoadDialog.show(mContext);
        SharedPreferences sharedPreferences = getSharedPreferences("config", MODE_PRIVATE);
        String loginToken = sharedPreferences.getString("loginToken", "");
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("msg_type", "pay_start");
            jsonParams.put("token", loginToken);
            // The price goes as the validated text, e.g. "12.5", without conversion to a number.
            jsonParams.put("price", amount);
            jsonParams.put("bankCard", bankCard);
            jsonParams.put("payType", 3);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        NLog.d("DANTA", jsonParams.toString());
        //发送请求监听
        JsonRequest<RechargeResultTO> request = new JsonRequest<>(Request.Method.POST, Api.BASE_URI,
                new Response.Listener<RechargeResultTO>() {
                    @Override
                    public void onResponse(RechargeResultTO response) {
                        LoadDialog.dismiss(mContext);
                        orderNo = response.getMerchanOrderNo();
                        resToken = response.getResToken();
                        // A reply missing either order field shows an error and starts no
                        // countdown, so the SMS button stays usable. The submit button is enabled
                        // and turned blue in both cases.
                        if (TextUtils.isEmpty(orderNo) || TextUtils.isEmpty(resToken)) {
                            Toast.makeText(RechargeActivity.this, "充值异常，请稍后再试", Toast.LENGTH_SHORT).show();
                        } else {
                            // Keeping the task reference lets onDestroy cancel it.
                            smsCountDown = new MyAsyncTack().execute();
                        }
                        btn_submit.setBackgroundResource(R.drawable.rs_select_btn_blue);
                        btn_submit.setEnabled(true);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LoadDialog.dismiss(mContext);
                Toast.makeText(RechargeActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, new TokenListener() {
            @Override
            public void token() {
                MyToastUtil.show(mContext, "登录已过期，请重新登录");
                LoginActivity.actionActivity(mContext);
            }
        }, jsonParams, RechargeResultTO.class
        );
        RequestManager.startRequest(getApplicationContext(), request);
    }

    @Override
    protected void onDestroy() {
        // The resend countdown stops with the screen.
        if (smsCountDown != null) {
            // cancel(true) also interrupts the sleeping worker thread. AsyncTask then skips
            // onPostExecute, so no button update runs after the screen is gone.
            smsCountDown.cancel(true);
        }
        super.onDestroy();
    }

    class MyAsyncTack extends AsyncTask<Void, Integer, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Reset to 60 each time a countdown starts, because the field keeps whatever value an
            // earlier run left.
            progressBarCount = 60;
            btn_sms_code.setText(60 + "秒可重发");
            btn_sms_code.setEnabled(false);
            btn_sms_code.setBackgroundResource(R.drawable.rs_select_btn_gray);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs 60 ticks unless the screen cancels it. If a sleep is interrupted, that tick's
            // decrement is skipped, so the count can finish above 0.
            for (int i = 0; i < 60 && !isCancelled(); i++) {
                try {
                    Thread.sleep(1000);
                    progressBarCount--;
                    // publishProgress hands the value to onProgressUpdate on the UI thread, so the
                    // button text is only changed there.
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
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // After a full run the count is 0, so the text becomes "0" and is then replaced by
            // "发送验证码". If a tick was skipped, the bare remaining number, e.g. "1", stays on the
            // re-enabled button.
            btn_sms_code.setText("" + progressBarCount);
            if (btn_sms_code.getText().equals("0")) {
                btn_sms_code.setText("发送验证码");
            }
            btn_sms_code.setEnabled(true);
            btn_sms_code.setBackgroundResource(R.drawable.rs_select_btn_blue);
        }
    }

    private void doRechargeConfirm(String smsCode) {
        LoadDialog.show(mContext);
        SharedPreferences sharedPreferences = getSharedPreferences("config", MODE_PRIVATE);
        String loginToken = sharedPreferences.getString("loginToken", "");
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("msg_type", "pay_start_confirm");
            jsonParams.put("token", loginToken);
            jsonParams.put("verifyCode", smsCode);
            jsonParams.put("resToken", resToken);
            jsonParams.put("merchanOrderNo", orderNo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonRequest<BaseTO> request = new JsonRequest<>(Request.Method.POST, Api.BASE_URI,
                new Response.Listener<BaseTO>() {
                    @Override
                    public void onResponse(BaseTO response) {
                        LoadDialog.dismiss(mContext);                      //银行卡尾号，充值金额，充值结果信息
                        // Any reply that reaches this listener is treated as the end of the
                        // recharge. The server's errorMsg becomes the result message on the detail
                        // screen and the toast, and this screen closes.
                        Intent intent = new Intent(RechargeActivity.this, RechargeDetailActivity.class);
                        // Shows the selected card's bank info plus the last five characters of
                        // its number, e.g. "...6789012345" gives "尾号12345".
                        intent.putExtra("bankNo", bankInfo + " 尾号" + bankCard.substring(bankCard.length() - 5));
                        intent.putExtra("amount", amount);
                        intent.putExtra("message", response.getErrorMsg());
                        startActivity(intent);
                        Toast.makeText(RechargeActivity.this, response.getErrorMsg(), Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LoadDialog.dismiss(mContext);
                Toast.makeText(RechargeActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, new TokenListener() {
            @Override
            public void token() {
                MyToastUtil.show(mContext, "登录已过期，请重新登录");
                LoginActivity.actionActivity(mContext);
            }
        }, jsonParams, BaseTO.class
        );
        RequestManager.startRequest(getApplicationContext(), request);
    }

}
