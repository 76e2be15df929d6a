/*
 * Completes an OAuth-style authorization for another app. The caller supplies that app's appid and
 * package name as intent extras. A user_oauth2_code request is posted with the stored login token.
 * On success the returned code is delivered to the caller's lzapi.LZEntryActivity, the package is
 * marked as authorized in preferences, and this screen closes. The header is hidden and there is
 * no UI besides the loading dialog and error toasts.
 */
package com.bradanix.im.lezhuan.ui.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bradanix.im.lezhuan.network.Api;
import com.bradanix.im.lezhuan.network.RequestManager;
import com.bradanix.im.lezhuan.network.TokenListener;
import com.bradanix.im.lezhuan.network.request.JsonRequest;
import com.bradanix.im.lezhuan.network.to.OauthResultTO;
import com.bradanix.im.lezhuan.server.widget.LoadDialog;
import com.bradanix.im.lezhuan.utils.MyToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Authorization2Activity extends BaseActivity {

    private String appId = "";
    private String packageName="";

    /**
     * Starts the screen without any extras, so appid and packageName are read as absent in
     * initData.
     */
    public static void actionActivity(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, Authorization2Activity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No header is shown because the screen exists only to run the authorization round trip.
        setHeadVisibility(View.GONE);
        initData();
    }

    private void initData() {
        // Both values come from the requesting app's intent; packageName is kept in a field
        // because the response handler needs it to address the reply.
        appId = getIntent().getStringExtra("appid");
        packageName = getIntent().getStringExtra("packageName");
        String loginToken = sp.getString("loginToken", "");
        doOauth(loginToken, appId);
    }

    private void doOauth(final String loginToken, String appId) {
        LoadDialog.show(mContext);

        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("msg_type", "user_oauth2_code");
            jsonParams.put("token", loginToken);
            jsonParams.put("appid", appId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonRequest<OauthResultTO> request = new JsonRequest<OauthResultTO>(Request.Method.POST, Api.BASE_URI,
                new Response.Listener<OauthResultTO>() {
                    @Override
                    public void onResponse(final OauthResultTO result) {
                        LoadDialog.dismiss(mContext);

                        // The reply target is derived from the caller's package; for example,
                        // package a.b gives the component a.b.lzapi.LZEntryActivity.
                        ComponentName componentName = new ComponentName(packageName, packageName+".lzapi.LZEntryActivity");
                        Intent intent = new Intent();
                        intent.addCategory("android.intent.category.LAUNCHER");
                        // NEW_TASK is added because the target activity belongs to another app.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setAction(Intent.ACTION_SEND);
                        intent.setComponent(componentName);

                        intent.setAction(Intent.ACTION_SEND);
                        // Command type 10002 with errcode 0 marks a successful authorization
                        // response, and the returned code travels under lzapi_sendauth_resp_token.
                        intent.putExtra("lzapi_command_type", 10002);
                        intent.putExtra("lzapi_errcode", 0);
                        intent.putExtra("lzapi_sendauth_resp_token", result.getData());

                        mContext.startActivity(intent);
                        // A true flag is stored under the package name as its key, recording that
                        // this app was authorized. commit writes it synchronously before the
                        // screen finishes.
                        editor.putBoolean(packageName, true);
                        editor.commit();
                        finish();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                // On failure only a toast is shown; the screen stays open and nothing is sent back
                // to the calling app.
                LoadDialog.dismiss(mContext);
                Toast.makeText(Authorization2Activity.this, volleyError.getMessage(), Toast.LENGTH_SHORT).show();

            }
        }, new TokenListener() {
            @Override
            public void token() {
                MyToastUtil.show(Authorization2Activity.this.mContext, "登录已过期，请重新登录");
                LoginActivity.actionActivity(mContext);
            }
        }, jsonParams, OauthResultTO.class);

        RequestManager.startRequest(getApplicationContext(), request);
    }

}
