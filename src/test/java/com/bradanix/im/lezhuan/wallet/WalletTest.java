/*
 * Checks the wallet screen's entry points. One test opens the wallet from the main screen and
 * checks the balance text. It then checks that recharge, withdraw and my cards each send a user
 * with no card to the add-card screen with a toast. The other test opens account info before and
 * after a card is bound, and checks its placeholder texts and then its masked name and ID.
 */
package com.bradanix.im.lezhuan.wallet;

import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.Server;
import com.bradanix.im.lezhuan.ui.activity.BankCardAddActivity;
import com.bradanix.im.lezhuan.ui.activity.MainActivity;
import com.bradanix.im.lezhuan.ui.activity.MeAccountInfoActivity;
import com.bradanix.im.lezhuan.ui.activity.MeWalletActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

import static com.bradanix.im.lezhuan.wallet.Wallets.next;
import static com.bradanix.im.lezhuan.wallet.Wallets.text;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class WalletTest {
    @Test
    public void walletFromMineShowsTheBalanceAndWithoutACardLeadsToAddingOne() throws Exception {
        Backend.User me = Server.login("13655000001");
        // 12345 cents is displayed as "¥ 123.45".
        me.money1 = 12345;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ll_my_wallet).performClick();
        MeWalletActivity wallet = next(main, MeWalletActivity.class);

        assertEquals("¥ 123.45", text(wallet, R.id.tv_amount));
        // The same wallet screen is reused. next takes and builds each screen it started in turn.
        for (int id : new int[]{R.id.btn_recharge, R.id.btn_cash, R.id.rl_my_bank}) {
            wallet.findViewById(id).performClick();
            next(wallet, BankCardAddActivity.class);
            assertEquals("您还未添加银行卡,请先添加银行卡", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void accountInfoShowsTheMaskedNameAndIdOrNoneYet() throws Exception {
        // A fresh user has empty realName and idcard, so account info shows the placeholders.
        Server.login("13655000002");
        MeWalletActivity wallet = Wallets.start(MeWalletActivity.class);
        wallet.findViewById(R.id.rl_account_info).performClick();
        MeAccountInfoActivity info = next(wallet, MeAccountInfoActivity.class);
        assertEquals("暂未绑定身份姓名", text(info, R.id.tv_user_id_name));
        assertEquals("暂未绑定身份证号", text(info, R.id.tv_user_id_card));

        // Binding a card sends realName 张三 and the ID number, both from Wallets.
        Wallets.addCard("中国银行", "6216600000001234", "13655100002");
        // The test logs in again before reopening account info from the same wallet screen.
        Server.login("13655000002");
        wallet.findViewById(R.id.rl_account_info).performClick();
        info = next(wallet, MeAccountInfoActivity.class);
        // The name keeps its first character. The ID text keeps only its last four digits, behind
        // 12 stars.
        assertEquals("张***", text(info, R.id.tv_user_id_name));
        assertEquals("************1234", text(info, R.id.tv_user_id_card));
    }
}
