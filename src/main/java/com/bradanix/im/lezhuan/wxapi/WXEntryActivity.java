/*
 * Receives WeChat SDK callbacks for authorization results and turns the returned auth code into
 * either a login or an account-binding request to the app server. onCreate and onNewIntent hand
 * the launching intent to the SDK, which reports back through onResp. onResp picks the flow by
 * comparing the global App.WEIXIN_APP_ID with the bind app id. doLogin posts the code, connects
 * RongIM with the returned token, saves the profile to the "config" preferences, and either opens
 * MainActivity or switches the global app id to the bind app and starts a second authorization.
 * That second authorization comes back here and is routed to doBinWeChat, which switches the
 * global id back to the main app on success.
 */
package com.bradanix.im.lezhuan.wxapi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.bradanix.im.lezhuan.App;
import com.bradanix.im.lezhuan.SealConst;
import com.bradanix.im.lezhuan.SealUserInfoManager;
import com.bradanix.im.lezhuan.network.Api;
import com.bradanix.im.lezhuan.network.RequestManager;
import com.bradanix.im.lezhuan.network.TokenListener;
import com.bradanix.im.lezhuan.network.request.JsonRequest;
import com.bradanix.im.lezhuan.network.to.BaseTO;
import com.bradanix.im.lezhuan.network.to.LoginResultTO;
import com.bradanix.im.lezhuan.server.broadcast.BroadcastManager;
import com.bradanix.im.lezhuan.server.utils.NLog;
import com.bradanix.im.lezhuan.server.utils.NToast;
import com.bradanix.im.lezhuan.server.widget.LoadDialog;
import com.bradanix.im.lezhuan.ui.activity.BindPhoneActivity;
import com.bradanix.im.lezhuan.ui.activity.LoginActivity;
import com.bradanix.im.lezhuan.ui.activity.MainActivity;
import com.bradanix.im.lezhuan.utils.MyToastUtil;
import com.bradanix.im.lezhuan.utils.Utils;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{

    /**
     * SDK handle created in onCreate; onNewIntent uses it and relies on onCreate having run first
     * on this instance.
     */
    private IWXAPI wxapi;
    private SharedPreferences sp;
    /**
     * Obtained once in onCreate and used later from the RongIM success callback; values put on it
     * persist only when commit is called.
     */
    private SharedPreferences.Editor editor;
    private final String TAG = "DANTA";

    /**
     * Registers with whatever App.WEIXIN_APP_ID holds at creation time, so the id set globally
     * before the authorization decides which branch onResp later takes.
     */
    @SuppressLint("CommitPrefEdits")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wxapi = WXAPIFactory.createWXAPI(this, App.WEIXIN_APP_ID, false);
        wxapi.registerApp(App.WEIXIN_APP_ID);
        wxapi.handleIntent(getIntent(), this);
        sp = getSharedPreferences("config", Context.MODE_PRIVATE);
        editor = sp.edit();
    }

    /**
     * setIntent keeps getIntent pointing at the newest launch, and handleIntent dispatches the new
     * result when this activity instance is reused instead of recreated.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        wxapi.handleIntent(intent, this);//必须调用此句话
    }

    /**
     * Requests coming from WeChat are ignored; this activity only reacts to responses.
     */
    @Override
    public void onReq(BaseReq baseReq) {
    }

    /**
     * 发送请求出去的回调
     * @param resp
     */
    @Override
    public void onResp(BaseResp resp) {
            // Denied, cancelled and any unlisted codes just close the screen; only ERR_OK can
            // carry an auth code, and only when the response is a SendAuth.Resp.
            switch (resp.errCode) {
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    this.finish();
                    break;
                case BaseResp.ErrCode.ERR_OK:
                        if(resp instanceof SendAuth.Resp){
                            SendAuth.Resp sendResp = (SendAuth.Resp) resp;
                            String code = sendResp.code;
                            // 绑定用的微信应用返回时执行绑定，否则按微信登录处理
                            if (App.WEIXIN_APP_ID.equals("WECHAT_BIND_APP_ID")){
                                doBinWeChat(code);
                            }else{
                                doLogin("2", code);
                            }
                        }
                        // Runs right after the request is queued, so the network callbacks below
                        // fire after finish and still use this activity as their context.
                        finish();
                    break;
                default:
                    finish();
                    break;
            }
    }

    /**
     * Needs the loginToken that doLogin's success path stored; if none was saved, an empty string
     * is sent as the token.
     */
    private void doBinWeChat(String code) {
        LoadDialog.show(this);
        sp = getSharedPreferences("config", Context.MODE_PRIVATE);
        String loginToken = sp.getString("loginToken", "");
        JSONObject jsonParams = new JSONObject();
        try {
            // Every request goes to the same Api.BASE_URI; the server action is chosen by this
            // msg_type field.
            jsonParams.put("msg_type", "user_bind_unionid3");
            jsonParams.put("token", loginToken);
            jsonParams.put("code", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonRequest<BaseTO> request = new JsonRequest<BaseTO>(Request.Method.POST, Api.BASE_URI, new Response.Listener<BaseTO>() {
            @Override
            public void onResponse(BaseTO result) {
                LoadDialog.dismiss(WXEntryActivity.this);
                // Error code 0 is success. Resetting the global id to the main app means the next
                // authorization result is routed to doLogin by onResp.
                if (result.getErrorCode() == 0) {
                    App.WEIXIN_APP_ID = "WECHAT_MAIN_APP_ID";
                    App.mWXApi = WXAPIFactory.createWXAPI(getApplicationContext(), App.WEIXIN_APP_ID, true);
                    App.mWXApi.registerApp(App.WEIXIN_APP_ID);
                    // Signals the new state twice: by the "new_app" broadcast and by the newApp
                    // extra on the MainActivity intent.
                    BroadcastManager.getInstance(WXEntryActivity.this).sendBroadcast("new_app");
                    Intent intent = new Intent(WXEntryActivity.this, MainActivity.class);
                    intent.putExtra("newApp", true);
                    startActivity(intent);
                }else{
                    Toast.makeText(WXEntryActivity.this, result.getErrorMsg(), Toast.LENGTH_SHORT).show();
                }
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LoadDialog.dismiss(WXEntryActivity.this);
                Toast.makeText(WXEntryActivity.this, volleyError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, new TokenListener() {
            // Called through JsonRequest's token hook; the user is told the login expired and sent
            // to LoginActivity to sign in again.
            @Override
            public void token() {
                MyToastUtil.show(WXEntryActivity.this, "登录已过期，请重新登录");
                LoginActivity.actionActivity(WXEntryActivity.this);
            }
        }, jsonParams, BaseTO.class);
        RequestManager.startRequest(getApplicationContext(), request);

    }

    /**
     * onResp calls this with loginType "2"; the same value is saved as the loginType preference
     * once the IM connection succeeds.
     */
    private void doLogin(final String loginType, final String param) {
        LoadDialog.show(this);
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("msg_type", "login");
            jsonParams.put("type", loginType);
            jsonParams.put("code", param);
            jsonParams.put("plat", "1");
            jsonParams.put("clientVersion", Utils.getVerName(this));
            jsonParams.put("clientType", 2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonRequest<LoginResultTO> request = new JsonRequest<LoginResultTO>(Request.Method.POST,
                Api.BASE_URI, new Response.Listener<LoginResultTO>() {
            @Override
            public void onResponse(LoginResultTO result) {
                final String loginToken = result.getToken();
                // An empty token ends handling here with no navigation and nothing saved.
                if (!TextUtils.isEmpty(loginToken)) {
                    final String userId = result.getUser().getId();
                    final String nickName = result.getUser().getName();
                    final String headUrl = result.getUser().getHead();
                    final String phone = result.getUser().getPhone();
                    final String realName = result.getUser().getRealName();
                    final String idCard = result.getUser().getIdcard();
                    final String payPwd = result.getUser().getPayPwd();
                    // Without a phone number the token is handed to BindPhoneActivity before any
                    // IM connection, so none of the profile is saved to preferences.
                    if (TextUtils.isEmpty(phone)) {
                        LoadDialog.dismiss(WXEntryActivity.this);
                        Toast.makeText(WXEntryActivity.this, "请先绑定手机号码才能正常使用", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(WXEntryActivity.this, BindPhoneActivity.class);
                        intent.putExtra("loginToken", loginToken);
                        startActivity(intent);
                        finish();
                        return;
                    }
                    // The token from the app server is reused as the RongIM connection token, so
                    // an IM failure leaves the server login unsaved.
                    RongIM.connect(loginToken, new RongIMClient.ConnectCallback() {
                        /**
                         * Token 错误。可以从下面两点检查 1.  Token 是否过期，如果过期您需要向 App Server 重新请求一个新的 Token
                         *                  2.  token 对应的 appKey 和工程里设置的 appKey 是否一致
                         */
                        @Override
                        public void onTokenIncorrect() {
                            NLog.d(TAG, "onTokenIncorrect");
                            LoadDialog.dismiss(WXEntryActivity.this);
                            Toast.makeText(WXEntryActivity.this, "连接服务器失败，请重新登录", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onSuccess(String userid) {
                            LoadDialog.dismiss(WXEntryActivity.this);
                            // Preferences are written only after the IM connection succeeds;
                            // payPwd is written only when non-empty, so an earlier stored value is
                            // kept otherwise.
                            editor.putString("loginToken", loginToken);
                            editor.putString("loginid", userId);
                            editor.putString("loginName", nickName);
                            editor.putString("loginHead", headUrl);
                            editor.putString("loginPhone", phone);
                            editor.putString("loginType", loginType);
                            editor.putString("realName", realName);
                            editor.putString("idCard", idCard);
                            if (!TextUtils.isEmpty(payPwd)){
                                editor.putString("payPwd", payPwd);
                            }
                            editor.commit();

                            // Caches the balance globally as a float for other screens.
                            SealConst.money = result.getUser().getMoney1().floatValue();
                            RongIM.getInstance().refreshUserInfoCache(new UserInfo(userId, nickName, Uri.parse(headUrl)));
                            SealUserInfoManager.getInstance().openDB();
                            // Example: the server answers needBind true. The global id becomes the
                            // bind id and a new auth request is sent. When WeChat returns, this
                            // activity registers with the bind id, and onResp's equals check sends
                            // the code to doBinWeChat instead of doLogin.
                            if(result.isNeedBind()){
                                App.WEIXIN_APP_ID = "WECHAT_BIND_APP_ID";
                                App.mWXApi = WXAPIFactory.createWXAPI(getApplicationContext(), App.WEIXIN_APP_ID, true);
                                App.mWXApi.registerApp(App.WEIXIN_APP_ID);
                                SendAuth.Req req = new SendAuth.Req();
                                req.scope = "snsapi_userinfo";
                                // The state string is sent with the auth request and is not
                                // checked anywhere in onResp.
                                req.state = "wechat_sdk_demo_test";
                                App.mWXApi.sendReq(req);
                                NLog.d(TAG, "第二个微信222");
                                finish();
                            }else{
                                BroadcastManager.getInstance(WXEntryActivity.this).sendBroadcast("new_app");
                                Intent intent = new Intent(WXEntryActivity.this, MainActivity.class);
                                intent.putExtra("newApp", true);
                                startActivity(intent);
                                finish();
                            }
                        }

                        // Handled like onTokenIncorrect: the dialog closes, the user sees the same
                        // message, and nothing is saved.
                        @Override
                        public void onError(RongIMClient.ErrorCode errorCode) {
                            NLog.d(TAG, "onError");
                            LoadDialog.dismiss(WXEntryActivity.this);
                            Toast.makeText(WXEntryActivity.this, "连接服务器失败，请重新登录", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LoadDialog.dismiss(WXEntryActivity.this);
                Toast.makeText(WXEntryActivity.this, volleyError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, new TokenListener() {
            @Override
            public void token() {
                NToast.longToast(WXEntryActivity.this, "登陆状态过期,请重新登陆");
                LoginActivity.actionActivity(WXEntryActivity.this);
            }
        }, jsonParams, LoginResultTO.class);
        RequestManager.startRequest(getApplicationContext(), request);
    }

    /**
     * Adds nothing beyond the default; the SDK handle and preferences are not released here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
