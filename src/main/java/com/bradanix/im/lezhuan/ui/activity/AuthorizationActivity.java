/*
 * Shows another app's authorization request and, if the user confirms, asks the server for an
 * OAuth code for the logged-in user and hands it back to that app. The caller passes "appid" and
 * "packageName" extras. initData reads them, shows them, and fetches the app's name and logo with
 * a GET request. Tapping the login button posts the stored login token and the app id. Replies go
 * to the caller's <packageName>.lzapi.LZEntryActivity with command type 10002, an error code and a
 * token extra: -2 on cancel, -4 on a failed request, and 0 with the server's data on success.
 */
package com.bradanix.im.lezhuan.ui.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bradanix.im.lezhuan.App;
import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.network.Api;
import com.bradanix.im.lezhuan.network.RequestManager;
import com.bradanix.im.lezhuan.network.TokenListener;
import com.bradanix.im.lezhuan.network.request.JsonRequest;
import com.bradanix.im.lezhuan.network.to.OauthResultTO;
import com.bradanix.im.lezhuan.network.to.OtherAppDataTO;
import com.bradanix.im.lezhuan.server.widget.LoadDialog;
import com.bradanix.im.lezhuan.utils.MyToastUtil;

import io.rong.imageloader.core.ImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件描述：<br/>
 * 授权
 */
public class AuthorizationActivity extends BaseActivity implements View.OnClickListener {

    private ImageView img_logo;
    private TextView tv_app_name;
    private TextView tv_app_id;
    private TextView tv_package;
    private Button btn_login;
    /**
     * These start as empty strings, but initData replaces them with the raw intent extras, which
     * are null when the caller leaves them out.
     */
    private String appId = "";
    private String packageName = "";

    /**
     * Starts the screen without the appid and packageName extras that initData reads.
     */
    public static void actionActivity(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, AuthorizationActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authorization);
        setTitle("授权");
        // Order matters: initView must bind the views before initData writes the app id and
        // package into them and starts the network fetch.
        initTitle();
        initView();
        initData();
    }

    private void initTitle() {
        Button btn_left = getHeadLeftButton();
        Button btn_right = getHeadRightButton();
        btn_right.setVisibility(View.VISIBLE);
        btn_right.setText("取消");
        // The back button only closes this screen; it sends nothing back to the calling app.
        btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        btn_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel builds an explicit intent to the caller's LZEntryActivity and reports
                // error code -2 with an empty token; this screen stays open afterwards.
                ComponentName componentName = new ComponentName(packageName,
                        packageName + ".lzapi.LZEntryActivity");
                Intent intent = new Intent();
                intent.setComponent(componentName);
                intent.putExtra("lzapi_command_type", 10002);
                intent.putExtra("lzapi_errcode", -2);
                intent.putExtra("lzapi_sendauth_resp_token", "");
                mContext.startActivity(intent);
            }
        });
    }

    private void initView() {
        img_logo = findViewById(R.id.img_logo);
        tv_app_name = findViewById(R.id.tv_app_name);
        tv_app_id = findViewById(R.id.tv_app_id);
        tv_package = findViewById(R.id.tv_package);
        btn_login = findViewById(R.id.btn_login);
        btn_login.setOnClickListener(this);
    }

    private void initData() {
        // Both extras come straight from the launching intent. packageName is also used later to
        // address the reply activity and as the preference key that records a granted app.
        appId = getIntent().getStringExtra("appid");
        packageName = getIntent().getStringExtra("packageName");
        tv_app_id.setText(appId);
        tv_package.setText(packageName);
        doData(appId);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                // Uses the login token saved in preferences; an empty string is sent when none is
                // stored.
                String loginToken = sp.getString("loginToken", "");
                doOauth(loginToken, appId);
                break;
        }
    }


    /**
     * 获取第三方应用信息
     */
    private void doData(String appId) {
        LoadDialog.show(mContext);
        // Example: appId "a1" gives "grant_type=authorization_app&appid=a1", which is appended to
        // the base URI after its "app?" part is swapped for "sns?". The appId is not URL-encoded.
        String query = "grant_type=authorization_app&appid=" + appId;
        // Left empty because this GET request carries its parameters in the query string.
        JSONObject jsonParams = new JSONObject();

        JsonRequest<OtherAppDataTO> request = new JsonRequest<OtherAppDataTO>(Request.Method.GET, Api.BASE_URI.replace("app?", "sns?") + query, new Response.Listener<OtherAppDataTO>() {
            @Override
            public void onResponse(OtherAppDataTO result) {
                LoadDialog.dismiss(mContext);
                // Fills in the app name and loads the logo URL into img_logo using the app's
                // shared head-image display options.
                tv_app_name.setText(result.getData().getName());

                ImageLoader.getInstance().displayImage(result.getData().getLogo(), img_logo, App.getHeadOptions());


            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LoadDialog.dismiss(mContext);
                Toast.makeText(AuthorizationActivity.this, volleyError.getMessage(), Toast.LENGTH_SHORT).show();
            }

        }, new TokenListener() {
            @Override
            public void token() {
                // On the token callback the user is told the login has expired and is sent to the
                // login screen; nothing is returned to the calling app.
                MyToastUtil.show(mContext, "登录已过期，请重新登录");
                LoginActivity.actionActivity(mContext);
            }
        }, jsonParams, OtherAppDataTO.class);
        RequestManager.startRequest(getApplicationContext(), request);
    }


    /**
     * 登录
     */
    private void doOauth(String token, String appId) {
        LoadDialog.show(mContext);
        JSONObject jsonParams = new JSONObject();
        try {
            // The message type selects the OAuth-code operation; the body carries the user's login
            // token and the requesting app id.
            jsonParams.put("msg_type", "user_oauth2_code");
            jsonParams.put("token", token);
            jsonParams.put("appid", appId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonRequest<OauthResultTO> request = new JsonRequest<OauthResultTO>(Request.Method.POST, Api.BASE_URI, new Response.Listener<OauthResultTO>() {
            @Override
            public void onResponse(OauthResultTO result) {
                LoadDialog.dismiss(mContext);
                // On success the returned data string is passed as the token extra with error code
                // 0.
                ComponentName componentName = new ComponentName(packageName,
                        packageName + ".lzapi.LZEntryActivity");
                Log.d("DANTA", "componentName:" + packageName + ".lzapi.LZEntryActivity");
                Intent intent = new Intent();
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                // FLAG_ACTIVITY_NEW_TASK lets the reply activity start in its own task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Intent.ACTION_SEND);
                intent.setComponent(componentName);
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra("lzapi_command_type", 10002);
                intent.putExtra("lzapi_errcode", 0);
                intent.putExtra("lzapi_sendauth_resp_token", result.getData());
                mContext.startActivity(intent);

                // Marks this package as authorized under a preference key equal to its package
                // name; commit writes synchronously before finish closes the screen.
                editor.putBoolean(packageName, true);
                editor.commit();
                finish();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LoadDialog.dismiss(mContext);
                // Any request error is reported to the caller with code -4 and an empty token and
                // is then shown as a toast; this screen stays open.
                ComponentName componentName = new ComponentName(packageName,
                        packageName + ".lzapi.LZEntryActivity");
                Intent intent = new Intent();
                intent.setComponent(componentName);
                intent.putExtra("lzapi_command_type", 10002);
                intent.putExtra("lzapi_errcode", -4);
                intent.putExtra("lzapi_sendauth_resp_token", "");
                mContext.startActivity(intent);
                Toast.makeText(AuthorizationActivity.this, volleyError.getMessage(), Toast.LENGTH_SHORT).show();
            }

        }, new TokenListener() {
            @Override
            public void token() {
                MyToastUtil.show(mContext, "登录已过期，请重新登录");
                LoginActivity.actionActivity(mContext);
            }
        }, jsonParams, OauthResultTO.class);
        RequestManager.startRequest(getApplicationContext(), request);
    }

}
