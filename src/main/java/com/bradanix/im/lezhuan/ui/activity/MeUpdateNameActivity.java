/*
 * Lets the user change their nickname. The stored name prefills a clearable field, and a "confirm"
 * text in the header triggers validation. doEditName then posts the URL-encoded nick along with
 * the login token. On success, the new name is saved under loginName, a "change_info" broadcast is
 * sent, and the Rong IM cached and current user info are rebuilt from the stored id and avatar.
 */
package com.bradanix.im.lezhuan.ui.activity;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.network.Api;
import com.bradanix.im.lezhuan.network.RequestManager;
import com.bradanix.im.lezhuan.network.TokenListener;
import com.bradanix.im.lezhuan.network.request.JsonRequest;
import com.bradanix.im.lezhuan.network.to.FriendListResultTO;
import com.bradanix.im.lezhuan.server.broadcast.BroadcastManager;
import com.bradanix.im.lezhuan.server.utils.CommonUtils;
import com.bradanix.im.lezhuan.server.utils.NToast;
import com.bradanix.im.lezhuan.server.widget.ClearWriteEditText;
import com.bradanix.im.lezhuan.server.widget.LoadDialog;
import com.bradanix.im.lezhuan.utils.MyToastUtil;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.UserInfo;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class MeUpdateNameActivity extends BaseActivity implements View.OnClickListener {

    private ClearWriteEditText tv_update_name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me_update_name);
        setTitle("昵称更改");

        initView();

        // Returning here skips initData, so when offline at start the field is not prefilled with
        // the stored name.
        if (!CommonUtils.isNetworkConnected(mContext)) {
            NToast.shortToast(mContext, R.string.check_network);
            return;
        }

        initData();
    }

    private void initView() {
        // Swaps the header's right button for a text action. This activity is its only registered
        // click listener in this class, which is why onClick checks no view id.
        getHeadRightButton().setVisibility(View.GONE);
        mHeadRightText.setVisibility(View.VISIBLE);
        mHeadRightText.setText("确认");
        mHeadRightText.setOnClickListener(this);

        tv_update_name = findViewById(R.id.tv_update_name);
    }

    private void initData() {
        String name = sp.getString("loginName", "");
        // The prefill is cut to 20 chars, but onClick accepts at most 10. A 15-char stored name
        // therefore shows in full and must be shortened before it can be saved.
        if (name.length() > 20) {
            name = name.substring(0, 20);
        }
        tv_update_name.setText(name);
    }

    /**
     * Set in onClick and read by the success callback, which saves this raw value rather than the
     * encoded one sent to the server.
     */
    private String newName;

    @Override
    public void onClick(View view) {
        newName = tv_update_name.getText().toString().trim();
        // Length is counted in Java chars after trimming: "A" is too short, 2 to 10 chars pass,
        // and 11 chars are rejected.
        if (TextUtils.isEmpty(newName)) {
            NToast.shortToast(mContext, "昵称不能为空");
            tv_update_name.setShakeAnimation();
            return;
        } else if (newName.length() < 2) {
            NToast.shortToast(mContext, "昵称过短");
            return;
        } else if (newName.length() > 10) {
            NToast.shortToast(mContext, "昵称不能超过10个字");
            return;
        }

        doEditName(newName);
    }

    private void doEditName(String name) {
        LoadDialog.show(mContext);

        SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
        String loginToken = sp.getString("loginToken", "");

        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("msg_type", "user_update_nick_head");
            jsonParams.put("token", loginToken);
            // URLEncoder.encode without a charset uses the platform default encoding, and a space
            // becomes "+". Only the request carries the encoded form.
            jsonParams.put("nick", URLEncoder.encode(name));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonRequest<FriendListResultTO> request = new JsonRequest<FriendListResultTO>(Request.Method.POST,
                Api.BASE_URI, new Response.Listener<FriendListResultTO>() {
            @Override
            public void onResponse(FriendListResultTO result) {
                LoadDialog.dismiss(MeUpdateNameActivity.this);

                // sp in this callback is the local "config" preferences captured from doEditName,
                // and editor is the inherited one.
                editor.putString("loginName", newName);
                editor.commit();

                // Lets other screens that listen for "change_info" reload the name; no extra data
                // is sent with it.
                BroadcastManager.getInstance(mContext).sendBroadcast("change_info");

                // Updates both the cached entry and the current user so Rong IM shows the new
                // nick. The id and avatar are reread from preferences each time.
                RongIM.getInstance().refreshUserInfoCache(new UserInfo(sp.getString("loginid", ""),
                        newName, Uri.parse(sp.getString("loginHead", ""))));
                RongIM.getInstance().setCurrentUserInfo(new UserInfo(sp.getString("loginid", ""),
                        newName, Uri.parse(sp.getString("loginHead", ""))));

                LoadDialog.dismiss(mContext);
                NToast.shortToast(mContext, "昵称更改成功");
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LoadDialog.dismiss(MeUpdateNameActivity.this);
                Toast.makeText(MeUpdateNameActivity.this, volleyError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, new TokenListener() {
            @Override
            public void token() {
                MyToastUtil.show(mContext, "登录已过期，请重新登录");
                LoginActivity.actionActivity(mContext);
            }
        }, jsonParams, FriendListResultTO.class);

        RequestManager.startRequest(getApplicationContext(), request);
    }

}
