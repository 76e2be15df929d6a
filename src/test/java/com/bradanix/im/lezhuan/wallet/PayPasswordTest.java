/*
 * Walks the pay-password screens reached from the secure settings: setting, changing and
 * recovering the six-digit pay password, and turning fingerprint payment on and off. Each case
 * logs in a backend user and may seed that account's payPwd along with a masked payPwd in prefs,
 * which the screens take as a password already set. It then drives a screen and checks the toast,
 * the account's payPwd and the stored prefs. submit() is the shared step: type the fields in
 * order, press the button, settle, and read the latest toast.
 */
package com.bradanix.im.lezhuan.wallet;

import android.app.Activity;
import android.view.View;

import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.Server;
import com.bradanix.im.lezhuan.ui.activity.BankCardAddActivity;
import com.bradanix.im.lezhuan.ui.activity.MePayPwdActivity;
import com.bradanix.im.lezhuan.ui.activity.wallet.SecureActivity;
import com.bradanix.im.lezhuan.ui.activity.wallet.SecureForgetActivity;
import com.bradanix.im.lezhuan.ui.activity.wallet.SecureUpdateActivity;
import com.bradanix.im.lezhuan.ui.activity.wallet.ValidatePayPwdActivity;
import com.bradanix.im.lezhuan.ui.activity.wallet.ValidateZhiPwdActivity;
import com.bradanix.im.lezhuan.ui.widget.switchbutton.SwitchButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

import static com.bradanix.im.lezhuan.wallet.Wallets.next;
import static com.bradanix.im.lezhuan.wallet.Wallets.prefs;
import static com.bradanix.im.lezhuan.wallet.Wallets.settle;
import static com.bradanix.im.lezhuan.wallet.Wallets.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PayPasswordTest {
    /** Types the fields, submits and waits for the answer; the latest toast. */
    private static String submit(Activity screen, int button, int[] fields, String... values) throws Exception {
        // fields and values pair by index; extra values are ignored, and too few values throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i++) {
            type(screen, fields[i], values[i]);
        }
        screen.findViewById(button).performClick();
        settle();
        // This is the latest toast shown so far, so a submit that shows none would return the
        // previous one; each case here expects a new text.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void setPayPasswordFromSecureSettingsThenAddACard() throws Exception {
        Backend.User me = Server.login("13655000011");
        ActivityController<SecureActivity> secureScreen = Robolectric.buildActivity(SecureActivity.class).setup();
        SecureActivity secure = secureScreen.get();
        // With no pay password yet, the update row and the validate area are hidden.
        assertEquals(View.GONE, secure.findViewById(R.id.rl_update_pwd).getVisibility());
        assertEquals(View.GONE, secure.findViewById(R.id.ll_validate).getVisibility());
        secure.findViewById(R.id.rl_set_pwd).performClick();
        MePayPwdActivity set = next(secure, MePayPwdActivity.class);
        int[] fields = {R.id.et_pwd, R.id.et_confirm};

        // Five digits fail the length check before the two entries are compared.
        assertEquals("请输入6位支付密码", submit(set, R.id.btn_submit, fields, "12345", "12345"));
        assertEquals("两次输入的密码不一致", submit(set, R.id.btn_submit, fields, "123456", "654321"));
        // The refusals left the account's password empty.
        assertEquals("", me.payPwd);
        assertEquals("支付密码设置成功,请去添加银行卡", submit(set, R.id.btn_submit, fields, "123456", "123456"));
        assertEquals("123456", me.payPwd);
        // prefs keep only a six-star mask, not the digits.
        assertEquals("******", prefs().getString("payPwd", ""));
        // With no card bound yet, success moves on to adding a card.
        next(set, BankCardAddActivity.class);

        // Cycling pause and resume is what makes the settings screen show the password now exists.
        secureScreen.pause().resume();
        assertEquals(View.GONE, secure.findViewById(R.id.rl_set_pwd).getVisibility());
        assertEquals(View.VISIBLE, secure.findViewById(R.id.rl_update_pwd).getVisibility());
        assertEquals(View.VISIBLE, secure.findViewById(R.id.ll_validate).getVisibility());
        Wallets.addCard("中国银行", "6216600000002234", "13655100011");
        set = Wallets.start(MePayPwdActivity.class);
        // Once a card is bound, setting the password ends with the plain success toast and the
        // screen finishes.
        assertEquals("支付密码设置成功", submit(set, R.id.btn_submit, fields, "222222", "222222"));
        assertTrue(set.isFinishing());
    }

    @Test
    public void updatePayPasswordRefusesAWrongOldOne() throws Exception {
        Backend.User me = Server.login("13655000012");
        me.payPwd = "123456";
        // The account holds the password and prefs hold its mask, which is how the screens see one
        // is already set.
        prefs().edit().putString("payPwd", "******").commit();
        SecureActivity secure = Wallets.start(SecureActivity.class);
        secure.findViewById(R.id.rl_update_pwd).performClick();
        SecureUpdateActivity update = next(secure, SecureUpdateActivity.class);
        int[] fields = {R.id.et_oldPwd, R.id.et_newPwd, R.id.et_confirm};

        // The checks run in order: old length, new length, new entries matching, then the
        // backend's answer for a wrong old password.
        assertEquals("请输入6位旧支付密码", submit(update, R.id.btn_confirm, fields, "1234", "654321", "654321"));
        assertEquals("请输入6位新支付密码", submit(update, R.id.btn_confirm, fields, "123456", "6543", "6543"));
        assertEquals("两次输入的新密码不一致", submit(update, R.id.btn_confirm, fields, "123456", "654321", "654320"));
        assertEquals("支付密码错误", submit(update, R.id.btn_confirm, fields, "111111", "654321", "654321"));
        // The wrong old password changed nothing.
        assertEquals("123456", me.payPwd);
        assertEquals("支付密码修改成功", submit(update, R.id.btn_confirm, fields, "123456", "654321", "654321"));
        assertEquals("654321", me.payPwd);
        assertTrue(update.isFinishing());
    }

    @Test
    public void forgetPayPasswordNeedsTheAccountsNameAndIdNumber() throws Exception {
        Server.login("13655000013");
        Wallets.addCard("中国银行", "6216600000003234", "13655100013");
        // The second login returns the account object the rest of the test seeds and reads.
        Backend.User me = Server.login("13655000013");
        me.payPwd = "123456";
        prefs().edit().putString("payPwd", "******").commit();
        SecureActivity secure = Wallets.start(SecureActivity.class);
        secure.findViewById(R.id.rl_get_pwd).performClick();
        SecureForgetActivity forget = next(secure, SecureForgetActivity.class);
        int[] fields = {R.id.et_name, R.id.et_idCard, R.id.et_pwd, R.id.et_confirm};

        // Each refusal differs from the passing input in one field; 11010119900307 fails the id
        // validity check.
        assertEquals("请输入姓名", submit(forget, R.id.btn_confirm, fields, "", Wallets.ID, "654321", "654321"));
        assertEquals("请输入身份证号码", submit(forget, R.id.btn_confirm, fields, "张三", "", "654321", "654321"));
        assertEquals("身份证号不合法，请重新输入", submit(forget, R.id.btn_confirm, fields, "张三", "11010119900307", "654321", "654321"));
        assertEquals("请输入6位新支付密码", submit(forget, R.id.btn_confirm, fields, "张三", Wallets.ID, "65432", "65432"));
        assertEquals("两次输入的新密码不一致", submit(forget, R.id.btn_confirm, fields, "张三", Wallets.ID, "654321", "654320"));
        // A well-formed but different name reaches the backend, which refuses the mismatch, and
        // the password stays 123456.
        assertEquals("姓名或身份证号与账户不符", submit(forget, R.id.btn_confirm, fields, "李四", Wallets.ID, "654321", "654321"));
        assertEquals("123456", me.payPwd);
        assertEquals("支付密码找回成功", submit(forget, R.id.btn_confirm, fields, "张三", Wallets.ID, "654321", "654321"));
        assertEquals("654321", me.payPwd);
    }

    @Test
    public void fingerprintPaymentNeedsThePayPasswordThenAFinger() throws Exception {
        Server.login("13655000014").payPwd = "123456";
        prefs().edit().putString("payPwd", "******").commit();
        // A fingerprint-capable device is set up through Robolectric's shadow, which is returned
        // so the test can report a scan.
        ShadowFingerprintManager finger = Wallets.fingerprintDevice();
        SecureActivity secure = Wallets.start(SecureActivity.class);
        secure.findViewById(R.id.sw_fingerprint).performClick();
        ValidatePayPwdActivity validate = next(secure, ValidatePayPwdActivity.class);

        // No button is pressed: typing the password is enough to start the check, and settle()
        // lets its answer arrive.
        type(validate, R.id.et_password, "111111");
        settle();
        assertEquals("支付密码错误", ShadowToast.getTextOfLatestToast());
        // A wrong password starts no screen.
        assertNull(shadowOf(validate).getNextStartedActivity());
        type(validate, R.id.et_password, "123456");
        settle();
        ValidateZhiPwdActivity zhi = next(validate, ValidateZhiPwdActivity.class);
        // The validate screen finishes as it hands over to the fingerprint screen.
        assertTrue(validate.isFinishing());

        assertEquals("", prefs().getString("zhiPwd", ""));
        // The shadow reports a successful scan to the pending authentication, after which the
        // screen stores ok as zhiPwd.
        finger.authenticationSucceeds();
        settle();
        assertEquals("ok", prefs().getString("zhiPwd", ""));
        assertEquals("指纹支付开通成功", ShadowToast.getTextOfLatestToast());
        assertTrue(zhi.isFinishing());
        secure = Wallets.start(SecureActivity.class);
        assertTrue(((SwitchButton) secure.findViewById(R.id.sw_fingerprint)).isChecked());
        // Pressing the checked switch turns fingerprint payment off at once, clearing zhiPwd with
        // no settle needed.
        secure.findViewById(R.id.sw_fingerprint).performClick();
        assertEquals("", prefs().getString("zhiPwd", ""));
        assertFalse(((SwitchButton) secure.findViewById(R.id.sw_fingerprint)).isChecked());

        // the enrolment screen left with back before a finger was laid on: the sensor stops
        Robolectric.buildActivity(ValidateZhiPwdActivity.class).setup().pause().stop().destroy();
        // The destroyed screen left no authentication pending, so the shadow throws instead of
        // reporting success, and zhiPwd stays empty.
        assertThrows(IllegalStateException.class, finger::authenticationSucceeds);
        assertEquals("", prefs().getString("zhiPwd", ""));
    }
}
