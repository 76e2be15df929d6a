/*
 * Covers the wallet's bank-card flows: picking a bank, adding a card through ordered field checks
 * and an SMS code, and listing and unbinding a card reached from the wallet. Screens are started
 * through Wallets helpers, and next() follows the activity a screen started. settle() is called
 * after each step that talks to the backend, before its result is checked. prefs() reads the
 * values the screens store locally, and the logged-in backend user shows what reached the account.
 */
package com.bradanix.im.lezhuan.wallet;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.Server;
import com.bradanix.im.lezhuan.ui.activity.BankAvailableListActivity;
import com.bradanix.im.lezhuan.ui.activity.BankCardAddActivity;
import com.bradanix.im.lezhuan.ui.activity.BankCardListActivity;
import com.bradanix.im.lezhuan.ui.activity.MeWalletActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

import static com.bradanix.im.lezhuan.wallet.Wallets.next;
import static com.bradanix.im.lezhuan.wallet.Wallets.prefs;
import static com.bradanix.im.lezhuan.wallet.Wallets.settle;
import static com.bradanix.im.lezhuan.wallet.Wallets.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BankCardTest {
    private static View row(ListView list, int position) {
        // The row is built from the adapter rather than the laid-out ListView, so it reflects the
        // adapter's data even before layout.
        return list.getAdapter().getView(position, null, list);
    }

    private static String rowText(ListView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    @Test
    public void addACardWithTheSmsCodeAfterTheChecksInOrder() throws Exception {
        Backend.User me = Server.login("13655000021");
        synchronized (Server.BACKEND) { // the bank list's screen left before its answer came
            Robolectric.buildActivity(BankAvailableListActivity.class).setup().destroy();
        }
        // The destroyed screen's pending work is settled here, before the add flow starts, so it
        // cannot mix with that flow's requests.
        settle();
        BankCardAddActivity add = Wallets.start(BankCardAddActivity.class);
        add.findViewById(R.id.ll_bank_list).performClick();
        BankAvailableListActivity banks = next(add, BankAvailableListActivity.class);
        ListView list = banks.findViewById(R.id.listView);
        // Thirteen banks are offered, with 中国工商银行 first.
        assertEquals(13, list.getAdapter().getCount());
        assertEquals("中国工商银行", rowText(list, 0, R.id.tv_bank_name));

        // each check's toast, then the field typed to pass it
        String[] toasts = {"请输入姓名", "请输入身份证号码", "身份证号不合法，请重新输入", "请输入银行卡号", "请输入手机号码",
                "手机号码不合法，请重新输入"};
        // toasts, fields and values line up by index: after the i-th refusal the i-th field gets
        // the i-th value, so the next submit reaches the next check. For example, 11010119900307
        // clears the empty id check but trips the validity one, which Wallets.ID then passes; the
        // 10-digit phone does the same for the phone checks.
        int[] fields = {R.id.et_name, R.id.et_idCard, R.id.et_idCard, R.id.et_bankNo, R.id.et_phone, R.id.et_phone};
        String[] values = {"张三", "11010119900307", Wallets.ID, "6225000011112222", "1365510002", "13655100021"};
        for (int i = 0; i < toasts.length; i++) {
            add.findViewById(R.id.btn_submit).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            type(add, fields[i], values[i]);
        }
        // The bank field has no check in the sequence and is filled before the submit that reaches
        // the backend.
        type(add, R.id.et_bankInfo, "招商银行");
        add.findViewById(R.id.btn_submit).performClick();
        settle();
        assertEquals("添加成功,等待验证码", ShadowToast.getTextOfLatestToast());
        // Once the backend accepts the card, the SMS code area is shown and the second submit
        // button takes over.
        assertEquals(View.VISIBLE, add.findViewById(R.id.ll_code).getVisibility());

        add.findViewById(R.id.btn_submit2).performClick();
        assertEquals("请输入短信验证码", ShadowToast.getTextOfLatestToast());
        String code = Server.BACKEND.lastSms("13655100021");
        // Picks a code sure to differ from the one sent: 111111 if the sent code is 000000,
        // otherwise 000000.
        type(add, R.id.et_smsCode, code.equals("000000") ? "111111" : "000000");
        add.findViewById(R.id.btn_submit2).performClick();
        settle();
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        // A wrong code keeps the screen open for another try.
        assertFalse(add.isFinishing());
        type(add, R.id.et_smsCode, code);
        add.findViewById(R.id.btn_submit2).performClick();
        settle();
        assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
        assertTrue(add.isFinishing());
        // Success writes the name and id number both to the backend account and to local prefs.
        assertEquals("张三", me.realName);
        assertEquals(Wallets.ID, me.idcard);
        assertEquals("张三", prefs().getString("realName", ""));
        assertEquals(Wallets.ID, prefs().getString("idCard", ""));
    }

    @Test
    public void myCardsFromTheWalletAndUnbindingOne() throws Exception {
        Server.login("13655000022");
        Wallets.addCard("招商银行", "6225000011113333", "13655100022");
        MeWalletActivity wallet = Wallets.start(MeWalletActivity.class);
        wallet.findViewById(R.id.rl_my_bank).performClick();
        BankCardListActivity cards = next(wallet, BankCardListActivity.class);
        ListView list = cards.findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("招商银行", rowText(list, 0, R.id.tv_bank_name));
        // Only the last four digits of 6225000011113333 are shown.
        assertEquals("3333", rowText(list, 0, R.id.tv_bank_number));
        // Listing the cards leaves a bankNo value in prefs, which the unbind later clears.
        assertEquals("abc", prefs().getString("bankNo", ""));

        row(list, 0).findViewById(R.id.ll_unbind).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("确定要解绑这张银行卡吗？", shadowOf(dialog).getMessage());
        // Confirming with the positive button sends the unbind, and settle() lets its answer
        // arrive.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("解绑成功", ShadowToast.getTextOfLatestToast());
        // The same adapter now reports zero rows, so the list refreshes in place.
        assertEquals(0, list.getAdapter().getCount());
        assertEquals("", prefs().getString("bankNo", ""));
    }
}
