/*
 * Adds a bank card in two steps. The first submit posts the holder's name, ID number, card number,
 * bank info and phone. The second submits the SMS code. The first response supplies resToken,
 * which is kept in a field and sent with the code; it also switches the form by showing the code
 * row and swapping the two submit buttons. A saved real name and ID number pre-fill and lock those
 * fields. The confirm step saves the values then on screen to preferences.
 */
package com.bradanix.im.lezhuan.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jrmf360.rylib.common.util.ToastUtil;
import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.network.Api;
import com.bradanix.im.lezhuan.network.RequestManager;
import com.bradanix.im.lezhuan.network.TokenListener;
import com.bradanix.im.lezhuan.network.request.JsonRequest;
import com.bradanix.im.lezhuan.network.to.BankAddResultTO;
import com.bradanix.im.lezhuan.network.to.BaseTO;
import com.bradanix.im.lezhuan.server.utils.CommonUtils;
import com.bradanix.im.lezhuan.server.utils.NToast;
import com.bradanix.im.lezhuan.server.widget.LoadDialog;
import com.bradanix.im.lezhuan.utils.MyToastUtil;
import com.bradanix.im.lezhuan.utils.RegExpValidatorUtils;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class BankCardAddActivity extends BaseActivity implements View.OnClickListener {
    private EditText et_name;
    private EditText et_idCard;
    private EditText et_bankNo;
    private EditText et_bankInfo;
    private EditText et_phone;
    private EditText et_smsCode;
    private LinearLayout ll_code;
    private LinearLayout ll_bank_list;
    private Button btn_submit;
    private Button btn_submit2;


    /**
     * realName and idCard hold the values saved after an earlier successful confirm; an empty
     * idCard turns on the ID format check later.
     */
    private String realName;
    private String idCard;
    /**
     * Set by the add-card response and needed by the confirm step; it stays null until that
     * response arrives.
     */
    private String resToken;


    public static void actionActivity(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, BankCardAddActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank_card_add);
        setTitle("添加银行卡");
        initView();
        // With no network, initData is skipped, so the saved name and ID are neither shown nor
        // locked, and the idCard field stays null.
        if (!CommonUtils.isNetworkConnected(mContext)) {
            NToast.shortToast(mContext, R.string.check_network);
            return;
        }
        initData();

    }

    private void initView() {
        ll_code = findViewById(R.id.ll_code);

        ll_bank_list = findViewById(R.id.ll_bank_list);
        et_name = findViewById(R.id.et_name);
        et_idCard = findViewById(R.id.et_idCard);
        et_bankNo = findViewById(R.id.et_bankNo);
        et_bankInfo = findViewById(R.id.et_bankInfo);
        et_phone = findViewById(R.id.et_phone);
        et_smsCode = findViewById(R.id.et_smsCode);

        btn_submit = findViewById(R.id.btn_submit);
        btn_submit2 = findViewById(R.id.btn_submit2);

        // Only the ID and card number fields get the no-space filter; name, bank info and phone
        // accept spaces.
        setEditTextInputSpace(et_idCard);
        setEditTextInputSpace(et_bankNo);

        ll_bank_list.setOnClickListener(this);
        btn_submit.setOnClickListener(this);
        btn_submit2.setOnClickListener(this);
    }

    private void initData() {
        realName = sp.getString("realName", "");
        idCard = sp.getString("idCard", "");
        if (!TextUtils.isEmpty(realName) && !TextUtils.isEmpty(idCard)) {
            et_name.setText(realName);
            et_idCard.setText(idCard);

            // setFocusable(false) keeps the user from editing the saved identity, so it is sent
            // unchanged.
            et_name.setFocusable(false);
            et_idCard.setFocusable(false);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_bank_list:
                // Opens the list of available banks; no result comes back from it to fill this
                // form.
                startActivity(new Intent(mContext, BankAvailableListActivity.class));
                break;
            case R.id.btn_submit:
                // The fields are trimmed and checked in order; the first failing check shows its
                // message and nothing is sent.
                String name = et_name.getText().toString().trim();
                String idCardNO = et_idCard.getText().toString().trim();
                String cardNO = et_bankNo.getText().toString().trim();
                String bankInfo = et_bankInfo.getText().toString().trim();
                String phone = et_phone.getText().toString().trim();
                if (name.equals("")) {
                    ToastUtil.showToast(this, "请输入姓名");
                } else if (idCardNO.equals("")) {
                    ToastUtil.showToast(this, "请输入身份证号码");
                } else if (TextUtils.isEmpty(idCard) && !RegExpValidatorUtils.IsIDcard(idCardNO)) {
                    ToastUtil.showToast(this, "身份证号不合法，请重新输入");
                    return;
                } else if (cardNO.equals("")) {
                    ToastUtil.showToast(this, "请输入银行卡号");
                } else if (phone.equals("")) {
                    ToastUtil.showToast(this, "请输入手机号码");
                } else if (!RegExpValidatorUtils.IsTelephone(phone)) {
                    ToastUtil.showToast(this, "手机号码不合法，请重新输入");
                    return;
                } else {
                    // Example: a name, an ID, a card number, empty bank info and a valid phone
                    // pass every check and reach the request; bank info is the only field allowed
                    // to be empty.
                    doAddBankCard(name, idCardNO, bankInfo, cardNO, phone);
                }

                break;
            case R.id.btn_submit2:
                String code = et_smsCode.getText().toString().trim();
                // An empty code stops here; otherwise the code goes out with whatever resToken the
                // first step stored.
                if (code.equals("")) {
                    ToastUtil.showToast(this, "请输入短信验证码");
                    break;
                }
                doSmsCode(code, resToken);

                break;

        }
    }


    /**
     * 设置输入框不能输入空格
     *
     * @param editText
     */
    public static void setEditTextInputSpace(EditText editText) {
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

                // A single typed space or newline is dropped by returning an empty string.
                if (source.toString().equals(" ") || source.toString().contentEquals("\n")) {
                    return "";
                }
                // Pasted text with spaces is inserted with the spaces removed, e.g. "6222 0000"
                // becomes "62220000"; returning null keeps the input as typed. Newlines inside
                // longer pastes are kept.
                return source.toString().contains(" ") ? source.toString().replace(" ", "") : null;
            }
        };
        // setFilters replaces any filters already on the field, including a length limit set in
        // the layout.
        editText.setFilters(new InputFilter[]{filter});
    }


    /**
     * 增加银行卡
     *
     * @param realName
     * @param idCard
     * @param bankInfo
     * @param bankCard
     * @param phone
     */
    private void doAddBankCard(String realName, String idCard, String bankInfo, String bankCard, String phone) {
        LoadDialog.show(mContext);
        String loginToken = sp.getString("loginToken", "");
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("msg_type", "user_add_bank_card");
            jsonParams.put("token", loginToken);
            // Name and bank info are URL-encoded with the platform default charset before they go
            // into the JSON, so non-ASCII text reaches the server percent-encoded; the other
            // fields are sent as typed.
            jsonParams.put("realName", URLEncoder.encode(realName));
            jsonParams.put("idcard", idCard);
            jsonParams.put("bankInfo", URLEncoder.encode(bankInfo));
            jsonParams.put("bankCard", bankCard);
            jsonParams.put("phone", phone);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonRequest<BankAddResultTO> request = new JsonRequest<>(Request.Method.POST, Api.BASE_URI, new Response.Listener<BankAddResultTO>() {
            @Override
            public void onResponse(BankAddResultTO result) {
                // The toast tells the user to wait for a code; the response's resToken ties the
                // later confirmation to this attempt.
                LoadDialog.dismiss(mContext);
                ToastUtil.showToast(mContext, "添加成功,等待验证码");
                resToken = result.getResToken();
                // Shows the code row and swaps the submit buttons, so the next tap goes to
                // doSmsCode.
                ll_code.setVisibility(View.VISIBLE);
                btn_submit.setVisibility(View.GONE);
                btn_submit2.setVisibility(View.VISIBLE);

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
        }, jsonParams, BankAddResultTO.class);
        RequestManager.startRequest(getApplicationContext(), request);
    }


    /**
     * Confirms the card with the SMS code and the resToken from doAddBankCard; the parameter
     * shadows the field of the same name.
     */
    private void doSmsCode(String verifyCode, String resToken) {
        LoadDialog.show(mContext);
        String loginToken = sp.getString("loginToken", "");
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("msg_type", "user_bank_card_confirm");
            jsonParams.put("token", loginToken);
            jsonParams.put("verifyCode", verifyCode);
            jsonParams.put("resToken", resToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonRequest<BaseTO> request = new JsonRequest<>(Request.Method.POST, Api.BASE_URI, new Response.Listener<BaseTO>() {
            @SuppressLint("CommitPrefEdits")
            @Override
            public void onResponse(BaseTO result) {
                LoadDialog.dismiss(mContext);

                // Saves the name and ID as shown in the fields, untrimmed, so the next visit
                // pre-fills and locks them.
                editor.putString("realName", et_name.getText().toString());
                editor.putString("idCard", et_idCard.getText().toString());

                // Stores a fixed string under bankNo, not the entered card number.
                editor.putString("bankNo", "abc");
                editor.commit();
                ToastUtil.showToast(mContext, "添加成功");
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // A failed confirm keeps the form open with the code row visible, and the same
                // resToken is reused on the next try.
                LoadDialog.dismiss(mContext);
                Toast.makeText(mContext, volleyError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, new TokenListener() {
            @Override
            public void token() {
                // On the token callback the user is told the login expired and is sent to the
                // login screen.
                MyToastUtil.show(mContext, "登录已过期，请重新登录");
                LoginActivity.actionActivity(mContext);
            }
        }, jsonParams, BaseTO.class);
        RequestManager.startRequest(getApplicationContext(), request);
    }


}
