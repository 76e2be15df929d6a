/*
 * Shared helpers for the group tests. They create users, tokens, friendships and groups against
 * Server.BACKEND, open screens through Robolectric, and read results from views, toasts, dialogs
 * and RongIMClient's history. Requests go through the app's own RequestManager and JsonRequest.
 * Each asynchronous step is followed by Server.await on a condition, so callers receive settled
 * state. Helpers that read toasts or press dialog buttons idle the main looper so that posted work
 * has run.
 */
package com.bradanix.im.lezhuan.group;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.SealUserInfoManager;
import com.bradanix.im.lezhuan.Server;
import com.bradanix.im.lezhuan.model.MemberInfo;
import com.bradanix.im.lezhuan.network.Api;
import com.bradanix.im.lezhuan.network.RequestManager;
import com.bradanix.im.lezhuan.network.request.JsonRequest;
import com.bradanix.im.lezhuan.network.to.BaseTO;
import com.bradanix.im.lezhuan.network.to.CreateGroupResultTO;
import com.bradanix.im.lezhuan.ui.activity.GroupDetailActivity;
import com.bradanix.im.lezhuan.ui.activity.MainActivity;
import com.bradanix.im.lezhuan.ui.activity.NewFriendListActivity;
import com.bradanix.im.lezhuan.ui.activity.SelectMemberListActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import backend.Backend;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Users, friends and groups for the group tests, made through the backend's requests and the app's screens. */
final class GroupSupport {
    private GroupSupport() {
    }

    static String phone() {
        return Server.newPhone();
    }

    /** A new user, signed in on this device. */
    static Backend.User me() {
        // Unlike user(), this also makes the new user the device's login, so app screens act as
        // them.
        return Server.login(phone());
    }

    static Backend.User user() {
        // The user is only registered with the backend; the app stays signed in as whoever me() or
        // Server.login chose last.
        return Server.BACKEND.newUser(phone());
    }

    /** One request as that user through the app's RequestManager: the parsed answer, or the refusal's message. */
    static Object call(Backend.User as, Class<? extends BaseTO> type, Object... keysAndValues) throws Exception {
        // A new token is made for that user on each call, so the request acts as them whoever the
        // app is signed in as.
        JSONObject params = new JSONObject().put("token", Server.BACKEND.newToken(as));
        // Arguments alternate key and value; keys must be Strings, and an odd count indexes past
        // the end of the array.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        // Both listeners append to one list, so its first element is either the parsed answer or
        // the error's message; the empty Runnable ignores the third callback.
        List<Object> answers = new ArrayList<>();
        RequestManager.startRequest(RuntimeEnvironment.getApplication(), new JsonRequest<>(Request.Method.POST, Api.BASE_URI,
                answers::add, e -> answers.add(e.getMessage()), () -> { }, params, type));
        Server.await(() -> !answers.isEmpty());
        return answers.get(0);
    }

    /** A group "球友" of that master and those members, as group_create makes it. */
    static String group(Backend.User master, Backend.User... members) throws Exception {
        // The master's id leads the comma-separated ids, e.g. master 7 with members 8 and 9 gives
        // "7,8,9".
        StringBuilder ids = new StringBuilder(master.id);
        for (Backend.User member : members) {
            ids.append(',').append(member.id);
        }
        // The group name is sent already percent-encoded; getData of the create answer is the new
        // group's id.
        return ((CreateGroupResultTO) call(master, CreateGroupResultTO.class, "msg_type", "group_create",
                "groupName", "%E7%90%83%E5%8F%8B", "ids", ids.toString())).getData();
    }

    /** Makes them friends of the signed-in user the app's way: their requests, agreed in NewFriendListActivity. */
    static void befriend(Backend.User me, Backend.User... others) throws Exception {
        for (Backend.User other : others) {
            // Each other user sends me a friend request with empty content.
            call(other, BaseTO.class, "msg_type", "friend_add", "friendId", me.id, "content", "");
        }
        // The list shows the signed-in user's incoming requests, one row expected per other user.
        ListView list = Robolectric.buildActivity(NewFriendListActivity.class).setup().get().findViewById(R.id.listview);
        Server.await(() -> list.getAdapter().getCount() == others.length);
        for (int i = 0; i < others.length; i++) {
            // Tapping each row's state view agrees to that request.
            list.getAdapter().getView(i, null, list).findViewById(R.id.tv_state).performClick();
        }
        // The wait compares the total friend count with the number of others, so me must have had
        // no friends before.
        Server.await(() -> SealUserInfoManager.getInstance().getFriends().size() == others.length);
    }

    /** GroupDetailActivity as the group conversation's screen opens it, with its group and members loaded. */
    static GroupDetailActivity detail(String groupId) {
        // TargetId carries the group id, and the conversation type marks it as a group.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupDetailActivity.class)
                .putExtra("TargetId", groupId).putExtra("conversationType", Conversation.ConversationType.GROUP);
        GroupDetailActivity detail = Robolectric.buildActivity(GroupDetailActivity.class, intent).setup().get();
        // The screen counts as loaded once the name is non-empty and the member-size label has
        // been filled in.
        Server.await(() -> text(detail, R.id.tv_group_name).length() > 0
                && text(detail, R.id.tv_group_member_size).startsWith("全部群成员("));
        return detail;
    }

    /** The "+" menu's row tapped, as MainActivity shows the menu: the picker it opens. */
    static SelectMemberListActivity plusMenu(int row) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The header's right button shows the menu as a PopupWindow, which is found through the
        // application's shadow.
        main.getHeadRightButton().performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(row).performClick();
        return next(main, SelectMemberListActivity.class);
    }

    /** The activity the screen started last, built. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity consumes the intent, so each started activity can be taken once;
        // its class is asserted before it is built.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String toast() {
        // Idling first lets posted toasts appear before the latest one is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /** Confirms the latest AlertDialog, after typing the text into its input when one is given. */
    static void confirm(String text) {
        // Takes the newest AlertDialog, so the caller must have just opened the dialog to confirm.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (text != null) {
            ((EditText) shadowOf(dialog).getView()).setText(text);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the positive button posted to the main looper, such as toasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row of that user in a SelectMemberListActivity. */
    static void tick(Activity picker, Backend.User user) {
        ListView list = picker.findViewById(R.id.listView);
        // Rows are matched by MemberInfo id, not position; if no row matches, an AssertionError
        // names the user.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MemberInfo) list.getAdapter().getItem(i)).getId().equals(user.id)) {
                list.getAdapter().getView(i, null, list).findViewById(R.id.ll_item).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(user.name + " is not listed");
    }

    /** The group conversation's messages of one object name, newest first. */
    static List<Message> messages(String groupId, String objectName) {
        List<List<Message>> found = new ArrayList<>();
        // 0 and 10 are the starting message id and the count, so at most ten messages come back.
        RongIMClient.getInstance().getHistoryMessages(Conversation.ConversationType.GROUP, groupId, objectName, 0, 10,
                new RongIMClient.ResultCallback<List<Message>>() {
                    @Override
                    public void onSuccess(List<Message> messages) {
                        found.add(messages);
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode errorCode) {
                    }
                });
        Server.await(() -> !found.isEmpty());
        return found.get(0);
    }
}
