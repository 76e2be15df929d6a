/*
 * Drives withdrawal from the wallet under Robolectric against the in-process backend.
 * cashFromTheWallet seeds the balance, the pay password and two cards, then opens the withdraw
 * screen. withPassword and withFingerprint then submit an amount through the pay-password dialog
 * or the fingerprint dialog. The tests check the toasts for a bad amount, a short balance and a
 * wrong password, and the balance in cents after the 1% fee. They also check the detail screen and
 * that a closed or abandoned fingerprint dialog leaves the sensor idle.
 */
package com.bradanix.im.lezhuan.wallet;

import android.Manifest;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.Server;
import com.bradanix.im.lezhuan.ui.activity.BankCashActivity;
import com.bradanix.im.lezhuan.ui.activity.BankCashDetailActivity;
import com.bradanix.im.lezhuan.ui.activity.MainActivity;
import com.bradanix.im.lezhuan.ui.activity.MeWalletActivity;
import com.bradanix.im.lezhuan.utils.SystemUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

import static com.bradanix.im.lezhuan.wallet.Wallets.next;
import static com.bradanix.im.lezhuan.wallet.Wallets.settle;
import static com.bradanix.im.lezhuan.wallet.Wallets.text;
import static com.bradanix.im.lezhuan.wallet.Wallets.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WithdrawTest {
    private static BankCashActivity cashFromTheWallet(String phone, long cents) throws Exception {
        Backend.User me = Server.login(phone);
        // cents sets the balance directly, for example 10000 for 100.00.
        me.money1 = cents;
        me.payPwd = "123456";
        // 13655000041 gives card phones 13655100041 and 13655200041, so each card's SMS code is
        // read from its own phone.
        Wallets.addCard("中国工商银行", "6222000011115555", phone.replace("136550", "136551"));
        Wallets.addCard("招商银行", "6225000033336666", phone.replace("136550", "136552"));
        // The storage permission is granted before MainActivity starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Wallets.start(MainActivity.class);
        main.findViewById(R.id.ll_my_wallet).performClick();
        MeWalletActivity wallet = next(main, MeWalletActivity.class);
        wallet.findViewById(R.id.btn_cash).performClick();
        return next(wallet, BankCashActivity.class);
    }

    /** Types the amount, submits and enters six digits in the pay-password dialog. */
    private static void withPassword(BankCashActivity cash, String amount, String password) throws Exception {
        type(cash, R.id.et_amount, amount);
        cash.findViewById(R.id.btn_submit).performClick();
        // The dialog is the one the submit opened. The method relies on typing six digits into it
        // to send the withdrawal, and settle waits for the answer.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_password)).setText(password);
        settle();
    }

    /** The fingerprint dialog for that amount, on a device turned on for fingerprint payment. */
    private static ShadowFingerprintManager withFingerprint(BankCashActivity cash, String amount) throws Exception {
        // The "zhiPwd" preference is set to "ok" ahead of the submit, and the fingerprint device
        // is set up below.
        Wallets.prefs().edit().putString("zhiPwd", "ok").commit();
        ShadowFingerprintManager finger = Wallets.fingerprintDevice();
        // deviceInfo joins the Android ID, the model and "false" with underscores.
        Wallets.post("user_validate_pay_pwd", "payPwd", "123456", "deviceInfo",
                SystemUtil.getAndroidID(cash) + "_" + SystemUtil.getSystemModel() + "_false");
        type(cash, R.id.et_amount, amount);
        cash.findViewById(R.id.btn_submit).performClick();
        return finger;
    }

    @Test
    public void withdrawWithThePayPasswordDialogShowsTheTipsAndChargesTheirFee() throws Exception {
        BankCashActivity cash = cashFromTheWallet("13655000041", 10000);
        Backend.User me = Server.BACKEND.userByPhone("13655000041");
        // No amount has been typed yet, so the submit is refused with a toast.
        cash.findViewById(R.id.btn_submit).performClick();
        assertEquals("金额无效，请重新输入", ShadowToast.getTextOfLatestToast());
        ListView cards = cash.findViewById(R.id.listView);
        // Position 1 picks the second card, 招商银行 ending 6225000033336666.
        cards.getAdapter().getView(1, null, cards).findViewById(R.id.rl_item).performClick();

        // the tips' rule: a fee of 1% (a part of a cent counted whole), taken from the balance on top of the amount
        assertEquals("提现手续费为提现金额的1%，不足1分的部分按1分计", text(cash, R.id.tv_tips1));
        assertEquals("手续费从零钱中另行扣除，提现金额全额到账", text(cash, R.id.tv_tips2));
        // 100.00 plus its 1.00 fee is 101.00, which is more than the 100.00 balance.
        withPassword(cash, "100", "123456");
        assertEquals("零钱余额不足", ShadowToast.getTextOfLatestToast());
        withPassword(cash, "30", "654321");
        assertEquals("支付密码错误", ShadowToast.getTextOfLatestToast());
        // Neither refused try changed the balance or opened a screen.
        assertEquals(10000, me.money1);
        assertNull(shadowOf(cash).getNextStartedActivity());
        withPassword(cash, "30", "123456");
        // 30.00 plus a 0.30 fee is 30.30, and 10000 − 3030 = 6970.
        assertEquals(6970, me.money1);
        BankCashDetailActivity detail = next(cash, BankCashDetailActivity.class);
        assertEquals("招商银行 尾号36666", text(detail, R.id.tv_bank));
        assertEquals("￥30.00", text(detail, R.id.tv_amount));
        assertEquals("￥0.30", text(detail, R.id.tv_service));

        // the screen's own start helper hands on what it shows
        BankCashDetailActivity.actionActivity(cash, "招商银行 尾号36666", "30", "0.30");
        assertEquals("￥30.00", text(next(cash, BankCashDetailActivity.class), R.id.tv_amount));
    }

    @Test
    public void withdrawWithAFingerprintWhenItIsOn() throws Exception {
        BankCashActivity cash = cashFromTheWallet("13655000042", 10000);
        // The amount is 25.50. Its 1% fee is 0.255, counted up to 0.26, and 10000 − 2576 = 7424.
        ShadowFingerprintManager finger = withFingerprint(cash, "25.5");
        // The fingerprint dialog offers a way over to the pay password.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.ll_pay_pwd));
        // This succeeds only while the app's authentication call is pending. It triggers the app's
        // success callback.
        finger.authenticationSucceeds();
        settle();
        assertEquals(7424, Server.BACKEND.userByPhone("13655000042").money1);
        BankCashDetailActivity detail = next(cash, BankCashDetailActivity.class);
        assertEquals("￥25.50", text(detail, R.id.tv_amount));
        assertEquals("￥0.26", text(detail, R.id.tv_service));
    }

    /** Closing the fingerprint dialog, or turning to the pay password, stops the sensor: one withdrawal. */
    @Test
    public void theSensorStopsWhenTheFingerprintDialogIsClosedOrLeft() throws Exception {
        BankCashActivity cash = cashFromTheWallet("13655000043", 10000);
        ShadowFingerprintManager finger = withFingerprint(cash, "10");
        ShadowDialog.getLatestDialog().findViewById(R.id.img_close).performClick();
        settle();
        // The throw shows that closing the dialog left no authentication pending.
        assertThrows(IllegalStateException.class, finger::authenticationSucceeds);
        // Submitting again reopens the fingerprint dialog, and ll_pay_pwd then turns it into the
        // pay-password dialog.
        cash.findViewById(R.id.btn_submit).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_pay_pwd).performClick();
        settle();
        // Leaving for the password also stopped the sensor.
        assertThrows(IllegalStateException.class, finger::authenticationSucceeds);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_password)).setText("123456");
        settle();
        // 10.00 plus a 0.10 fee is 10.10, and 10000 − 1010 = 8990. Exactly one withdrawal was
        // charged.
        assertEquals(8990, Server.BACKEND.userByPhone("13655000043").money1);
    }
}
