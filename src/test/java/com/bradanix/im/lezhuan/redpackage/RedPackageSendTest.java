/*
 * Drives red-packet sending end to end under Robolectric: the chat plugin opens the private or
 * group settings screen, the screen checks its input and takes payment by pay password or
 * fingerprint against the test backend, and its result goes back through the plugin into the chat
 * history. The helpers start each screen only once its balance has loaded, fill fields and press
 * submit, then enter the password and wait for the screen to finish. SealConst.money is shared
 * static state: the helpers reset it to -1 before each screen, and the assertions read it in yuan
 * while the backend's money1 is in cents.
 */
package com.bradanix.im.lezhuan.redpackage;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.SealConst;
import com.bradanix.im.lezhuan.Server;
import com.bradanix.im.lezhuan.utils.SystemUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import io.rong.imkit.RongExtension;
import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import backend.Backend.User;

import static io.rong.imlib.model.Conversation.ConversationType.GROUP;
import static io.rong.imlib.model.Conversation.ConversationType.PRIVATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RedPackageSendTest {

    /** Job 1 (the private chat's way is job 2's): the group's screen, another chat type, a result without packet. */
    @Test
    public void pluginOpensTheSettingsOfTheChat() {
        Fragment chat = Packets.chat();
        RedPackagePlugin plugin = Packets.plugin(GROUP, RedPackagePlugin.class);
        plugin.onClick(chat, new RongExtension(chat, GROUP, "g1"));
        // The group plugin starts its settings screen for a result and passes the group id as
        // TO_ID.
        ShadowActivity.IntentForResult started = shadowOf(chat.getActivity()).getNextStartedActivityForResult();
        assertEquals(RedPackageSettingGroupActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("g1", started.intent.getStringExtra("TO_ID"));

        // A discussion chat has no packet screen, so the plugin only shows the unsupported toast.
        Packets.plugin(Conversation.ConversationType.DISCUSSION, RedPackagePlugin.class)
                .onClick(chat, new RongExtension(chat, Conversation.ConversationType.DISCUSSION, "d1"));
        assertEquals("不支持该红包功能", ShadowToast.getTextOfLatestToast());
        // An OK result whose intent has no "data" extra gives the retry toast instead of a
        // message.
        plugin.onActivityResult(RedPackagePlugin.REDPACKAGE_SETTING_GROUP, Activity.RESULT_OK, new Intent());
        assertEquals("发红包异常，请重试", ShadowToast.getTextOfLatestToast());
    }

    /** Job 2: from the plugin, a private packet paid by pay password leaves the balance and lands in the chat. */
    @Test
    public void sendInAPrivateChat() throws Exception {
        User me = Packets.login(Packets.user(5000), true);
        User friend = Packets.user(0);
        Fragment chat = Packets.chat();
        RongExtension panel = new RongExtension(chat, PRIVATE, friend.id);
        Packets.plugin(PRIVATE, RedPackagePlugin.class).onClick(chat, panel);
        // Builds the private screen from the intent the plugin started, so it gets the friend's id
        // as the plugin set it.
        Activity screen = start(shadowOf(chat.getActivity()).getNextStartedActivity());
        // The backend's 5000 cents show on the screen as 50 yuan.
        assertEquals(50f, SealConst.money, 0);
        submit(screen, R.id.et_amount, "12.34", "新年快乐");
        pay(screen);
        // 12.34 yuan is 1234 cents, taken from the sender's backend balance.
        assertEquals(5000 - 1234, me.money1);

        // Hands the screen's result code and intent to the panel, as the chat would when the
        // screen closes.
        panel.onActivityPluginResult(RedPackagePlugin.REDPACKAGE_SETTING_SINGLE, shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
        RedPackageMessage sent = (RedPackageMessage) Packets.history(PRIVATE, friend.id, "LZ:RedPackageFaMsg").get(0).getContent();
        // The summary has the count and the total: one packet of 12.34.
        assertEquals("新年快乐|12.34|1个红包，共12.34元", sent.getMessage() + "|" + sent.getMoney() + "|" + sent.getResMsg());
        // Read as the receiver, the backend's packet record names the sender as uid.
        assertEquals(me.id, Packets.post(friend, "redpackage_status", "redPackageId", sent.getRedPackageId())
                .getAsJsonObject("redPackage").get("uid").getAsString());
    }

    /** Job 3: 拼手气, 普通 (the whole total leaves the local balance) and a packet for a member picked from the list. */
    @Test
    public void sendInAGroup() throws Exception {
        User me = Packets.login(Packets.user(10000), true);
        User ann = Packets.user(0);
        String group = Packets.group(me, ann, Packets.user(0));
        Activity screen = group(group);
        // In the default 拼手气 mode this field holds the total for all packets.
        text(screen, R.id.et_shouqi, "3.00");
        submit(screen, R.id.et_count, "3", "");
        pay(screen);
        assertEquals("3个红包，共3.00元", result(screen).getResMsg());
        // 3.00 yuan is 300 cents whatever the split.
        assertEquals(10000 - 300, me.money1);

        screen = group(group);
        // 普通 mode takes an amount per packet, so 1.10 times 3 packets is 3.30.
        screen.findViewById(R.id.tv_shouqi).performClick();
        text(screen, R.id.et_putong, "1.10"); // 3.30 to the cent
        submit(screen, R.id.et_count, "3", "");
        pay(screen);
        // 100.00 - 3.00 - 3.30 leaves 93.70 yuan.
        assertEquals(93.7f, SealConst.money, 0.001);
        // 300 + 330 = 630 cents spent over both packets.
        assertEquals(10000 - 630, me.money1);

        screen = group(group);
        screen.findViewById(R.id.ll_select).performClick(); // the picker answers ann (SelectMemberListTest picks)
        // Answers the member picker with a tilde-separated member string that starts with ann's id
        // and name.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("memberId", ann.id + "~" + ann.name + "~~"));
        text(screen, R.id.et_shouqi, "1.00");
        screen.findViewById(R.id.btn_submit).performClick();
        pay(screen);
        RedPackageMessage directed = result(screen);
        // The message shows only the first five characters of ann's name followed by "...", so her
        // name must be at least five characters long.
        assertEquals("专属:[" + ann.name.substring(0, 5) + "...]", directed.getMessage());
        // The backend records ann as toUid, the only member who may take this packet.
        assertEquals(ann.id, Packets.post(ann, "redpackage_status", "redPackageId", directed.getRedPackageId())
                .getAsJsonObject("redPackage").get("toUid").getAsString());
    }

    /** The private screen's checks in order, the backend's refusal of a wrong pay password or of an unknown fingerprint device. */
    @Test
    public void privateScreenChecksAndRefusals() throws Exception {
        User me = Packets.login(Packets.user(1000), false);
        Activity screen = start(new Intent().putExtra("TO_ID", Packets.user(0).id));
        EditText amount = screen.findViewById(R.id.et_amount);
        amount.setText("12.34");
        // Typing "5" over the selected "12" gives 5.34, which shows the field accepts an edit
        // inside the number.
        amount.getText().replace(0, 2, "5"); // "12" selected and typed over
        assertEquals("5.34", amount.getText().toString());
        submit(screen, R.id.et_amount, "", "");
        assertEquals("金额无效，请重新输入", ShadowToast.getTextOfLatestToast());
        // Twenty-one characters are more than the ten a packet name may have.
        submit(screen, R.id.et_amount, "5", "一二三四五六七八九十一二三四五六七八九十一");
        assertEquals("红包名称请不要超过10个字", ShadowToast.getTextOfLatestToast());
        submit(screen, R.id.et_amount, "1000000", "");
        assertEquals("单个红包金额过大", ShadowToast.getTextOfLatestToast());
        // Each later step sets one more preference, so every alert shows the first check that
        // still fails.
        Packets.prefs().putString("payPwd", "").commit();
        submit(screen, R.id.et_amount, "20", "");
        assertEquals("请先设置支付密码", alert().getMessage().toString());
        Packets.prefs().putString("payPwd", "******").commit();
        submit(screen, R.id.et_amount, "20", "");
        assertEquals("该功能需要先添加银行卡", alert().getMessage().toString());
        Packets.prefs().putString("idCard", "110101199003077777").putString("bankNo", "abc").commit();
        submit(screen, R.id.et_amount, "20", "");
        // 20 yuan is 2000 cents, more than the 1000 balance.
        assertEquals("零钱不够发红包", alert().getTitle().toString());
        submit(screen, R.id.et_amount, "5", "");
        // A wrong password reaches the backend, which refuses it, so the balance stays at 1000.
        Packets.pay("654321");
        Server.await(() -> "支付密码错误".equals(ShadowToast.getTextOfLatestToast()));

        // With zhiPwd set, submit opens the fingerprint dialog instead of the password entry.
        Packets.prefs().putString("zhiPwd", "ok").commit();
        Application app = RuntimeEnvironment.getApplication();
        ShadowFingerprintManager finger = Packets.fingerprint();
        submit(screen, R.id.et_amount, "2", "");
        finger.authenticationSucceeds();
        // The backend has no record of this device, so even a matching finger is refused.
        Server.await(() -> "该设备未开通指纹支付".equals(ShadowToast.getTextOfLatestToast()));
        // Registers the device under the string the app builds: Android id, system model and
        // "false", joined by underscores.
        Packets.post(me, "user_validate_pay_pwd", "payPwd", "123456", "deviceInfo",
                SystemUtil.getAndroidID(app) + "_" + SystemUtil.getSystemModel() + "_false");
        submit(screen, R.id.et_amount, "2", "");
        finger.authenticationSucceeds();
        Server.await(screen::isFinishing);
        // Only the last 2 yuan went through: 1000 - 200 = 800 cents.
        assertEquals(800, me.money1);
    }

    /** Closing the fingerprint dialog or switching to the pay password stops the sensor: a later touch sends nothing. */
    @Test
    public void fingerprintStopsWithItsDialog() throws Exception {
        User me = Packets.login(Packets.user(1000), true);
        Packets.prefs().putString("zhiPwd", "ok").commit();
        ShadowFingerprintManager finger = Packets.fingerprint();
        Activity single = start(new Intent().putExtra("TO_ID", Packets.user(0).id));
        // The group screen gets its total now; each submit in the loop supplies only the count.
        Activity group = group(Packets.group(me, Packets.user(0)));
        text(group, R.id.et_shouqi, "1.00");
        // Each way of leaving the dialog is tried on both screens.
        for (int button : new int[] {R.id.img_close, R.id.ll_pay_pwd}) {
            submit(single, R.id.et_amount, "1", "");
            touch(button, finger);
            submit(group, R.id.et_count, "1", "");
            touch(button, finger);
        }
        // No packet was paid, so the balance is untouched.
        assertEquals(1000, me.money1);
    }

    /** A packet the IM server doesn't take stays in the chat as failed, private and group, to be sent again. */
    @Test
    public void unsentPacketStaysFailed() throws Exception {
        // A zero balance is enough here, because the plugin's result path does not pay.
        User me = Packets.login(Packets.user(0), true);
        Fragment chat = Packets.chat();
        // Replaces the IM connection, so every send that follows fails; the callbacks ignore how
        // the connect itself ends.
        RongIM.connect("", new RongIMClient.ConnectCallback() { // the IM connection is lost
            @Override
            public void onTokenIncorrect() {
            }

            @Override
            public void onSuccess(String userId) {
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
            }
        });
        for (Conversation.ConversationType type : new Conversation.ConversationType[] {PRIVATE, GROUP}) {
            RedPackagePlugin plugin = Packets.plugin(type, RedPackagePlugin.class);
            plugin.onClick(chat, new RongExtension(chat, type, "t" + me.id));
            // The request code matches the chat type, and "data" carries a ready packet message,
            // as a settings screen would return it.
            plugin.onActivityResult(type == PRIVATE ? RedPackagePlugin.REDPACKAGE_SETTING_SINGLE : RedPackagePlugin.REDPACKAGE_SETTING_GROUP,
                    Activity.RESULT_OK, new Intent().putExtra("data", Packets.message(me, "1", "发财", "", "")));
            // Runs the queued failure callback so the history shows the final sent status.
            shadowOf(Looper.getMainLooper()).idle(); // the IM server's refusal
            assertEquals(Message.SentStatus.FAILED, Packets.history(type, "t" + me.id, "LZ:RedPackageFaMsg").get(0).getSentStatus());
        }
        Packets.login(me, true);
    }

    /** The group screen's count checks in order, before the amount's. */
    @Test
    public void groupScreenChecks() throws Exception {
        User me = Packets.login(Packets.user(1000), true);
        Activity screen = group(Packets.group(me, Packets.user(0)));
        // The amount is valid, so only the count can trigger the toasts below.
        text(screen, R.id.et_shouqi, "1");
        submit(screen, R.id.et_count, "", "");
        assertEquals("请输入红包个数", ShadowToast.getTextOfLatestToast());
        submit(screen, R.id.et_count, "0", "");
        assertEquals("红包个数无效，请重新输入", ShadowToast.getTextOfLatestToast());
        submit(screen, R.id.et_count, "101", "");
        assertEquals("红包上限最多100个", ShadowToast.getTextOfLatestToast());
        // With an empty amount and a valid count of 2, the amount toast appears, which shows the
        // count is checked first.
        text(screen, R.id.et_shouqi, "");
        submit(screen, R.id.et_count, "2", "");
        assertEquals("金额无效，请重新输入", ShadowToast.getTextOfLatestToast());
    }

    /** Taps that view of the fingerprint dialog; the sensor then has nothing to answer. */
    private static void touch(int button, ShadowFingerprintManager finger) {
        // Runs on the newest dialog, the fingerprint dialog the last submit opened.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric throws when no authentication is pending, which proves the view stopped
        // listening.
        assertThrows(IllegalStateException.class, finger::authenticationSucceeds);
    }

    private static ShadowAlertDialog alert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** The private settings screen, once it has the balance. */
    private static Activity start(Intent intent) {
        // -1 is a marker: the await below ends only once the screen has stored the balance it
        // loaded.
        SealConst.money = -1;
        Activity screen = Robolectric.buildActivity(RedPackageSettingSingleActivity.class, intent).setup().get();
        Server.await(() -> SealConst.money >= 0);
        return screen;
    }

    private static Activity group(String groupId) {
        SealConst.money = -1;
        Activity screen = Robolectric.buildActivity(RedPackageSettingGroupActivity.class,
                new Intent().putExtra("TO_ID", groupId)).setup().get();
        Server.await(() -> SealConst.money >= 0);
        return screen;
    }

    private static void pay(Activity screen) {
        // The backend accepts this password, unlike the "654321" used for the refusal.
        Packets.pay("123456");
        // The screen finishes only after the backend takes the payment.
        Server.await(screen::isFinishing);
    }

    private static RedPackageMessage result(Activity screen) {
        // The screen returns the built packet message as the "data" extra.
        return shadowOf(screen).getResultIntent().getParcelableExtra("data");
    }

    private static void text(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static void submit(Activity screen, int id, String text, String message) {
        text(screen, id, text);
        // The message field is always set, so an empty message clears what an earlier call typed.
        text(screen, R.id.et_message, message);
        screen.findViewById(R.id.btn_submit).performClick();
        // Runs the click's main-thread work so toasts and dialogs exist before the caller asserts
        // on them.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
