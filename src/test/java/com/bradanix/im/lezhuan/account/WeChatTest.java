/*
 * Tests sign-in through WeChat. The WeChat app's auth answer is simulated by sending a SendAuth
 * response through the SDK's channel into WXEntryActivity, and phone login goes through an SMS
 * code. The tests cover a new WeChat identity binding a phone and later signing in with it, a chat
 * connection that fails after binding, the WeChat bind offered after a phone login, and the case
 * where the WeChat app is missing. tearDown resets the backend's askWeChatBind flag and the static
 * App.WEIXIN_APP_ID, because both outlive a single test.
 */
package com.bradanix.im.lezhuan.account;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import com.bradanix.im.lezhuan.App;
import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.Server;
import com.bradanix.im.lezhuan.ui.activity.BindPhoneActivity;
import com.bradanix.im.lezhuan.ui.activity.LoginActivity;
import com.bradanix.im.lezhuan.ui.activity.MainActivity;
import com.bradanix.im.lezhuan.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

import backend.Backend;
import io.rong.imlib.RongIMClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WeChatTest {
    private final Backend backend = Server.use();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        backend.account.askWeChatBind = false;
        // Restores the app id that answer() writes into the response content, in case a test
        // changed it.
        App.WEIXIN_APP_ID = "WECHAT_MAIN_APP_ID";
    }

    /** The WeChat app answers a SendAuth.Req with this code, through the SDK's channel into WXEntryActivity. */
    private WXEntryActivity answer(String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        // An OK error code with the given code is what WXEntryActivity turns into a sign-in with
        // that WeChat identity.
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = code;
        resp.state = "wechat_sdk_demo_test";
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        // Adds the SDK's token pair so that the bundle is sent as a message answer.
        bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        // The content names the current App.WEIXIN_APP_ID, so it matches the id the app registered
        // with.
        args.content = "weixin://sendresp?appid=" + App.WEIXIN_APP_ID;
        args.bundle = bundle;
        args.flags = MMessageActV2.Args.INVALID_FLAGS;
        // A context that reports the WeChat package, so the send looks like it comes from the
        // WeChat app.
        Context weChat = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        };
        assertTrue(MMessageActV2.send(weChat, args));
        // The SDK starts the entry activity through the application context, so the intent is read
        // from the application's shadow.
        Intent delivered = shadowOf(app).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), delivered.getComponent().getClassName());
        return Robolectric.buildActivity(WXEntryActivity.class, delivered).setup().get();
    }

    private LoginActivity phoneLogin(String phone) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Requests an SMS code for the phone and types it before pressing login.
        Steps.type(login, R.id.et_sms_code, Steps.sms(login, R.id.et_phone, phone));
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    @Test
    public void newWeChatIdentityBindsAPhoneThenLogsIn() {
        String weChat = "wx-" + UUID.randomUUID();
        WXEntryActivity entry = answer(weChat);
        Intent bind = Steps.next(entry, BindPhoneActivity.class);
        // A WeChat identity with no account is sent to phone binding with this toast.
        Steps.toast("请先绑定手机号码才能正常使用");

        BindPhoneActivity screen = Robolectric.buildActivity(BindPhoneActivity.class, bind).setup().get();
        String phone = Steps.phone();
        Steps.type(screen, R.id.et_sms_code, Steps.sms(screen, R.id.et_phone, phone));
        screen.findViewById(R.id.btn_submit).performClick();
        Steps.next(screen, MainActivity.class);

        Backend.User user = backend.userByPhone(phone);
        assertEquals(weChat, user.wechat);
        // Binding signs the user in: both the account id and the phone are saved in the "config"
        // preferences.
        assertEquals(user.id, app.getSharedPreferences("config", 0).getString("loginid", ""));
        assertEquals(phone, app.getSharedPreferences("config", 0).getString("loginPhone", ""));

        // the same WeChat identity later logs in to that account
        app.getSharedPreferences("config", 0).edit().clear().commit();
        // An identity that is already bound goes straight to MainActivity without asking for a
        // phone.
        Steps.next(answer(weChat), MainActivity.class);
        assertEquals(user.id, app.getSharedPreferences("config", 0).getString("loginid", ""));
    }

    @Test
    public void aFailedChatConnectionAfterBindingOrWeChatLoginIsShown() {
        String weChat = "wx-" + UUID.randomUUID();
        BindPhoneActivity screen = Robolectric.buildActivity(BindPhoneActivity.class, Steps.next(answer(weChat), BindPhoneActivity.class)).setup().get();
        String phone = Steps.phone();
        Steps.type(screen, R.id.et_phone, phone);
        Steps.type(screen, R.id.et_sms_code, backend.sendSms(phone)); // no resend countdown left running
        // A static switch that makes the chat connection fail; the finally block resets it so
        // later tests can connect.
        RongIMClient.unreachable = true;
        try {
            screen.findViewById(R.id.btn_submit).performClick();
            Steps.toast("连接服务器失败，请重新登录");
            // Clears the first toast so that the next wait can only pass on a new toast.
            ShadowToast.reset();
            answer(weChat); // the account has its phone now
            Steps.toast("连接服务器失败，请重新登录");
            // The progress dialog is closed after the failure.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            RongIMClient.unreachable = false;
        }
        // No login token is kept when the chat connection fails.
        assertEquals("", app.getSharedPreferences("config", 0).getString("loginToken", ""));
    }

    @Test
    public void phoneLoginAsksForWeChatOnlyWhileTheAccountHasNone() {
        backend.account.askWeChatBind = true;
        String phone = Steps.phone();
        // With askWeChatBind set, a phone login finishes without starting any screen.
        LoginActivity login = phoneLogin(phone);
        Server.await(login::isFinishing);
        assertNull(shadowOf(login).getNextStartedActivity());

        String weChat = "wx-" + UUID.randomUUID();
        Intent main = Steps.next(answer(weChat), MainActivity.class);
        // After the WeChat answer the user reaches MainActivity with "newApp" set, and the account
        // now carries that WeChat identity.
        assertTrue(main.getBooleanExtra("newApp", false));
        assertEquals(weChat, backend.userByPhone(phone).wechat);

        app.getSharedPreferences("config", 0).edit().clear().commit();
        // Once the account has WeChat, a phone login goes straight to MainActivity.
        Steps.next(phoneLogin(phone), MainActivity.class);
    }

    @Test
    public void weChatLoginWithoutTheWeChatApp() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // This text switches the login screen to WeChat mode, which renames the login button.
        login.findViewById(R.id.tv_login_wx).performClick();
        Button button = login.findViewById(R.id.btn_login);
        assertEquals("微信登录", button.getText().toString());
        button.performClick();
        Steps.toast("用户未安装微信");
        // No WeChat app is installed here, so the tap only shows a toast and closes its dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
