/*
 * Exercises GroupDetailActivity for masters and plain members: what it shows, renaming, the head
 * photo, the three switches, clearing history, quitting and dismissing, the dismiss broadcast, a
 * failed group query, and the member-list and announcement screens it opens. Each test creates its
 * users and group through GroupSupport and opens the screen with its data loaded. It then acts
 * through clicks and dialogs. Results are checked on screen and again on the other side, by
 * querying the backend or reading RongIM's cached group info and message history.
 */
package com.bradanix.im.lezhuan.group;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.SealUserInfoManager;
import com.bradanix.im.lezhuan.Server;
import com.bradanix.im.lezhuan.network.to.GroupQueryDataTO;
import com.bradanix.im.lezhuan.network.to.GroupQueryResultTO;
import com.bradanix.im.lezhuan.server.broadcast.BroadcastManager;
import com.bradanix.im.lezhuan.ui.activity.GroupDetailActivity;
import com.bradanix.im.lezhuan.ui.activity.GroupMemberListActivity;
import com.bradanix.im.lezhuan.ui.activity.GroupNoticeActivity;
import com.bradanix.im.lezhuan.ui.activity.UserDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import backend.Backend;
import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;

import static com.bradanix.im.lezhuan.group.GroupSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GroupDetailTest {

    /**
     * Asks for the group as the given user. The cast expects a successful answer, because a
     * refusal comes back from call as a String and would fail here.
     */
    private static GroupQueryDataTO query(Backend.User as, String groupId) throws Exception {
        return ((GroupQueryResultTO) call(as, GroupQueryResultTO.class, "msg_type", "group_query", "groupId", groupId)).getData();
    }

    /**
     * Tapping the name row opens a text dialog; confirm types the name into it and presses the
     * positive button.
     */
    private static void rename(GroupDetailActivity detail, String name) {
        click(detail, R.id.ll_group_name);
        confirm(name);
    }

    @Test
    public void masterSeesGroupAndMembersAndRenamesIt() throws Exception {
        Backend.User me = me();
        Backend.User other = user();
        String groupId = group(me, other, user());
        GroupDetailActivity detail = detail(groupId);

        // The name shown is the one group() sent, and the count covers the master plus both
        // members.
        assertEquals("球友", text(detail, R.id.tv_group_name));
        assertEquals("全部群成员(3)", text(detail, R.id.tv_group_member_size));
        // As master, the dismiss button shows instead of quit, and the set-admins row is visible.
        assertEquals(View.VISIBLE, visibility(detail, R.id.btn_group_dismiss));
        assertEquals(View.GONE, visibility(detail, R.id.btn_group_quit));
        assertEquals(View.VISIBLE, visibility(detail, R.id.rl_set_master));
        GridView grid = detail.findViewById(R.id.gridView);
        ListAdapter cells = grid.getAdapter();
        // Three member cells plus two trailing cells, which for the master open the add and delete
        // pickers.
        assertEquals(3 + 2, cells.getCount());
        // the master's cell comes first with the badge; recycled for another member or the add cell it has none
        View cell = cells.getView(0, null, grid);
        assertEquals(View.VISIBLE, cell.findViewById(R.id.img_master).getVisibility());
        assertEquals(View.GONE, cells.getView(1, cell, grid).findViewById(R.id.img_master).getVisibility());
        assertEquals(View.GONE, cells.getView(3, cells.getView(0, null, grid), grid).findViewById(R.id.img_master).getVisibility());

        // Each pair is an invalid name and the toast it must produce: empty, one character, and
        // eleven characters against the ten-character limit.
        String[][] faults = {{"", "群名称不能为空"}, {"群", "群名称不少于2个字"}, {"一二三四五六七八九十一", "群名称不大于10个字"}};
        for (String[] fault : faults) {
            rename(detail, fault[0]);
            assertEquals(fault[1], toast());
        }
        // None of the refused renames may have reached the server, so the other member still gets
        // the old name.
        assertEquals("球友", query(other, groupId).getGroupName());
        rename(detail, "新的球友群");
        // The rename is asynchronous, and the label changes only once the server has answered.
        Server.await(() -> "新的球友群".equals(text(detail, R.id.tv_group_name)));
        assertEquals("更改成功", toast());
        assertEquals("新的球友群", query(other, groupId).getGroupName());
        // RongIM's cached group info must follow the rename too, not only the server and the
        // label.
        assertEquals("新的球友群", RongIM.getInstance().getGroupInfo(groupId).getName());
    }

    @Test
    public void newHeadThroughPhotoUtilsStaysForALaterRename() throws Exception {
        Backend.User me = me();
        String groupId = group(me, user());
        GroupDetailActivity detail = detail(groupId);

        // The head row opens a dialog whose album button starts a picker for a result.
        click(detail, R.id.ll_group_head);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_album).performClick();
        Intent pick = shadowOf(detail).getNextStartedActivityForResult().intent;
        // No picker really runs, so a small JPEG is written to external storage and handed back as
        // its result.
        File photo = new File(Environment.getExternalStorageDirectory(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(detail).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The upload and the update finish asynchronously, so the test waits for the success toast
        // before reading the head.
        Server.await(() -> "更改成功".equals(toast()));
        String head = query(me, groupId).getHead();
        // The stored head is a loopback URL, and RongIM's cached portrait must equal it.
        assertTrue(head.startsWith("http://127.0.0.1:"));
        assertEquals(head, RongIM.getInstance().getGroupInfo(groupId).getPortraitUri().toString());

        // A rename made after the head change must keep that portrait in RongIM's cache.
        rename(detail, "头像之后");
        Server.await(() -> "头像之后".equals(text(detail, R.id.tv_group_name)));
        assertEquals(head, RongIM.getInstance().getGroupInfo(groupId).getPortraitUri().toString());
    }

    @Test
    public void reviewPinDoNotDisturbAndClearingHistory() throws Exception {
        Backend.User me = me();
        Backend.User other = user();
        String groupId = group(me, other);
        // A received text message gives the clear-history step something to delete.
        RongIMClient.getInstance().receiveMessage(other.id, Conversation.ConversationType.GROUP, groupId, TextMessage.obtain("早"));
        GroupDetailActivity detail = detail(groupId);
        int[] switches = {R.id.sw_group_invitation, R.id.sw_group_top, R.id.sw_group_not_faction};

        ((CompoundButton) detail.findViewById(switches[0])).setChecked(true);
        // The test waits for the review switch's success toast before reading the audit flag from
        // the server.
        Server.await(() -> "更改成功".equals(toast()));
        assertEquals(1, query(me, groupId).getAuditFlag());
        ((CompoundButton) detail.findViewById(switches[1])).setChecked(true);
        ((CompoundButton) detail.findViewById(switches[2])).setChecked(true);
        click(detail, R.id.ll_group_clean_chat);
        // The clear-history dialog has no input, so null only presses the positive button.
        confirm(null);
        assertEquals("清除成功", toast());
        assertTrue(messages(groupId, "RC:TxtMsg").isEmpty());

        // A fresh screen for the same group must show all three switches on, so their state
        // outlives the activity that set them.
        GroupDetailActivity again = detail(groupId);
        for (int id : switches) {
            assertTrue(((CompoundButton) again.findViewById(id)).isChecked());
        }
    }

    @Test
    public void memberQuitsAndMasterDismissesWithCleanup() throws Exception {
        // Here the signed-in user is a plain member and another user is the master.
        Backend.User master = user();
        Backend.User me = me();
        String groupId = group(master, me, user());
        RongIMClient.getInstance().receiveMessage(master.id, Conversation.ConversationType.GROUP, groupId, TextMessage.obtain("欢迎"));
        GroupDetailActivity detail = detail(groupId);
        // A member does not see the set-admins row and cannot change the review switch.
        assertEquals(View.GONE, visibility(detail, R.id.rl_set_master));
        assertFalse(detail.findViewById(R.id.sw_group_invitation).isEnabled());
        // performClick still runs the listener on a hidden view, so the toast comes from the
        // handler's own master check.
        click(detail, R.id.rl_set_master);
        assertEquals("只有群管理员才可设置", toast());
        // For a member, the announcement and head rows must open neither a screen nor a dialog.
        click(detail, R.id.ll_group_announcement);
        click(detail, R.id.ll_group_head);
        assertNull(shadowOf(detail).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());

        click(detail, R.id.btn_group_quit);
        confirm(null);
        // Quitting finishes the screen with result code 501 and removes the member on the server,
        // from the local member cache and from the group's messages.
        Server.await(detail::isFinishing);
        assertEquals("退出成功", toast());
        assertEquals(501, shadowOf(detail).getResultCode());
        assertFalse(Server.BACKEND.groups.members(groupId).contains(me.id));
        assertTrue(SealUserInfoManager.getInstance().getGroupMembers(groupId).isEmpty());
        assertTrue(messages(groupId, "RC:TxtMsg").isEmpty());

        // Signing the device in as the master lets the same group be dismissed from the master's
        // screen.
        Server.login(master.phone);
        GroupDetailActivity masters = detail(groupId);
        click(masters, R.id.btn_group_dismiss);
        confirm(null);
        Server.await(masters::isFinishing);
        assertEquals("解散成功", toast());
        assertEquals(501, shadowOf(masters).getResultCode());
        // After dismissal the backend keeps no member set for the group, so members returns null.
        assertNull(Server.BACKEND.groups.members(groupId));
        assertTrue(SealUserInfoManager.getInstance().getGroupMembers(groupId).isEmpty());
    }

    @Test
    public void dismissedElsewhereClosesAMembersScreenEvenBeforeTheGroupIsLoaded() throws Exception {
        String groupId = group(user(), me());
        GroupDetailActivity loaded = detail(groupId);
        // This second screen is only created, not started, so its group has not loaded when the
        // broadcast arrives.
        GroupDetailActivity pending = Robolectric.buildActivity(GroupDetailActivity.class, loaded.getIntent()).create().get();
        // The dismiss broadcast carries the group id under the extra key "String", and both
        // screens must finish.
        BroadcastManager.getInstance(loaded).sendBroadcast(new Intent("group_dismiss").putExtra("String", groupId));
        Server.await(() -> loaded.isFinishing() && pending.isFinishing());
        assertEquals(501, shadowOf(loaded).getResultCode());
    }

    @Test
    public void failedGroupQueryStillLetsTheMasterSearchAndAdd() throws Exception {
        Backend.User me = user();
        String groupId = group(me, user());
        Server.login(me.phone);
        // While silent is set, the screen's opening requests are expected to fail, seen as two
        // more toasts. The finally block resets the flag so later requests get answers.
        Server.BACKEND.silent = true;
        GroupDetailActivity detail;
        try {
            int toasts = ShadowToast.shownToastCount();
            // setup is called directly instead of detail(), which would wait for data that never
            // arrives.
            detail = Robolectric.buildActivity(GroupDetailActivity.class, new Intent().putExtra("TargetId", groupId)
                    .putExtra("conversationType", Conversation.ConversationType.GROUP)).setup().get();
            Server.await(() -> ShadowToast.shownToastCount() == toasts + 2);
        } finally {
            Server.BACKEND.silent = false;
        }
        // The member-update broadcast makes the screen load its members again, now that the
        // backend answers.
        BroadcastManager.getInstance(detail).sendBroadcast(new Intent("group_update_member").putExtra("String", groupId));
        Server.await(() -> "全部群成员(2)".equals(text(detail, R.id.tv_group_member_size)));

        click(detail, R.id.ll_search_chatting_records);
        // Even without the group query, the search screen receives the group name.
        assertEquals("球友", shadowOf(detail).getNextStartedActivity().getStringExtra("groupName"));
        GridView grid = detail.findViewById(R.id.gridView);
        // Position 2 follows the two members, so it is the add cell, and it opens a picker for a
        // result that carries the group id.
        grid.getAdapter().getView(2, null, grid).findViewById(R.id.iv_avatar).performClick();
        assertEquals(groupId, shadowOf(detail).getNextStartedActivityForResult().intent.getStringExtra("GroupId"));
    }

    @Test
    public void memberCountRowListsAllMembers() throws Exception {
        Backend.User other = user();
        GroupDetailActivity detail = detail(group(me(), other));
        click(detail, R.id.rl_group_member_size_item);
        GroupMemberListActivity members = next(detail, GroupMemberListActivity.class);
        ListView list = members.findViewById(R.id.listView);
        Server.await(() -> list.getAdapter().getCount() == 2);

        // The other member is expected at row 1, after the signed-in master.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(other.name, ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        // The click must open UserDetailActivity for that member's id.
        list.performItemClick(row, 1, 1);
        Intent user = shadowOf(members).getNextStartedActivity();
        assertEquals(UserDetailActivity.class.getName(), user.getComponent().getClassName());
        assertEquals(other.id, user.getStringExtra("userId"));
    }

    @Test
    public void masterAnnouncementReachesTheGroupConversation() throws Exception {
        String groupId = group(me(), user());
        GroupDetailActivity detail = detail(groupId);
        click(detail, R.id.ll_group_announcement);
        GroupNoticeActivity notice = next(detail, GroupNoticeActivity.class);

        // An empty notice is refused before any request is sent.
        click(notice, R.id.text_right);
        assertEquals("公告内容不能为空", toast());
        ((EditText) notice.findViewById(R.id.et_group_notice)).setText("周六早八点球场见");
        click(notice, R.id.text_right);
        Server.await(notice::isFinishing);
        assertEquals("公告发布成功", toast());
        List<Message> sent = messages(groupId, "RC:TxtMsg");
        assertEquals(1, sent.size());
        // The announcement goes out as one text message whose encoded content is JSON with only
        // the content field.
        assertEquals("{\"content\":\"周六早八点球场见\"}", new String(sent.get(0).getContent().encode(), StandardCharsets.UTF_8));
    }
}
