/*
 * Exercises the screens that receive a share from another app: the recent-chats list and the
 * new-chat list of local friends and groups. Helpers seed local friends, groups and conversations,
 * register the sharing app on the backend and route an entry intent through the launch screen.
 * They then wait until the list has its rows and no loading dialog is showing. Tests tick rows,
 * press send, type a note in the share dialog and confirm, then read the sent cards and texts back
 * from the IM client's history. State is shared through the static BACKEND and the
 * SealUserInfoManager and RongIMClient singletons.
 */
package com.bradanix.im.lezhuan.share;

import android.app.AlertDialog;
import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.SealUserInfoManager;
import com.bradanix.im.lezhuan.Server;
import com.bradanix.im.lezhuan.db.Friend;
import com.bradanix.im.lezhuan.db.Groups;
import com.bradanix.im.lezhuan.providershareimage.ShareImageMessage;
import com.bradanix.im.lezhuan.providersharelink.ShareLinkMessage;
import com.bradanix.im.lezhuan.ui.activity.BaseActivity;
import com.bradanix.im.lezhuan.ui.activity.LaunchActivity;
import com.bradanix.im.lezhuan.ui.activity.MainActivity;
import com.bradanix.im.lezhuan.ui.activity.ShareMainActivity;
import com.bradanix.im.lezhuan.ui.activity.ShareNewActivity;
import com.bradanix.im.lezhuan.ui.widget.LoadingDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;

import backend.Backend;

import static com.bradanix.im.lezhuan.Server.BACKEND;
import static com.bradanix.im.lezhuan.share.EntryAuthorizationTest.entry;
import static com.bradanix.im.lezhuan.share.EntryAuthorizationTest.open;
import static com.bradanix.im.lezhuan.share.EntryAuthorizationTest.png;
import static com.bradanix.im.lezhuan.share.EntryAuthorizationTest.route;
import static io.rong.imlib.model.Conversation.ConversationType.GROUP;
import static io.rong.imlib.model.Conversation.ConversationType.PRIVATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Another app shares an image or a link into chats (ShareMainActivity, ShareNewActivity). */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /** A friend stored locally as NewFriendListActivity stores an accepted one. */
    private static Backend.User friend(String phone, String displayName) {
        // The backend account is created first, so the stored Friend reuses its id, name and head
        // URL; the head string is stored both as a Uri and as plain text.
        Backend.User user = BACKEND.newUser(phone);
        SealUserInfoManager.getInstance().addFriend(new Friend(user.id, user.name, Uri.parse(user.head), user.head,
                displayName, "", "", "", ""));
        return user;
    }

    /** A group stored locally as GroupCreateActivity stores a created one. */
    private static String group(String name) {
        // Prefixing a fresh backend id keeps group ids apart across tests; this helper stores the
        // group locally and tells the backend nothing about it.
        String id = "group" + BACKEND.newId();
        SealUserInfoManager.getInstance().addGroup(new Groups(id, name, "", "0"));
        return id;
    }

    private static void chat(Conversation.ConversationType type, String target) {
        // Receiving one text from the target is what makes the conversation exist and show among
        // recent chats; for a group the sender id is the group id itself.
        RongIMClient.getInstance().receiveMessage(target, type, target, TextMessage.obtain("你好"));
    }

    /** The screen the other app's share reaches, once its rows and the app's name are in. */
    private static ShareMainActivity share(String shareType, Bundle extras, int rows) throws Exception {
        // Registers the sharing app as app-s so the screen can show its name and logo; the card
        // assertions later expect exactly these values.
        BACKEND.otherApps.registerApp("app-s", "好看相册", "http://logo.example/a.png");
        // putAll adds the entry extras on top of the caller's own, so a link's title and URL
        // travel with them.
        extras.putAll(entry("app-s", "com.example.album", shareType));
        // An 8 by 6 PNG is attached to every share, link shares included.
        extras.putByteArray("image_image_data", png(8, 6));
        // The intent enters through LaunchActivity, and open() follows it on to the share screen.
        ShareMainActivity share = open(ShareMainActivity.class, route(LaunchActivity.class, extras));
        ListView list = share.findViewById(R.id.listView);
        // Waiting for both the expected row count and no visible loading dialog keeps tests from
        // reading a half-filled list.
        Server.await(() -> list.getAdapter().getCount() == rows && !loading());
        return share;
    }

    private static boolean loading() {
        // Robolectric keeps dismissed dialogs in this list, so only a LoadingDialog still showing
        // counts as loading.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof LoadingDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    private static View tick(BaseActivity screen, int row) {
        ListView list = screen.findViewById(R.id.listView);
        // The row view comes from the adapter rather than from the laid-out ListView, so this
        // works before layout; the click fires whatever listener the adapter put on it.
        View view = list.getAdapter().getView(row, null, list);
        view.performClick();
        return view;
    }

    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.tv_name)).getText().toString();
    }

    /** Opens the share dialog, waits for the image upload and shares with the note. */
    private static AlertDialog send(BaseActivity screen, String note) {
        screen.findViewById(R.id.btn_send).performClick();
        // The latest AlertDialog is taken to be the share dialog that the send press opened.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // For an image share the upload runs behind a loading dialog, so the note is typed only
        // after it closes.
        Server.await(() -> !loading());
        ((EditText) dialog.findViewById(R.id.et_message)).setText(note);
        dialog.findViewById(R.id.btn_share).performClick();
        // Peeking leaves the started intent in place for the next line, which takes it and checks
        // that sharing ends by starting MainActivity.
        Server.await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        return dialog;
    }

    /** The conversation's messages of that kind, newest first. */
    private static List<Message> history(Conversation.ConversationType type, String target, String objectName) {
        List<Message> found = new ArrayList<>();
        AtomicBoolean done = new AtomicBoolean();
        // The callback may come on another thread; the list is filled before the flag is set, so
        // the caller sees it complete once the wait ends.
        RongIMClient.getInstance().getHistoryMessages(type, target, objectName, 0, 20, new RongIMClient.ResultCallback<List<Message>>() {
            @Override
            public void onSuccess(List<Message> messages) {
                found.addAll(messages);
                done.set(true);
            }

            // An error leaves done unset, so the wait below does not return early.
            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
            }
        });
        Server.await(done::get);
        return found;
    }

    /** The shared image card, with the uploaded image the stand-in serves, followed by the note when one was typed. */
    private static void assertImageShared(Conversation.ConversationType type, String target, String note) throws Exception {
        List<Message> cards = history(type, target, "LZ:ShareImageMsg");
        // Exactly one image card per conversation is expected, so a second send to the same chat
        // fails here.
        assertEquals(1, cards.size());
        ShareImageMessage card = (ShareImageMessage) cards.get(0).getContent();
        assertEquals("好看相册", card.getFrom());
        assertEquals("http://logo.example/a.png", card.getIcon());
        // The card must carry the URL the local backend gave for the upload, under its /img/ path
        // and on its port.
        assertTrue(card.getImageUri(), card.getImageUri().startsWith("http://127.0.0.1:" + BACKEND.port() + "/img/"));
        // Reading a byte shows the backend still serves that URL; read() gives -1 only for an
        // empty body.
        assertTrue(new URL(card.getImageUri()).openStream().read() >= 0);
        List<Message> texts = history(type, target, "RC:TxtMsg");
        if (note != null) {
            // The newest text is checked through its encoded JSON: a note of 看看这张 must encode to
            // {"content":"看看这张"}.
            assertEquals("{\"content\":\"" + note + "\"}", new String(texts.get(0).getContent().encode(), "UTF-8"));
            // A larger message id means the note was stored after the card.
            assertTrue(texts.get(0).getMessageId() > cards.get(0).getMessageId());
        } else {
            // With no note, any text that exists, such as chat()'s greeting, must be older than
            // the card.
            assertTrue(texts.isEmpty() || texts.get(0).getMessageId() < cards.get(0).getMessageId());
        }
    }

    @Test
    public void imageSharedIntoTickedRecentChatsWithTheNote() throws Exception {
        Server.login("13709000011");
        Backend.User friend = friend("13709000012", "");
        String group = group("相册群");
        chat(PRIVATE, friend.id);
        chat(GROUP, group);
        // Two rows are expected: the friend chat and the group chat seeded just above.
        ShareMainActivity share = share("t_image", new Bundle(), 2);

        View row = tick(share, 0);
        // A ticked row shows the gou_1 drawable as its selection background.
        assertEquals(R.drawable.gou_1, shadowOf(((ImageView) row.findViewById(R.id.img_select_all)).getBackground()).getCreatedFromResId());
        tick(share, 1);
        AlertDialog dialog = send(share, "看看这张");
        // With two chats ticked, the dialog shows its multi-target area and the image preview.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ll_multiple).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ll_img).getVisibility());

        assertImageShared(PRIVATE, friend.id, "看看这张");
        assertImageShared(GROUP, group, "看看这张");
    }

    @Test
    public void recentChatsListKnownTargetsSearchAndNineTickedAreRefused() throws Exception {
        Server.login("13709000021");
        for (int i = 0; i < 8; i++) {
            // Only the first friend gets a display name, so the search for 老王 can match exactly
            // one row.
            chat(PRIVATE, friend("1370900003" + i, i == 0 ? "老王" : "").id);
        }
        String group = group("ShareGroup");
        chat(GROUP, group);
        chat(PRIVATE, BACKEND.newUser("13709000039").id); // no friend here
        chat(GROUP, "group" + BACKEND.newId()); // not a local group
        // A private target id that is no known user.
        chat(PRIVATE, "群消息");
        // Nine rows are expected: the eight friends and the local group. The three chats whose
        // targets are unknown locally are left out.
        ShareMainActivity share = share("t_link", new Bundle(), 9);
        ListView list = share.findViewById(R.id.listView);

        EditText search = share.findViewById(R.id.et_search);
        // Lower-case text still finds ShareGroup, so matching ignores case; the list filters as
        // the text changes, with no wait.
        search.setText("sharegroup");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("ShareGroup", name(list.getAdapter().getView(0, null, list)));
        // The friend is found by its display name, not by its account name.
        search.setText("老王");
        assertEquals(1, list.getAdapter().getCount());
        search.setText("");
        assertEquals(9, list.getAdapter().getCount());

        for (int i = 0; i < 9; i++) {
            // With all nine rows ticked, send shows a system alert instead of the share dialog.
            tick(share, i);
        }
        share.findViewById(R.id.btn_send).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("最多选择9个聊天", shadowOf(alert).getMessage().toString());
        assertEquals("系统提示", shadowOf(alert).getTitle().toString());
        alert.dismiss();

        // Ticking row 8 again unticks it, leaving eight chats, and the share dialog then opens.
        tick(share, 8);
        share.findViewById(R.id.btn_send).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ll_multiple).getVisibility());
        // With eight targets the dialog shows the eighth head slot and hides the ninth.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.img_head_all_8).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.img_head_all_9).getVisibility());
        dialog.findViewById(R.id.btn_cancel).performClick();
        assertTrue(!dialog.isShowing());
        // Cancelling sent nothing, as the empty link history of the ticked group shows.
        assertEquals(0, history(GROUP, group, "LZ:ShareLinkMsg").size());
    }

    @Test
    public void linkSharedAsALinkCard() throws Exception {
        Server.login("13709000041");
        Backend.User friend = friend("13709000042", "");
        chat(PRIVATE, friend.id);
        // Title, description and URL go in as extras under the keys the share screen reads.
        Bundle link = new Bundle();
        link.putString("lz_object_title", "春天来了");
        link.putString("lz_object_desc", "踏青去");
        link.putString("link_url_path", "https://news.example/spring");
        ShareMainActivity share = share("t_link", link, 1);

        tick(share, 0);
        // With one target, the dialog shows that chat's name and a preview of the link marker plus
        // the title.
        AlertDialog dialog = send(share, "");
        assertEquals(friend.name, ((TextView) dialog.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("[链接]春天来了", ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString());

        List<Message> cards = history(PRIVATE, friend.id, "LZ:ShareLinkMsg");
        ShareLinkMessage card = (ShareLinkMessage) cards.get(0).getContent();
        assertEquals("春天来了", card.getTitle());
        assertEquals("踏青去", card.getDescription());
        assertEquals("https://news.example/spring", card.getLink());
        assertEquals("好看相册", card.getFrom());
        assertNotNull(card.getLogo());
        // The only text is chat()'s greeting, so the empty note added none.
        assertEquals(1, history(PRIVATE, friend.id, "RC:TxtMsg").size());
    }

    @Test
    public void newChatSharesToAnyLocalFriendOrGroup() throws Exception {
        Server.login("13709000051");
        Backend.User friend = friend("13709000052", "");
        String group = group("新群");
        // No conversations are seeded, so the recent-chats list opens with zero rows.
        ShareMainActivity main = share("t_image", new Bundle(), 0);

        main.findViewById(R.id.ll_create_chat).performClick();
        ShareNewActivity share = open(ShareNewActivity.class, shadowOf(main).getNextStartedActivity());
        ListView list = share.findViewById(R.id.listView);
        Server.await(() -> !loading());
        // Both local contacts are listed without any conversation, the friend first, then the
        // group.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(friend.name, name(tick(share, 0)));
        assertEquals("新群", name(tick(share, 1)));
        send(share, "");

        // The new-chat flow typed an empty note, so null here means no text may follow the card.
        assertImageShared(PRIVATE, friend.id, null);
        assertImageShared(GROUP, group, null);
    }

    @Test
    public void openedOfflineOrWithoutExtrasTheScreensSendNothing() throws Exception {
        Server.login("13709000061");
        chat(PRIVATE, friend("13709000062", "").id);
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // Clearing the active network makes the next screens open offline; the original info is
        // kept so it can be restored.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ShareMainActivity offline = share("t_image", new Bundle(), 1);
        offline.findViewById(R.id.ll_create_chat).performClick();
        ShareNewActivity offlineNew = open(ShareNewActivity.class, shadowOf(offline).getNextStartedActivity());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // actionActivity starts the share screen with no share extras, which gives the bare case.
        ShareMainActivity.actionActivity(offline);
        ShareMainActivity bare = open(ShareMainActivity.class, shadowOf(offline).getNextStartedActivity());
        Server.await(() -> ((ListView) bare.findViewById(R.id.listView)).getAdapter().getCount() == 1 && !loading());
        bare.findViewById(R.id.ll_create_chat).performClick();
        ShareNewActivity bareNew = open(ShareNewActivity.class, shadowOf(bare).getNextStartedActivity());
        Server.await(() -> !loading());

        for (BaseActivity screen : Arrays.asList(offline, offlineNew, bare, bareNew)) {
            // Every screen gets a row ticked and send pressed, and none of them may open any
            // dialog.
            tick(screen, 0);
            screen.findViewById(R.id.btn_send).performClick();
        }
        // This is null only if no AlertDialog at all was shown during the test.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
