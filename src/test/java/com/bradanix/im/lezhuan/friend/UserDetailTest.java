/*
 * Tests the user profile screen for a stranger and for a friend, plus the remark editor it opens.
 * profile builds UserDetailActivity for a user id and waits for the phone line, which is filled
 * only after the server answers. friendOf makes a friendship both in the backend and in
 * SealUserInfoManager's local store, so the server and the local store both treat the user as a
 * friend. Each test then taps controls and awaits the asynchronous effects: toasts, the backend's
 * request lists and blacklist, the local friend store, the IM client's blocking and the intents
 * started.
 */
package com.bradanix.im.lezhuan.friend;

import android.app.AlertDialog;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.SealUserInfoManager;
import com.bradanix.im.lezhuan.Server;
import com.bradanix.im.lezhuan.db.Friend;
import com.bradanix.im.lezhuan.ui.activity.UserDetailActivity;
import com.bradanix.im.lezhuan.ui.activity.UserFriendNoteActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import backend.Backend;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.message.TextMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserDetailTest {
    private static final Backend BACKEND = Server.BACKEND;

    /** The profile of that user as the app opens it, once the server's answer is shown. */
    private static UserDetailActivity profile(Backend.User user) {
        // An explicit intent for the profile screen, carrying the user id in the "userId" extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserDetailActivity.class).putExtra("userId", user.id);
        UserDetailActivity activity = Robolectric.buildActivity(UserDetailActivity.class, intent).setup().get();
        // The phone text stays empty until the server's answer is bound, so a non-empty phone line
        // means the profile has loaded.
        Server.await(() -> text(activity, R.id.tv_user_phone).length() > 0);
        return activity;
    }

    /** A friend on the server and in the local store, as an accepted request leaves them. */
    private static Backend.User friendOf(Backend.User me, String name) {
        Backend.User friend = People.user(name);
        BACKEND.friends.befriend(me, friend);
        // The local Friend has the id, the name, an empty portrait URI and empty strings for every
        // other field.
        SealUserInfoManager.getInstance().addFriend(new Friend(friend.id, name, Uri.parse(""), "", "", "", "", "", ""));
        return friend;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aStrangersProfileShowsThemAndSendsARequestWithTheMessage() {
        Backend.User me = People.me();
        Backend.User stranger = People.user("张三");
        UserDetailActivity activity = profile(stranger);

        assertEquals("张三", text(activity, R.id.tv_user_display_name));
        assertEquals("昵称: 张三", text(activity, R.id.tv_user_nick_name));
        assertEquals("手机号:" + stranger.phone, text(activity, R.id.tv_user_phone));
        // The remark row is hidden for someone who is not a friend.
        assertEquals(View.GONE, activity.findViewById(R.id.ll_note_name).getVisibility());
        activity.findViewById(R.id.btn_add_friend).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("我是你同学");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Server.await(() -> "好友请求已发送".equals(ShadowToast.getTextOfLatestToast()));
        // The stranger's first request comes from me and carries the typed message and status 11.
        Map<?, ?> request = (Map<?, ?>) BACKEND.friends.applyList(stranger, null).get(0);
        assertEquals(me.id, request.get("friendUid"));
        assertEquals("我是你同学", request.get("message"));
        assertEquals(11, request.get("status"));
    }

    @Test
    public void aFriendsProfileShowsTheAvatarBlacklistsAndOpensTheChat() {
        Backend.User me = People.me();
        Backend.User friend = friendOf(me, "李四");
        UserDetailActivity activity = profile(friend);

        // Tapping the avatar opens a popup with the head image and dims the window to alpha 0.9.
        activity.findViewById(R.id.img_user_head).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertNotNull(((ImageView) popup.getContentView().findViewById(R.id.img_head)).getDrawable());
        assertEquals(0.9f, activity.getWindow().getAttributes().alpha, 0.001);
        popup.dismiss();
        // Dismissing the popup restores the window alpha to 1.
        assertEquals(1f, activity.getWindow().getAttributes().alpha, 0.001);

        View blacklist = activity.findViewById(R.id.sw_back);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_back).getVisibility());
        blacklist.performClick();
        // One tap must both add the friend to the server blacklist and make the IM client keep
        // their messages out; both are awaited together.
        Server.await(() -> BACKEND.friends.blacklist(me.id).contains(friend.id) && blocked(friend));
        // A second tap undoes both effects.
        blacklist.performClick();
        Server.await(() -> !BACKEND.friends.blacklist(me.id).contains(friend.id) && !blocked(friend));

        activity.findViewById(R.id.btn_send_chat).performClick();
        Uri chat = shadowOf(activity).getNextStartedActivity().getData();
        assertEquals("rong://" + activity.getPackageName() + "/conversation/private", chat.buildUpon().clearQuery().build().toString());
        assertEquals(friend.id, chat.getQueryParameter("targetId"));
        assertEquals("李四", chat.getQueryParameter("title"));
        // The profile finishes itself after opening the chat.
        assertTrue(activity.isFinishing());
    }

    /** Whether the IM keeps that user's messages out. */
    private static boolean blocked(Backend.User user) {
        // Sends a text message from the user into their private conversation. This helper treats a
        // null result as the message being kept out.
        return RongIMClient.getInstance().receiveMessage(user.id, Conversation.ConversationType.PRIVATE, user.id,
                TextMessage.obtain("在吗")) == null;
    }

    @Test
    public void deletingAFriendRemovesThemOnTheServerAndLocally() {
        Backend.User me = People.me();
        Backend.User friend = friendOf(me, "王五");
        UserDetailActivity activity = profile(friend);

        activity.findViewById(R.id.btn_delete).performClick();
        // The delete only goes through after the confirmation dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The wait is on the local store losing the friend; the toast and the server state are
        // checked afterwards.
        Server.await(() -> SealUserInfoManager.getInstance().getFriendByID(friend.id) == null);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        // After the deletion, the first entry in me's request list has status 30.
        assertEquals(30, ((Map<?, ?>) BACKEND.friends.applyList(me, null).get(0)).get("status"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRemarkOfMoreThanTenIsRefusedAndOtherwiseShownAndStored() {
        Backend.User me = People.me();
        Backend.User friend = friendOf(me, "赵六");
        UserDetailActivity detail = profile(friend);
        detail.findViewById(R.id.ll_note_name).performClick();
        // The intent the profile starts is used as is to build the remark screen.
        Intent next = shadowOf(detail).getNextStartedActivity();
        UserFriendNoteActivity note = Robolectric.buildActivity(UserFriendNoteActivity.class, next).setup().get();
        EditText field = note.findViewById(R.id.et_note);

        // Eleven characters, one over the limit of 10, so the remark is refused with a toast and
        // the screen stays open.
        field.setText("一二三四五六七八九十一");
        note.findViewById(R.id.text_right).performClick();
        assertEquals("昵称长度为2-10个字", ShadowToast.getTextOfLatestToast());
        assertFalse(note.isFinishing());
        // "老六 A+B" is 7 characters, within 2 to 10; the later checks show the space and the '+'
        // are kept as typed.
        field.setText("老六 A+B");
        note.findViewById(R.id.text_right).performClick();
        Server.await(note::isFinishing);

        assertEquals("老六 A+B", SealUserInfoManager.getInstance().getFriendByID(friend.id).getDisplayName());
        // The result is delivered as cancelled with no data, so the refreshed name cannot come
        // from the result's contents.
        shadowOf(detail).receiveResult(next, Activity.RESULT_CANCELED, null);
        Server.await(() -> text(detail, R.id.tv_user_display_name).equals("老六 A+B"));
        // The nickname line still shows the account name; only the display name takes the remark.
        assertEquals("昵称: 赵六", text(detail, R.id.tv_user_nick_name));
    }
}
