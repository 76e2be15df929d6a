/*
 * Checks the trade record screen. recordsOf seeds a user through direct posts (withdrawals, a paid
 * recharge, a red packet sent) and opens the screen from the wallet. rows and row read the data
 * adapter inside the list's header/footer wrapper. The first test covers the year header, pages of
 * 50 newest first, the load-more footer, the in and out tabs, and a page that arrives after the
 * tab has changed. The second test opens the detail screen of the first three rows.
 */
package com.bradanix.im.lezhuan.wallet;

import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.Server;
import com.bradanix.im.lezhuan.network.RequestManager;
import com.bradanix.im.lezhuan.redpackage.RedPackageStateActivity;
import com.bradanix.im.lezhuan.ui.activity.MeWalletActivity;
import com.bradanix.im.lezhuan.ui.activity.wallet.TradeDetailActivity;
import com.bradanix.im.lezhuan.ui.activity.wallet.TradeRecordActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import backend.Backend;

import static com.bradanix.im.lezhuan.wallet.Wallets.next;
import static com.bradanix.im.lezhuan.wallet.Wallets.post;
import static com.bradanix.im.lezhuan.wallet.Wallets.settle;
import static com.bradanix.im.lezhuan.wallet.Wallets.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TradeRecordTest {
    /**
     * A user with that many withdrawals of 0.01, then a paid recharge of 1.00, then a red packet of
     * 1.00 sent; the trade records screen opened from the wallet.
     */
    private static TradeRecordActivity recordsOf(String phone, int withdrawals) throws Exception {
        // 10000 cents gives a balance of 100.00 before any trade.
        Backend.User me = Server.login(phone);
        me.money1 = 10000;
        me.payPwd = "123456";
        // For example, 13655000051 gives 13655100051, so every test user's card has a phone
        // different from the login phone.
        String cardPhone = phone.replace("136550", "136551");
        Wallets.addCard("中国工商银行", "6222000011117777", cardPhone);
        for (int i = 0; i < withdrawals; i++) {
            post("pay_ti_xian", "price", "0.01", "bankCard", "6222000011117777", "payPwd", "123456");
        }
        // The answer carries merchanOrderNo and resToken. The confirm below needs both.
        JsonObject order = post("pay_start", "price", "1.00", "bankCard", "6222000011117777", "payType", "3");
        String orderNo = order.get("merchanOrderNo").getAsString();
        // The order is marked paid before the confirm, so the recharge goes through as paid.
        Server.BACKEND.wallet.markPaid(orderNo);
        post("pay_start_confirm", "verifyCode", Server.BACKEND.lastSms(cardPhone),
                "resToken", order.get("resToken").getAsString(), "merchanOrderNo", orderNo);
        // The packet goes to a new user created without a phone.
        post("redpackage_fa", "payPwd", "123456", "type", "1", "money", "1.00", "count", "1", "toType", "2",
                "toId", Server.BACKEND.newUser(null).id, "message", "hi");

        MeWalletActivity wallet = Wallets.start(MeWalletActivity.class);
        wallet.findViewById(R.id.rl_trade_record).performClick();
        return next(wallet, TradeRecordActivity.class);
    }

    /**
     * The list's own adapter also counts the footer. The wrapped adapter counts only the trade
     * rows.
     */
    private static ListAdapter rows(TradeRecordActivity record) {
        return ((HeaderViewListAdapter) ((ListView) record.findViewById(R.id.listView)).getAdapter()).getWrappedAdapter();
    }

    /**
     * Each call inflates a new row view, because convertView is null.
     */
    private static String row(TradeRecordActivity record, int position, int id) {
        return ((TextView) rows(record).getView(position, null, null).findViewById(id)).getText().toString();
    }

    @Test
    public void thisYearsTradesInThreeTabsFiftyAPage() throws Exception {
        // 51 withdrawals, 1 recharge and 1 red packet make 53 records. Only the first 50 fit the
        // first page.
        TradeRecordActivity record = recordsOf("13655000051", 51);
        ListView list = record.findViewById(R.id.listView);
        // The header's right text is the current year, which matches the test name's "this year's"
        // trades.
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)), record.getHeadRightTextView().getText().toString());
        assertEquals(50, rows(record).getCount());
        // Newest first: the red packet was sent last, then comes the recharge, then the
        // withdrawals.
        assertEquals("乐转红包-发红包", row(record, 0, R.id.tv_name));
        assertEquals("-1.00", row(record, 0, R.id.tv_money));
        assertEquals("充值", row(record, 1, R.id.tv_name));
        assertEquals("+1.00", row(record, 1, R.id.tv_money));
        assertEquals("提现", row(record, 2, R.id.tv_name));
        assertEquals("-0.02", row(record, 2, R.id.tv_money)); // 0.01 and its fee

        assertEquals(1, list.getFooterViewsCount());
        // The last item of the wrapping adapter is the footer. Clicking it loads the next page.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
        settle();
        // The second page adds the remaining 3 rows. Since nothing is left, the footer is removed.
        assertEquals(53, rows(record).getCount());
        assertEquals(0, list.getFooterViewsCount());

        record.findViewById(R.id.tv_in).performClick();
        settle();
        // Only the recharge is incoming, so the tab has 1 row and no more pages.
        assertEquals(1, rows(record).getCount());
        assertEquals("充值", row(record, 0, R.id.tv_name));
        record.findViewById(R.id.tv_out).performClick();
        settle();
        // 51 withdrawals plus the red packet make 52 outgoing records. The first page again shows
        // 50 with a footer.
        assertEquals(50, rows(record).getCount());
        assertEquals(1, list.getFooterViewsCount());

        // a tab chosen while a load-more is on its way: the late page is not shown under it
        Field f = RequestManager.class.getDeclaredField("sRequestQueue");
        // The queue is a private static field of RequestManager, so it is read by reflection.
        f.setAccessible(true);
        // The latch opens once a request's network dispatch has finished, meaning the load-more's
        // answer has reached the app.
        CountDownLatch answered = new CountDownLatch(1);
        RequestQueue.RequestEventListener listener = (request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_NETWORK_DISPATCH_FINISHED) {
                answered.countDown();
            }
        };
        ((RequestQueue) f.get(null)).addRequestEventListener(listener);
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
        // The wait's result is not checked. After 30 s the test goes on either way.
        answered.await(30, TimeUnit.SECONDS);
        ((RequestQueue) f.get(null)).removeRequestEventListener(listener);
        // Backend answers each request inside synchronized(this). Holding the same monitor here
        // keeps the in tab's request from being answered.
        synchronized (Server.BACKEND) { // the new tab's answer waits
            record.findViewById(R.id.tv_in).performClick();
            // Idling the main looper delivers the late out page. The count stays 50 instead of 52,
            // so that page was not appended under the in tab.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(50, rows(record).getCount());
        }
        // Releasing the monitor lets the in tab's answer arrive. Its single row leaves no footer.
        settle();
        assertEquals("充值", row(record, 0, R.id.tv_name));
        assertEquals(0, list.getFooterViewsCount());
    }

    @Test
    public void tradeDetailsStatusAndTheRedPacketBehindARow() throws Exception {
        // With one withdrawal the rows are, in order: red packet, recharge, withdrawal.
        TradeRecordActivity record = recordsOf("13655000052", 1);
        String[] statuses = {"支付成功", "充值成功", "提现处理中"};
        for (int i = 0; i < statuses.length; i++) {
            rows(record).getView(i, null, null).performClick();
            TradeDetailActivity detail = next(record, TradeDetailActivity.class);
            assertEquals(statuses[i], text(detail, R.id.tv_status));
            // Only the red packet's detail shows the link to the packet behind it.
            assertEquals(i == 0 ? View.VISIBLE : View.GONE, detail.findViewById(R.id.ll_detail).getVisibility());
            if (i == 0) {
                // Clicking the link opens the red packet state screen, and next asserts its class.
                detail.findViewById(R.id.ll_detail).performClick();
                settle();
                next(detail, RedPackageStateActivity.class);
            }
        }
    }
}
