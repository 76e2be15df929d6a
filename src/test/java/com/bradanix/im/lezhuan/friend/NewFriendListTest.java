/*
 * Tests the friend-request list screen against the backend. Each test creates users, requests and
 * friendships directly through BACKEND.friends, opens NewFriendListActivity and waits for the
 * adapter to reach the expected row count, then reads rows through the adapter. One test accepts a
 * request and follows it into the local friend store and the IM's private history. It then signs
 * in as the asker and checks the profile, group-member picker and share screens from that side.
 * The other test covers the state label for each kind of relation, filtering by name and the tap
 * that opens a profile.
 */
package com.bradanix.im.lezhuan.friend;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.SealUserInfoManager;
import com.bradanix.im.lezhuan.Server;
import com.bradanix.im.lezhuan.model.MemberInfo;
import com.bradanix.im.lezhuan.ui.activity.NewFriendListActivity;
import com.bradanix.im.lezhuan.ui.activity.SelectMemberListActivity;
import com.bradanix.im.lezhuan.ui.activity.ShareNewActivity;
import com.bradanix.im.lezhuan.ui.activity.UserDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import backend.Backend;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewFriendListTest {
    /**
     * Shortcut through which tests set up users, requests and friendships without going through
     * the app.
     */
    private static final Backend BACKEND = Server.BACKEND;

    /** The requests screen once the list has loaded with that many rows. */
    private static NewFriendListActivity list(int rows) {
        // setup takes the activity through create, start and resume, but the list loads
        // asynchronously, so the row count is awaited rather than read at once.
        NewFriendListActivity activity = Robolectric.buildActivity(NewFriendListActivity.class).setup().get();
        ListView listView = activity.findViewById(R.id.listview);
        Server.await(() -> listView.getAdapter().getCount() == rows);
        return activity;
    }

    /** Row i as the list draws it. */
    private static View row(NewFriendListActivity activity, int i) {
        ListView listView = activity.findViewById(R.id.listview);
        // A null convertView makes the adapter inflate a new row each call, so a row fetched
        // earlier keeps showing old data. That is why the state is fetched again after acceptance.
        return listView.getAdapter().getView(i, null, listView);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void acceptingStoresTheFriendSaysSoInTheChatAndTheAskerGetsThemAtLogin() throws Exception {
        Backend.User me = People.me();
        Backend.User other = People.user("钱七");
        // The request goes from other to the signed-in user, so the row offers to accept it.
        BACKEND.friends.request(other, me, "加个好友呗");
        NewFriendListActivity activity = list(1);
        View row = row(activity, 0);
        assertEquals("钱七", text(row, R.id.tv_name));
        assertEquals("加个好友呗", text(row, R.id.tv_message));
        assertEquals("接受", text(row, R.id.tv_state));

        // Tapping the state label is the accept action.
        row.findViewById(R.id.tv_state).performClick();

        // Acceptance goes through the server asynchronously, so the confirmation toast is awaited
        // before anything else is checked.
        Server.await(() -> "已同意好友关系".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("钱七", SealUserInfoManager.getInstance().getFriendByID(other.id).getName());
        AtomicReference<List<Message>> notices = new AtomicReference<>();
        // Reads the private conversation with other, filtered to "RC:InfoNtf", from oldest id 0
        // and at most 10 messages. The result arrives in a callback, so an AtomicReference carries
        // it out and the test polls for it.
        RongIMClient.getInstance().getHistoryMessages(Conversation.ConversationType.PRIVATE, other.id, "RC:InfoNtf", 0, 10,
                new RongIMClient.ResultCallback<List<Message>>() {
                    @Override
                    public void onSuccess(List<Message> messages) {
                        notices.set(messages);
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode errorCode) {
                    }
                });
        Server.await(() -> notices.get() != null);
        assertEquals(1, notices.get().size());
        // The single notice's encoded bytes, read as UTF-8, must contain the greeting text.
        assertTrue(new String(notices.get().get(0).getContent().encode(), StandardCharsets.UTF_8).contains("咱们已经是好友了，快来聊天吧~"));
        // The earlier row view is a detached copy, so row 0 is fetched again until the list
        // reloads with the added state.
        Server.await(() -> text(row(activity, 0), R.id.tv_state).equals("已添加"));

        // other creates a group containing only themselves; its id, from the response's data
        // field, is expected in the share list later.
        String group = Server.post(other, "group_create", "groupName", "球友", "ids", other.id).get("data").getAsString();
        // From here the app runs as the asker, so the following screens show the friendship from
        // the other side.
        Server.login(other.phone);
        assertEquals("已添加", text(row(list(1), 0), R.id.tv_state));
        UserDetailActivity profile = Robolectric.buildActivity(UserDetailActivity.class, new Intent().putExtra("userId", me.id)).setup().get();
        // The chat button is shown because the two users are now friends.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.btn_send_chat).getVisibility());
        profile.findViewById(R.id.btn_send_chat).performClick();
        // The chat intent's data URI carries the friend in its targetId query parameter.
        assertEquals(me.id, shadowOf(profile).getNextStartedActivity().getData().getQueryParameter("targetId"));
        ListView picker = Robolectric.buildActivity(SelectMemberListActivity.class, new Intent().putExtra("isCreateGroup", true))
                .setup().get().findViewById(R.id.listView);
        // The member picker for creating a group lists me, the asker's only friend, first.
        assertEquals(me.id, ((MemberInfo) picker.getAdapter().getItem(0)).getId());
        ListView share = Robolectric.buildActivity(ShareNewActivity.class, new Intent().putExtra("data", new Bundle()))
                .setup().get().findViewById(R.id.listView);
        // The share screen lists the group created above at position 1.
        assertEquals(group, ((MemberInfo) share.getAdapter().getItem(1)).getId());
    }

    @Test
    public void theListShowsEachStateFiltersByNameAndOpensTheProfile() {
        Backend.User me = People.me();
        NewFriendListActivity empty = list(0);
        // list(0) can return before loading ends, because an empty adapter already has 0 rows.
        // Waiting for the isData view waits for the loaded empty state.
        Server.await(() -> empty.findViewById(R.id.isData).getVisibility() == View.VISIBLE);
        // Mixed case in the names lets one filter show that case is ignored.
        Backend.User asked = People.user("Tom"), asking = People.user("tina"), added = People.user("Bob");
        // Three relations with the signed-in user: an outgoing request to Tom, an incoming one
        // from tina and an existing friendship with Bob.
        BACKEND.friends.request(me, asked, "");
        BACKEND.friends.request(asking, me, "");
        BACKEND.friends.befriend(me, added);

        NewFriendListActivity activity = list(3);
        // Rows come in the order Bob, tina, Tom, each labelled for its relation: added, accept and
        // requested.
        assertEquals("Bob 已添加", text(row(activity, 0), R.id.tv_name) + " " + text(row(activity, 0), R.id.tv_state));
        assertEquals("tina 接受", text(row(activity, 1), R.id.tv_name) + " " + text(row(activity, 1), R.id.tv_state));
        assertEquals("Tom 已请求", text(row(activity, 2), R.id.tv_name) + " " + text(row(activity, 2), R.id.tv_state));
        EditText search = activity.findViewById(R.id.et_search);
        ListView listView = activity.findViewById(R.id.listview);
        // "T" keeps both tina and Tom, so the filter ignores case, and it drops Bob.
        search.setText("T");
        assertEquals(2, listView.getAdapter().getCount());
        // "om" keeps only Tom, so the filter matches anywhere in the name, not only at its start.
        search.setText("om");
        assertEquals(1, listView.getAdapter().getCount());
        // The tap goes to the one filtered row, Tom; its started intent is checked only after the
        // filter is cleared.
        row(activity, 0).performClick();
        search.setText("");
        assertEquals(3, listView.getAdapter().getCount());

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserDetailActivity.class.getName(), next.getComponent().getClassName());
        // The opened profile is for asked, the user named Tom.
        assertEquals(asked.id, next.getStringExtra("userId"));
    }
}
