/*
 * Drives the red packet jobs that start in a chat under Robolectric against the test backend. The
 * screens covered are the bubble provider, the open dialog, RedPackageStateActivity, the record
 * and search screens and the camera plugin. Users and packets are created by posting straight to
 * the backend through Packets, and then one user is signed in on this device. Screens are built
 * with Robolectric and read with the text helper, and Server.await waits wherever a reply lands
 * asynchronously. Started activities come from the application's shared queue:
 * peekNextStartedActivity serves as a wait condition, and getNextStartedActivity removes the
 * intent so the next wait sees a fresh one.
 */
package com.bradanix.im.lezhuan.redpackage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.Server;
import com.bradanix.im.lezhuan.ui.activity.LoginActivity;
import com.bradanix.im.lezhuan.ui.activity.MeWalletActivity;
import com.bradanix.im.lezhuan.model.SealSearchConversationResult;
import com.bradanix.im.lezhuan.network.to.RedPackageStateResultTO;
import com.bradanix.im.lezhuan.shot.ShotPlugin;
import com.bradanix.im.lezhuan.ui.activity.SealSearchRedPackageActivity;
import com.bradanix.im.lezhuan.wallet.Wallets;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.LongSupplier;

import io.rong.imkit.RongExtension;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import backend.Backend.User;

import static io.rong.imlib.model.Conversation.ConversationType.GROUP;
import static io.rong.imlib.model.Conversation.ConversationType.PRIVATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs that start in the conversation screen (bubble, red packets of a chat, 拍摄) and the screens after them. */
@RunWith(RobolectricTestRunner.class)
public class RedPackageChatTest {
    /**
     * One provider from the message template registry serves every bubble in a test; the cast to
     * the RedPackageMessage type is unchecked.
     */
    @SuppressWarnings("unchecked")
    private final IContainerItemProvider.MessageProvider<RedPackageMessage> provider = RongIM.getMessageTemplate(RedPackageMessage.class);
    /**
     * Its started-activity queue collects intents started from any activity, including the detail
     * screen the dialog opens.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    /** Job 4: the bubble of a received packet opens, pays into the balance, shows the detail, then 已领取. */
    @Test
    public void openAndClaimFromTheBubble() throws Exception {
        // The sender holds 1000 cents, or 10.00. The receiver starts at 0, so the 1.00 claim shows
        // as exactly 100 at the balance check.
        User sender = Packets.user(1000);
        User me = Packets.login(Packets.user(0), true);
        // Sends type 1, "1.00", count 1 with toType 2 to me.id, and delivers the bubble as a
        // received private message.
        Message message = RongIMClient.getInstance().receiveMessage(sender.id, PRIVATE, sender.id,
                Packets.message(sender, Packets.send(sender, 1, "1.00", 1, 2, me.id, ""), "发财", "", ""));
        View bubble = provider.newView(Packets.chat().getActivity(), null);
        provider.bindView(bubble, 0, (RedPackageMessage) message.getContent(), UIMessage.obtain(message));
        // The four bubble texts are joined by "|" in the order the ids are given.
        assertEquals("发财|乐转红包|1个红包，共1.00元|领取红包", text(bubble, R.id.txt_message, R.id.txt_sign, R.id.txt_amount, R.id.txt_state));

        View open = click(bubble, message);
        assertEquals(sender.name + "|恭喜发财", text(open, R.id.tv_name, R.id.tv_tip));
        open.findViewById(R.id.img_open_rp).performClick();
        // The claim is asynchronous, and the start of the detail screen marks its end.
        Server.await(() -> app.peekNextStartedActivity() != null);
        // me is the backend's own User object, so the claim's change to money1 is visible without
        // fetching again.
        assertEquals(100, me.money1);
        assertEquals("1.00", text(Robolectric.buildActivity(RedPackageStateActivity.class, app.getNextStartedActivity())
                .setup().get().getWindow().getDecorView(), R.id.tv_rec_amount));

        // Tapping a packet that is already claimed shows no dialog: the state text turns to 已领取
        // and the detail screen starts.
        provider.onItemClick(bubble, 0, (RedPackageMessage) message.getContent(), UIMessage.obtain(message));
        Server.await(() -> "已领取".equals(text(bubble, R.id.txt_state)));
        assertEquals(RedPackageStateActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());

        // Dropping every token mapped to me.id makes the server reject the saved token, so the
        // next tap ends on LoginActivity.
        Server.BACKEND.tokens.values().removeIf(me.id::equals); // the login expires
        provider.onItemClick(bubble, 0, (RedPackageMessage) message.getContent(), UIMessage.obtain(message));
        Server.await(() -> app.peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
    }

    /** A directed group packet: the others see for whom it is and can't open it; that member can. */
    @Test
    public void directedPacketOpensOnlyForItsMember() throws Exception {
        User sender = Packets.user(1000);
        User me = Packets.login(Packets.user(0), true);
        User ann = new User(); // an id that holds mine
        // ann.id contains me.id as a substring, so only an exact id comparison keeps me from
        // opening ann's directed packet.
        ann.id = "1" + me.id;
        ann.name = "Ann";
        ann.phone = Server.newPhone();
        // ann is stored in the backend's users map directly, with the hand-made id, instead of
        // through newUser.
        Server.BACKEND.users.put(ann.id, ann);
        String group = Packets.group(sender, ann, me);
        Message message = RongIMClient.getInstance().receiveMessage(sender.id, GROUP, group,
                Packets.message(sender, Packets.send(sender, 1, "1.00", 1, 1, group, ann.id), "专属", ann.id, "Ann"));
        View bubble = provider.newView(Packets.chat().getActivity(), null);
        View dialog = click(bubble, message);
        assertEquals("给【Ann】发了一个红包", text(dialog, R.id.tv_to_name));
        assertEquals(R.drawable.open_rp0, shadowOf(dialog.findViewById(R.id.img_open_rp).getBackground()).getCreatedFromResId());
        dialog.findViewById(R.id.img_open_rp).performClick();
        // For a member other than the target, tapping 開 leaves no dialog showing and starts no
        // screen.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(app.getNextStartedActivity());

        // The same bubble is tapped again with ann signed in, and her balance rises by the 100
        // cents.
        Packets.login(ann, true);
        click(bubble, message).findViewById(R.id.img_open_rp).performClick();
        Server.await(() -> app.peekNextStartedActivity() != null);
        assertEquals(100, ann.money1);

        // the last share taken by another while the dialog shows: 開 shows the server's refusal
        Message one = RongIMClient.getInstance().receiveMessage(sender.id, GROUP, group,
                Packets.message(sender, Packets.send(sender, 1, "1.00", 1, 1, group, ""), "抢", "", ""));
        View open = click(bubble, one);
        // me takes the single share straight from the backend while ann's dialog is open, so her
        // open request reaches an emptied packet.
        Packets.post(me, "redpackage_chai", "redPackageId", ((RedPackageMessage) one.getContent()).getRedPackageId());
        open.findViewById(R.id.img_open_rp).performClick();
        Server.await(() -> "红包已被抢光".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Job 5: the detail's texts for sender and receiver, private and group, open, taken and expired; the refund in the wallet. */
    @Test
    public void detailTexts() throws Exception {
        User sender = Packets.user(1000);
        User ann = Packets.user(0);
        User bob = Packets.user(0);
        String single = Packets.send(sender, 1, "1.00", 1, 2, ann.id, "");
        String group = Packets.group(sender, ann, bob);
        // Two shares of 0.50 make a total of 1.00, as the "共0.50/1.00元" text shows. The packet
        // named left is never claimed, so it is refunded at expiry.
        String shared = Packets.send(sender, 1, "0.50", 2, 1, group, "");
        String left = Packets.send(sender, 1, "0.50", 2, 1, group, "");
        // Before anyone claims, the sender of a private packet sees the amount and a waiting text.
        assertEquals("红包金额1.00元，等待对方领取", detail(sender, single, R.id.tv_rp_num));
        Packets.post(ann, "redpackage_chai", "redPackageId", single);
        assertEquals("1个红包，共1.00元", detail(sender, single, R.id.tv_rp_num));
        assertEquals(sender.name + "的红包|1.00", detail(ann, single, R.id.tv_user_name, R.id.tv_rec_amount));
        Packets.post(ann, "redpackage_chai", "redPackageId", shared);
        // After one of two shares is taken, the sender sees shares and money taken, while a member
        // who has not claimed sees only the share count.
        assertEquals("已领取1/2个，共0.50/1.00元", detail(sender, shared, R.id.tv_rp_num));
        assertEquals("已领取1/2个", detail(bob, shared, R.id.tv_rp_num));
        Packets.post(bob, "redpackage_chai", "redPackageId", shared);
        // Once the last share is gone, the taken-out summary appears along with the viewer's own
        // 0.50.
        assertEquals("2个红包,已被抢光,共1.00元|0.50", detail(bob, shared, R.id.tv_rp_num, R.id.tv_rec_amount));
        String unclaimed = Packets.send(sender, 1, "2.00", 1, 2, ann.id, "");
        LongSupplier clock = Server.BACKEND.clock;
        try {
            // The backend clock runs 24 hours ahead, which expires every packet. The real clock is
            // restored in finally so later tests run on real time.
            Server.BACKEND.clock = () -> System.currentTimeMillis() + 24L * 3600 * 1000;
            assertEquals("该红包已过期。已领取0/1个，共0.00/2.00元", detail(sender, unclaimed, R.id.tv_rp_num));
            assertEquals("红包已过期", detail(ann, unclaimed, R.id.tv_rp_num));
            // A group packet nobody claimed also shows only the expired text, even to its sender.
            assertEquals("红包已过期", detail(sender, left, R.id.tv_rp_num));
            Packets.login(sender, true); // after 24 hours what nobody took is back: 10.00 - 5.00 sent + 3.00
            Activity wallet = Robolectric.buildActivity(MeWalletActivity.class).setup().get();
            // The wallet loads its balance asynchronously. The refund is 2.00 from unclaimed plus
            // 1.00 from left; single and shared were fully claimed.
            Server.await(() -> "¥ 8.00".equals(text(wallet.getWindow().getDecorView(), R.id.tv_amount)));
        } finally {
            Server.BACKEND.clock = clock;
        }
    }

    /** Job 6: received packets of this year with totals, then the sent ones through the menu, 50 a page. */
    @Test
    public void receivedAndSentRecordsWithLoadMore() throws Exception {
        User me = Packets.user(10000);
        User friend = Packets.user(1000);
        // 51 sends of 0.10 exceed one page of 50 by one row, and 10000 cents covers them.
        for (int i = 0; i < 51; i++) {
            Packets.send(me, 2, "0.10", 1, 2, friend.id, "");
        }
        // The 1.50 from the friend is the only received packet, so the received totals are 1
        // packet, 1.50 and a best count of 0.
        Packets.post(me, "redpackage_chai", "redPackageId", Packets.send(friend, 1, "1.50", 1, 2, me.id, ""));
        Packets.login(me, true);
        Activity screen = Robolectric.buildActivity(RedPackageRecordActivity.class, new Intent()).setup().get();
        View top = screen.getWindow().getDecorView();
        // The year spinner starts at the current year.
        assertEquals(new SimpleDateFormat("yyyy").format(new Date()), ((Spinner) screen.findViewById(R.id.spinner_year)).getItemAtPosition(0));
        Server.await(() -> "1".equals(text(top, R.id.tv_receiveCount)));
        assertEquals("1.50|0", text(top, R.id.tv_totalMoney, R.id.tv_receiveBestCount));
        // records reads the wrapped adapter, so row 0 is the first record and not a header.
        assertEquals(friend.name + "|1.50元", text(records(screen).getView(0, null, null), R.id.tv_name, R.id.tv_money));

        screen.findViewById(R.id.img_more).performClick();
        System.setProperty("robolectric.useRealSpinnerSelection", "true"); // reselecting the shown year selects nothing, as on a device
        try {
            // The menu's 发出 item switches the screen to the sent records of the selected year.
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_send).performClick();
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
        Server.await(() -> "51".equals(text(top, R.id.tv_sendTotalCount)));
        // The total is 51 × 0.10 = 5.10, while only the first 50 rows are loaded.
        assertEquals("发出的红包|5.10", text(top, R.id.tv_title, R.id.tv_totalMoney));
        assertEquals(50, records(screen).getCount());
        assertEquals("拼手气红包|0.10元", text(records(screen).getView(0, null, null), R.id.tv_name, R.id.tv_money));
        assertEquals(View.VISIBLE, records(screen).getView(0, null, null).findViewById(R.id.img_type).getVisibility());
        View more = screen.findViewById(R.id.btn_loading);
        // The load-more button's parent is visible while more records remain, and it hides once
        // the 51st row arrives.
        assertEquals(View.VISIBLE, ((View) more.getParent()).getVisibility());
        more.performClick();
        Server.await(() -> records(screen).getCount() == 51);
        assertEquals(View.GONE, ((View) more.getParent()).getVisibility());
    }

    /** Two first pages answered while both are in flight (the menu's 发出 and 收到 at once): the later replaces the rows. */
    @Test
    public void overlappingFirstPagesReplaceTheRows() throws Exception {
        User me = Packets.user(10000);
        User friend = Packets.user(10000);
        // 50 sent and 50 received give each list exactly one full page. A total of 100 rows would
        // mean the two first pages were appended instead of replaced.
        for (int i = 0; i < 50; i++) {
            Packets.send(me, 2, "0.10", 1, 2, friend.id, "");
            Packets.post(me, "redpackage_chai", "redPackageId", Packets.send(friend, 1, "0.10", 1, 2, me.id, ""));
        }
        Packets.login(me, true);
        Activity screen = Robolectric.buildActivity(RedPackageRecordActivity.class, new Intent()).setup().get();
        Wallets.settle();
        // No settle runs between the two menu choices, so both first-page requests are in flight
        // together.
        for (int item : new int[] {R.id.btn_send, R.id.btn_receive}) {
            screen.findViewById(R.id.img_more).performClick();
            ShadowDialog.getLatestDialog().findViewById(item).performClick();
        }
        Wallets.settle();
        assertEquals(50, records(screen).getCount());
    }

    /** Job 7: a group's red packets searched by message or sender, a tap opens the chat there; type true: the unclaimed ones. */
    @Test
    public void redPacketsOfAConversation() throws Exception {
        User ann = Packets.user(0);
        User me = Packets.login(Packets.user(0), true);
        // The group id is built from ann's id, so the searched conversation is new in each run.
        String group = "g" + ann.id;
        Message lucky = receive(ann, group, "1", "新年快乐", "");
        receive(Packets.user(0), group, "2", "Happy Birthday", "");
        receive(ann, group, "3", "给别人", "99999");
        // Packet 3 is directed at another uid and packet 4 at me, which the unclaimed list below
        // tells apart.
        receive(ann, group, "4", "给我", me.id);
        // The red_<id> flag marks packet "2" as claimed here, which the search row shows as 已领取.
        Packets.prefs().putBoolean("red_2", true).commit();
        Activity screen = search(group, false);
        ((EditText) screen.findViewById(R.id.et_search)).setText("birth");
        // "birth" finds "Happy Birthday", so the message match ignores case.
        assertEquals("Happy Birthday|已领取", text(found(screen, 0), R.id.tv_message, R.id.tv_state));
        ((EditText) screen.findViewById(R.id.et_search)).setText(ann.name);
        // Searching the sender name finds ann's three packets: 1, 3 and 4.
        assertEquals(3, ((ListView) screen.findViewById(R.id.listView)).getAdapter().getCount());
        found(screen, 2).performClick();
        Intent chat = shadowOf(screen).getNextStartedActivity();
        assertEquals(group + "|红包群", chat.getData().getQueryParameter("targetId") + "|" + chat.getData().getQueryParameter("title"));
        // Tapping a row opens the group chat at that packet, with its sent time passed as
        // indexMessageTime.
        assertEquals(lucky.getSentTime(), chat.getLongExtra("indexMessageTime", 0));

        screen = search(group, true);
        assertEquals(View.GONE, screen.findViewById(R.id.ll_search).getVisibility());
        // The unclaimed list hides the search bar and drops both the claimed packet 2 and packet
        // 3, which is directed at someone else.
        assertEquals(2, ((ListView) screen.findViewById(R.id.listView)).getAdapter().getCount());
        assertEquals("给我|新年快乐", text(found(screen, 0), R.id.tv_message) + "|" + text(found(screen, 1), R.id.tv_message));
    }

    /** Job 8: the picture the camera leaves is sent into the chat as an image message. */
    @Test
    public void shotPluginSendsThePicture() throws Exception {
        Packets.login(Packets.user(0), true);
        Fragment chat = Packets.chat();
        RongExtension panel = new RongExtension(chat, PRIVATE, "u7");
        ShotPlugin shot = Packets.plugin(PRIVATE, ShotPlugin.class);
        assertEquals("拍摄", shot.obtainTitle(chat.getActivity()));
        // The plugin starts an image-capture activity for a result from the chat fragment.
        shot.onClick(chat, panel);
        ShadowActivity.IntentForResult camera = shadowOf(chat.getActivity()).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The picture the camera would leave is written here as an 8×8 JPEG at the path the plugin
        // reads.
        File photo = new File(Environment.getExternalStorageDirectory(), "crop_file.jpg");
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A support fragment's request code carries the fragment index in its upper 16 bits, and
        // the mask restores the code the plugin asked for.
        panel.onActivityPluginResult(camera.requestCode & 0xffff, Activity.RESULT_OK, null);
        Message sent = Packets.history(PRIVATE, "u7", "RC:ImgMsg").get(0);
        assertTrue(new String(sent.getContent().encode(), "UTF-8").contains("crop_file.jpg"));

        // the next shot is cancelled: the earlier picture is not sent again
        shot.onClick(chat, panel);
        camera = shadowOf(chat.getActivity()).getNextStartedActivityForResult();
        panel.onActivityPluginResult(camera.requestCode & 0xffff, Activity.RESULT_CANCELED, null);
        // The cancelled result sends nothing, so the history still holds the single image message.
        assertEquals(1, Packets.history(PRIVATE, "u7", "RC:ImgMsg").size());
    }

    /** Taps the bubble (the conversation screen's part); answers the dialog it opens. */
    private View click(View bubble, Message message) {
        // Keeps the current dialog so the wait can tell when a different one has appeared.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        provider.onItemClick(bubble, 0, (RedPackageMessage) message.getContent(), UIMessage.obtain(message));
        Server.await(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
    }

    /** Those texts of the detail screen of that packet as that user sees it (started as the trade detail does). */
    private static String detail(User viewer, String id, int... views) throws Exception {
        // loginid is set to the viewer so that the screen renders as that user sees it.
        Packets.prefs().putString("loginid", viewer.id).commit();
        // The backend's redpackage_status reply is parsed into the transfer object and passed as
        // the REDPACKAGE_MSG extra.
        RedPackageStateResultTO state = new Gson().fromJson(Packets.post(viewer, "redpackage_status", "redPackageId", id),
                RedPackageStateResultTO.class);
        return text(Robolectric.buildActivity(RedPackageStateActivity.class, new Intent().putExtra("REDPACKAGE_MSG", state))
                .setup().get().getWindow().getDecorView(), views);
    }

    /**
     * Only a chat message is made here; the backend gets no packet with that id.
     */
    private static Message receive(User sender, String group, String id, String text, String toUid) throws Exception {
        return RongIMClient.getInstance().receiveMessage(sender.id, GROUP, group, Packets.message(sender, id, text, toUid, ""));
    }

    private static ListAdapter records(Activity screen) {
        // The list carries a header or footer, so the row counts come from the wrapped adapter.
        return ((HeaderViewListAdapter) ((ListView) screen.findViewById(R.id.listView)).getAdapter()).getWrappedAdapter();
    }

    /** The screen as its launcher starts it; type true: the 待领取 list, as group detail's search row starts it. */
    private static Activity search(String group, boolean unclaimed) {
        Conversation conversation = new Conversation();
        conversation.setConversationType(GROUP);
        conversation.setTargetId(group);
        SealSearchConversationResult result = new SealSearchConversationResult();
        result.setConversation(conversation);
        result.setTitle("红包群");
        Activity from = Packets.chat().getActivity();
        SealSearchRedPackageActivity.actionActivity(from, result);
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The type extra is added only for the unclaimed list; the plain search uses the
        // launcher's intent as is.
        Activity screen = Robolectric.buildActivity(SealSearchRedPackageActivity.class, unclaimed ? intent.putExtra("type", true) : intent)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle(); // the history query answers
        return screen;
    }

    private static View found(Activity screen, int position) {
        ListView list = screen.findViewById(R.id.listView);
        // Unlike records, this list's adapter is used directly.
        return list.getAdapter().getView(position, null, list);
    }

    /** The texts of those views, joined by "|". */
    private static String text(View root, int... ids) {
        String texts = "";
        for (int id : ids) {
            texts += (texts.isEmpty() ? "" : "|") + ((TextView) root.findViewById(id)).getText();
        }
        return texts;
    }
}
