/*
 * Drives the login, register and forgot-password screens under Robolectric against the backend
 * Server.use selects. Each test builds the screens and types into their fields. It checks the
 * toast shown, the next activity, the saved prefs and the state the backend ends up with.
 */
package com.bradanix.im.lezhuan.account;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.SealConst;
import com.bradanix.im.lezhuan.Server;
import com.bradanix.im.lezhuan.ui.activity.BlackListActivity;
import com.bradanix.im.lezhuan.ui.activity.ForgetPasswordActivity;
import com.bradanix.im.lezhuan.ui.activity.LoginActivity;
import com.bradanix.im.lezhuan.ui.activity.MainActivity;
import com.bradanix.im.lezhuan.ui.activity.RegisterActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;
import io.rong.imlib.RongIMClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Runs per test instance before setUp, pointing Api at the backend before any activity makes a
     * request.
     */
    private final Backend backend = Server.use();
    private LoginActivity login;

    @Before
    public void setUp() {
        // Granted before the activity is built, so setup() runs with the camera permission already
        // held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Opens the screen behind one of the login screen's links. */
    private <T extends Activity> T open(int link, Class<T> screen) {
        login.findViewById(link).performClick();
        // Builds the next screen from the intent the click started, so it gets the same extras the
        // app passed.
        return Robolectric.buildActivity(screen, Steps.next(login, screen)).setup().get();
    }

    @Test
    public void existingUserLogsInToTheSameAccount() {
        Intent launcher = login.getPackageManager().getLaunchIntentForPackage(login.getPackageName());
        // The launcher component must be LoginActivity, so this flow is where the app really
        // starts.
        assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName()); // the app starts here
        String phone = Steps.phone();
        Backend.User user = backend.newUser(phone);
        user.name = "老用户";
        // Set before login, so the values checked below must come from the server. 1234 is
        // expected to appear in SealConst.money as 12.34.
        user.money1 = 1234;
        Steps.type(login, R.id.et_sms_code, Steps.sms(login, R.id.et_phone, phone));
        login.findViewById(R.id.btn_login).performClick();

        Intent main = Steps.next(login, MainActivity.class);
        // The newApp extra on the intent to MainActivity must be true.
        assertTrue(main.getBooleanExtra("newApp", false));
        SharedPreferences prefs = login.getSharedPreferences("config", 0);
        assertEquals(user.id, prefs.getString("loginid", ""));
        assertEquals("老用户", prefs.getString("loginName", ""));
        assertEquals(phone, prefs.getString("loginPhone", ""));
        // The IM connection must be open as the same user id the server returned.
        assertEquals(user.id, RongIMClient.getInstance().getCurrentUserId());
        assertEquals(12.34f, SealConst.money, 0.001f);
    }

    @Test
    public void anExpiredLoginShowsTheFormAndLogsInAgain() {
        Backend.User user = Server.login(Steps.phone());
        // Dropping every token mapped to this user makes the saved token unknown to the server.
        backend.tokens.values().removeIf(user.id::equals); // the server no longer knows the token
        BlackListActivity screen = Robolectric.buildActivity(BlackListActivity.class).setup().get();
        // Opening a screen that calls the server must lead to LoginActivity, which is then built
        // from that intent.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class, Steps.next(screen, LoginActivity.class)).setup().get();
        // With a stale token, the login screen must neither forward anywhere on its own nor close.
        assertNull(shadowOf(again).getNextStartedActivity());
        assertFalse(again.isFinishing());

        Steps.type(again, R.id.et_sms_code, Steps.sms(again, R.id.et_phone, user.phone));
        again.findViewById(R.id.btn_login).performClick();
        Steps.next(again, MainActivity.class);
    }

    @Test
    public void aFailedChatConnectionIsShownAndNothingSaved() {
        // Reset in finally so later tests connect normally even when the toast check fails.
        RongIMClient.unreachable = true;
        try {
            String phone = Steps.phone();
            Steps.type(login, R.id.et_phone, phone);
            Steps.type(login, R.id.et_sms_code, backend.sendSms(phone)); // no resend countdown left running
            login.findViewById(R.id.btn_login).performClick();
            Steps.toast("连接服务器失败，请重新登录");
        } finally {
            RongIMClient.unreachable = false;
        }
        // The login screen stays open and no loginToken is written when the IM connection fails.
        assertFalse(login.isFinishing());
        assertEquals("", login.getSharedPreferences("config", 0).getString("loginToken", ""));
    }

    @Test
    public void loginChecksAndAWrongCode() {
        // With nothing typed, the phone is checked first. Once a phone is typed, the empty code is
        // reported next.
        login.findViewById(R.id.btn_login).performClick();
        Steps.toast("手机号不能为空");
        String phone = Steps.phone();
        String code = Steps.sms(login, R.id.et_phone, phone);
        login.findViewById(R.id.btn_login).performClick();
        Steps.toast("验证码为空");

        // Always differs from the real code: 111111 when the real one is 000000, otherwise 000000.
        Steps.type(login, R.id.et_sms_code, code.equals("000000") ? "111111" : "000000");
        login.findViewById(R.id.btn_login).performClick();
        Steps.toast("验证码错误");
        assertNull(shadowOf(login).getNextStartedActivity());
        // A rejected code must not create the account on the server.
        assertNull(backend.userByPhone(phone));
    }

    @Test
    public void registerLinkRegistersThePhone() {
        RegisterActivity register = open(R.id.tv_login_register, RegisterActivity.class);
        String phone = Steps.phone();
        Steps.type(register, R.id.et_register_code, Steps.sms(register, R.id.et_register_phone, phone));
        Steps.type(register, R.id.et_register_password, "secret12");
        Steps.type(register, R.id.et_register_password2, "secret12");
        register.findViewById(R.id.btn_submit).performClick();

        Steps.toast("注册成功");
        assertTrue(register.isFinishing());
        // Registration ends by finishing with RESULT_OK, and the password typed is what the
        // backend stores.
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        assertEquals("secret12", backend.userByPhone(phone).pwd);
    }

    @Test
    public void forgotLinkSetsThePassword() {
        ForgetPasswordActivity forget = open(R.id.tv_login_forgot, ForgetPasswordActivity.class);
        String phone = Steps.phone();
        // An existing user, since resetting a password needs a registered phone.
        Backend.User user = backend.newUser(phone);
        Steps.type(forget, R.id.et_forget_code, Steps.sms(forget, R.id.et_forget_phone, phone));
        Steps.type(forget, R.id.et_forget_password, "newpass1");
        Steps.type(forget, R.id.et_forget_password2, "newpass1");
        forget.findViewById(R.id.btn_submit).performClick();

        Steps.toast("更改成功");
        assertTrue(forget.isFinishing());
        assertEquals("newpass1", user.pwd);
    }

    @Test
    public void forgetPasswordChecksInOrderThenTheServerRefuses() {
        ForgetPasswordActivity forget = open(R.id.tv_login_forgot, ForgetPasswordActivity.class);
        // Each row is a field id, the text to type and the toast expected. Typing is kept across
        // rows, so each row fixes the previous failure and exposes the next check in order. A null
        // text (with 0 as the id) submits without typing.
        Object[][] steps = {
                {0, null, "手机号不能为空"},
                {R.id.et_forget_phone, "1234", "非法手机号"},
                {R.id.et_forget_phone, Steps.phone(), "验证码为空"},
                {R.id.et_forget_code, "123456", "密码不能为空"},
                {R.id.et_forget_password, "12345", "密码必须为6-16位字符，区分大小写"},
                {R.id.et_forget_password, "newpass1", "确认密码"},
                {R.id.et_forget_password2, "newpass2", "填写的确认密码与新密码不一致"},
                {R.id.et_forget_password2, "newpass1", "该手机号未注册"},
        };
        for (Object[] step : steps) {
            if (step[1] != null) {
                Steps.type(forget, (Integer) step[0], (String) step[1]);
            }
            forget.findViewById(R.id.btn_submit).performClick();
            Steps.toast((String) step[2]);
        }

        Backend.User user = backend.newUser(Steps.phone());
        // Only the phone changes, so the form still carries code 123456, which the server must
        // reject as wrong.
        Steps.type(forget, R.id.et_forget_phone, user.phone);
        forget.findViewById(R.id.btn_submit).performClick();
        Steps.toast("验证码错误");
        assertFalse(forget.isFinishing());
        // After the refusal, the screen stays open and the user's stored password is unchanged.
        assertEquals("", user.pwd);
    }
}
