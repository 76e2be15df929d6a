/*
 * Home screen that hosts MineFragment, a "+" button opening PopMoreWindow, and relays for results
 * that the fragment and popup depend on. On creation it connects to the RongIM server unless the
 * login screen already did, then downloads the app's settings into static fields on Api. Activity
 * results are rebroadcast as "photo_select" with the Intent left in SealConst.intent, and a
 * granted camera permission for request 1000 opens CaptureActivity.
 */
package com.bradanix.im.lezhuan.ui.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lljjcoder.style.citylist.Toast.ToastUtils;
import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.SealConst;
import com.bradanix.im.lezhuan.SealUserInfoManager;
import com.bradanix.im.lezhuan.network.Api;
import com.bradanix.im.lezhuan.network.RequestManager;
import com.bradanix.im.lezhuan.network.TokenListener;
import com.bradanix.im.lezhuan.network.request.JsonRequest;
import com.bradanix.im.lezhuan.network.to.SetInfoDataTO;
import com.bradanix.im.lezhuan.network.to.SetInfoListResultTO;
import com.bradanix.im.lezhuan.server.broadcast.BroadcastManager;
import com.bradanix.im.lezhuan.ui.fragment.MineFragment;
import com.bradanix.im.lezhuan.ui.widget.PopMoreWindow;
import com.bradanix.im.lezhuan.utils.MyToastUtil;
import com.bradanix.im.lezhuan.utils.Utils;
import com.bradanix.im.zxing.android.CaptureActivity;

import org.json.JSONException;
import org.json.JSONObject;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.UserInfo;

/**
 * 主页面: hosts the "mine" page, the "+" menu, and passes activity and permission results on; it
 * fetches the app's settings from the server.
 */
public class MainActivity extends BaseActivity {

    private PopMoreWindow popMoreWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setTitle("我的");
        // Hidden because BaseActivity would make it finish this activity.
        getHeadLeftButton().setVisibility(View.GONE);
        Button btn_more = getHeadRightButton();
        btn_more.setVisibility(View.VISIBLE);
        btn_more.setText("+");
        btn_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is built on the first tap and reused afterwards.
                if (popMoreWindow == null) {
                    popMoreWindow = new PopMoreWindow(MainActivity.this);
                }
                popMoreWindow.showPopupWindow(v);
            }
        });

        if (savedInstanceState == null) {
            // Only on a fresh start: after recreation the FragmentManager restores the existing
            // fragment, and adding another would stack a second copy.
            getSupportFragmentManager().beginTransaction().add(R.id.main_content, new MineFragment()).commit();
        }

        // After a fresh login ("newApp") the login screen has already connected and opened the
        // database; a user forwarded by an earlier login gets the same here.
        if (!getIntent().getBooleanExtra(SealConst.SEALTALK_NEW_APP, false)) {
            connect();
        }
        // Runs on every creation, whether or not connect ran.
        getSetInfo();
    }

    /**
     * 用户所有设置: the help page, the newest version's download address and whether it is newer
     * than this one, and the withdrawal tips.
     */
    private void getSetInfo() {
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("msg_type", "user_set_info_list");
            jsonParams.put("token", sp.getString("loginToken", ""));
            // Sends the installed version name along with the request.
            jsonParams.put("clientVersion", Utils.getVerName(mContext));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonRequest<SetInfoListResultTO> request = new JsonRequest<>(Request.Method.POST, Api.BASE_URI, new Response.Listener<SetInfoListResultTO>() {
            @Override
            public void onResponse(SetInfoListResultTO result) {
                // A reply without data leaves every Api value as it was.
                if (result.getData() == null) {
                    return;
                }
                for (SetInfoDataTO set : result.getData()) {
                    // Names not listed are ignored, and a later entry with the same name
                    // overwrites an earlier one.
                    switch (set.getName()) {
                        case "help_url":
                            Api.HELP_URL = set.getValue();
                            break;
                        case "down_url":
                            Api.DOWN_URL = set.getValue();
                            break;
                        case "tixian1":
                            Api.TIXIAN1 = set.getValue();
                            break;
                        case "tixian2":
                            Api.TIXIAN2 = set.getValue();
                            break;
                        case "is_new_version":
                            // Only the exact string "1" counts as true; "0", "true" or any other
                            // value sets false.
                            Api.IS_NEW_VERSION = set.getValue().equals("1");
                            break;
                    }
                }
                // The broadcast goes out only when the flag is true; otherwise nothing is sent.
                if (Api.IS_NEW_VERSION) {
                    // MineFragment shows the red dot and lets 版本更新 open Api.DOWN_URL.
                    BroadcastManager.getInstance(mContext).sendBroadcast("mine_red");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(mContext, volleyError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, new TokenListener() {
            @Override
            public void token() {
                MyToastUtil.show(mContext, "登录已过期，请重新登录");
                LoginActivity.actionActivity(mContext);
            }
        }, jsonParams, SetInfoListResultTO.class);

        RequestManager.startRequest(getApplicationContext(), request);
    }

    private void connect() {
        // Uses the same loginToken from the "config" preferences as the HTTP requests; an empty
        // token is passed when none is stored.
        RongIM.connect(sp.getString("loginToken", ""), new RongIMClient.ConnectCallback() {
            @Override
            public void onTokenIncorrect() {

            }

            @Override
            public void onSuccess(String s) {
                // Puts the logged-in user's id, name and avatar from preferences into the IM user
                // cache, then opens the user database; both happen only after a successful
                // connect.
                RongIM.getInstance().refreshUserInfoCache(new UserInfo(sp.getString("loginid", ""),
                        sp.getString("loginName", ""), Uri.parse(sp.getString("loginHead", ""))));
                SealUserInfoManager.getInstance().openDB();
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // MineFragment reads the photo results from this broadcast and the Intent from SealConst.
        SealConst.intent = data;
        Intent intent = new Intent("photo_select");
        intent.putExtra("requestCode", requestCode);
        intent.putExtra("resultCode", resultCode);
        // Every result is sent on, whatever its request code.
        BroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 1000: the camera request of the scan rows (MineFragment, PopMoreWindow).
        if (requestCode == 1000) {
            // Only grantResults[0] is checked; an empty array, as from a cancelled request, counts
            // as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (popMoreWindow != null) {
                    // Closes the popup if it was opened, so it is not left showing behind the
                    // scanner.
                    popMoreWindow.dismiss();
                }
                startActivity(new Intent(this, CaptureActivity.class));
            } else {
                // A denial only shows a toast; the permission is not asked for again here.
                ToastUtils.showLongToast(this, "相机权限已被禁止,请在设置中打开");
            }
        }
    }
}
