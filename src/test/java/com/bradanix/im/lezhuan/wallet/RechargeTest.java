/*
 * Runs the recharge flow under Robolectric against the in-process backend. The test logs in, binds
 * two cards, opens recharge from the wallet and checks the toasts for a missing amount and a
 * missing code. It then picks the second card, asks for its SMS code and submits. The first submit
 * is refused as unpaid and credits nothing. After the test marks the order paid, a second submit
 * credits 100.00 and opens the detail screen. Finally a freshly started recharge screen shows a
 * check mark on its first row.
 */
package com.bradanix.im.lezhuan.wallet;

import android.view.View;
import android.widget.ListView;

import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.Server;
import com.bradanix.im.lezhuan.ui.activity.MeWalletActivity;
import com.bradanix.im.lezhuan.ui.activity.RechargeActivity;
import com.bradanix.im.lezhuan.ui.activity.RechargeDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

import static com.bradanix.im.lezhuan.wallet.Wallets.next;
import static com.bradanix.im.lezhuan.wallet.Wallets.settle;
import static com.bradanix.im.lezhuan.wallet.Wallets.text;
import static com.bradanix.im.lezhuan.wallet.Wallets.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RechargeTest {
    @Test
    public void rechargeToThePickedCardIsCreditedOnlyOncePaid() throws Exception {
        Backend.User me = Server.login("13655000031");
        // Each card gets its own phone because addCard reads the last code sent to that phone, and
        // checkSms deletes a code once it is used.
        Wallets.addCard("中国工商银行", "6222000011112222", "13655100031");
        Wallets.addCard("招商银行", "6225000033334444", "13655100032");
        MeWalletActivity wallet = Wallets.start(MeWalletActivity.class);
        wallet.findViewById(R.id.btn_recharge).performClick();
        RechargeActivity recharge = next(wallet, RechargeActivity.class);

        recharge.findViewById(R.id.btn_sms_code).performClick();
        assertEquals("金额无效，请重新输入", ShadowToast.getTextOfLatestToast());
        recharge.findViewById(R.id.btn_submit).performClick();
        assertEquals("请输入正确的验证码", ShadowToast.getTextOfLatestToast());

        ListView cards = recharge.findViewById(R.id.listview);
        // Position 1 is the second card bound, 招商银行 ending 6225000033334444, so the detail screen
        // later shows 尾号34444.
        cards.getAdapter().getView(1, null, cards).findViewById(R.id.rl_item).performClick();
        type(recharge, R.id.et_amount, "100");
        recharge.findViewById(R.id.btn_sms_code).performClick();
        settle();
        // The code was sent to the picked card's phone, 13655100032, not to the login phone.
        String code = Server.BACKEND.lastSms("13655100032");
        type(recharge, R.id.et_sms_code, code);
        recharge.findViewById(R.id.btn_submit).performClick();
        settle();
        assertEquals("订单未支付", ShadowToast.getTextOfLatestToast());
        // money1 is in cents, so 0 means the unpaid order added nothing.
        assertEquals(0, me.money1);
        assertNull(shadowOf(recharge).getNextStartedActivity());

        // The test calls the backend's wallet directly to mark the user's latest order as paid.
        Server.BACKEND.wallet.markPaid(Server.BACKEND.wallet.lastOrder(me.id));
        recharge.findViewById(R.id.btn_submit).performClick();
        settle();
        // 100 yuan is 10000 cents.
        assertEquals(10000, me.money1);
        RechargeDetailActivity detail = next(recharge, RechargeDetailActivity.class);
        assertEquals("招商银行 尾号34444", text(detail, R.id.tv_bank));
        assertEquals("￥100.00", text(detail, R.id.tv_amount));
        assertEquals("充值成功", text(detail, R.id.tv_message));
        // The screen's own start helper gets the raw amount "100", and the screen shows it as
        // ￥100.00.
        RechargeDetailActivity.actionActivity(recharge, "招商银行 尾号34444", "100", "充值成功");
        assertEquals("￥100.00", text(next(recharge, RechargeDetailActivity.class), R.id.tv_amount));

        ListView again = Wallets.start(RechargeActivity.class).findViewById(R.id.listview);
        assertEquals(View.VISIBLE, again.getAdapter().getView(0, null, again).findViewById(R.id.img_checked).getVisibility());
    }
}
