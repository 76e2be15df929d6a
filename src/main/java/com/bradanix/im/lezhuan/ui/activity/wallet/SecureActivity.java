/*
 * Wallet security settings screen. Its rows depend on whether a pay password is stored under
 * "payPwd" in the shared preferences, and its switch reflects whether "zhiPwd" holds a value.
 * onResume reads both keys again every time the screen comes back to the front, so changes made in
 * the screens it opens show up on return. Row clicks open the update, forget or set-password
 * screens. Turning the switch on opens ValidatePayPwdActivity when nothing is stored, and turning
 * it off clears the stored value.
 */
package com.bradanix.im.lezhuan.ui.activity.wallet;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.ui.activity.BaseActivity;
import com.bradanix.im.lezhuan.ui.activity.MePayPwdActivity;
import com.bradanix.im.lezhuan.ui.widget.switchbutton.SwitchButton;

public class SecureActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private RelativeLayout rl_get_pwd,rl_update_pwd,rl_set_pwd;
    private SwitchButton sw_fingerprint;
    private LinearLayout ll_validate;
    /**
     * Both are copies of the preference values taken in onResume. onCheckedChanged reads zhiPwd.
     */
    private String zhiPwd;
    private String payPwd;

    public static void actionActivity(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, SecureActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me_wallet_secure);
        setTitle("安全设置");
        initView();
    }

    private void initView() {
        rl_update_pwd = findViewById(R.id.rl_update_pwd);
        rl_get_pwd = findViewById(R.id.rl_get_pwd);
        rl_set_pwd = findViewById(R.id.rl_set_pwd);
        ll_validate = findViewById(R.id.ll_validate);
        sw_fingerprint = findViewById(R.id.sw_fingerprint);

        rl_update_pwd.setOnClickListener(this);
        rl_get_pwd.setOnClickListener(this);
        rl_set_pwd.setOnClickListener(this);
        sw_fingerprint.setOnCheckedChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A missing or empty "zhiPwd" leaves the switch off.
        zhiPwd = sp.getString("zhiPwd", "");
        if (!TextUtils.isEmpty(zhiPwd)){
            sw_fingerprint.setChecked(true);
        }else{
            sw_fingerprint.setChecked(false);
        }

        payPwd = sp.getString("payPwd","");
        // With a stored pay password, the update and forget rows and the ll_validate section are
        // shown and the set row is hidden. With none, the opposite applies, so exactly one of the
        // set and update paths is offered.
        if(!payPwd.equals("")){
            rl_update_pwd.setVisibility(View.VISIBLE);
            rl_get_pwd.setVisibility(View.VISIBLE);
            rl_set_pwd.setVisibility(View.GONE);
            ll_validate.setVisibility(View.VISIBLE);
        }else{
            rl_update_pwd.setVisibility(View.GONE);
            rl_get_pwd.setVisibility(View.GONE);
            rl_set_pwd.setVisibility(View.VISIBLE);
            ll_validate.setVisibility(View.GONE);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_update_pwd:
                SecureUpdateActivity.actionSecureUpdateAct(this);
                break;
            case R.id.rl_get_pwd:
                SecureForgetActivity.actionSecureForgetAct(this);
                break;
            case R.id.rl_set_pwd:
                MePayPwdActivity.actionActivity(this);
                break;
            case R.id.iv_back:
                finish();
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.sw_fingerprint:
                // The switch stays on while ValidatePayPwdActivity runs. On return, onResume sets
                // it from whatever "zhiPwd" then holds.
                if(isChecked){
                    if (TextUtils.isEmpty(zhiPwd)){
                        startActivity(new Intent(this, ValidatePayPwdActivity.class));
                    }

                }else{
                    // The field and the preference are both cleared. commit writes synchronously,
                    // so the next onResume already sees the empty value.
                    zhiPwd = "";
                    editor.putString("zhiPwd",zhiPwd);
                    editor.commit();
                }
                break;
        }
    }
}
