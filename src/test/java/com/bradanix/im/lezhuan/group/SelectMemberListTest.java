/*
 * Tests SelectMemberListActivity in the ways it is opened: the detail grid's add and delete cells,
 * the set-admins row, the red-packet recipient choice and the plus menu's plain contact picker.
 * Helpers take the intent the opener started, build the picker from it and wait until its list has
 * the expected number of rows. Ticks, searches and submits are then checked against toasts, the
 * picker's result and the backend's member and admin data. Results reach the opener when the
 * picker's result code and intent are passed to its receiveResult.
 */
package com.bradanix.im.lezhuan.group;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.SealUserInfoManager;
import com.bradanix.im.lezhuan.Server;
import com.bradanix.im.lezhuan.network.to.BaseTO;
import com.bradanix.im.lezhuan.network.to.GroupMemberListDataTO;
import com.bradanix.im.lezhuan.network.to.GroupMemberListResultTO;
import com.bradanix.im.lezhuan.redpackage.RedPackageSettingGroupActivity;
import com.bradanix.im.lezhuan.ui.activity.GroupDetailActivity;
import com.bradanix.im.lezhuan.ui.activity.SelectMemberListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import backend.Backend;

import static com.bradanix.im.lezhuan.group.GroupSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SelectMemberListTest {

    /** The picker that the screen started for that result, built once its list shows that many rows. */
    private static SelectMemberListActivity picker(Activity from, int requestCode, int rows) {
        // The request code tells which picker mode the opener asked for, e.g. 101 from the add
        // cell and 102 from the delete cell.
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        return loaded(Robolectric.buildActivity(SelectMemberListActivity.class, started.intent).setup().get(), rows);
    }

    private static SelectMemberListActivity loaded(SelectMemberListActivity picker, int rows) {
        // Rows load asynchronously, so building the picker does not mean its list is filled.
        Server.await(() -> list(picker).getAdapter().getCount() == rows);
        return picker;
    }

    private static ListView list(Activity picker) {
        return picker.findViewById(R.id.listView);
    }

    /** Taps a grid cell of the detail screen, counted from the end (1 = last). */
    private static void cell(GroupDetailActivity detail, int fromEnd) {
        GridView grid = detail.findViewById(R.id.gridView);
        // Counting from the end reaches the trailing cells whatever the member count: with 2
        // members and 2 extra cells the count is 4, so fromEnd 2 picks position 2.
        grid.getAdapter().getView(grid.getAdapter().getCount() - fromEnd, null, grid).findViewById(R.id.iv_avatar).performClick();
    }

    private static Set<String> admins(Backend.User master, String groupId) throws Exception {
        Set<String> ids = new TreeSet<>();
        // Members are listed as asked by the master; those at admin level 100, apart from the
        // master, are collected.
        for (GroupMemberListDataTO member : ((GroupMemberListResultTO) call(master, GroupMemberListResultTO.class,
                "msg_type", "group_userlist", "groupId", groupId)).getData()) {
            if (member.getAdminLevel() == 100 && !member.getId().equals(master.id)) {
                ids.add(member.getId());
            }
        }
        return ids;
    }

    @Test
    public void addCellAddsPickedFriendsAtOnce() throws Exception {
        Backend.User me = me();
        Backend.User member = user();
        Backend.User friend = user();
        befriend(me, member, friend);
        String groupId = group(me, member);
        GroupDetailActivity detail = detail(groupId);

        // For the master, the second-to-last cell opens the add picker, which lists one row: the
        // friend not yet in the group.
        cell(detail, 2);
        SelectMemberListActivity picker = picker(detail, 101, 1);
        click(picker, R.id.text_right);
        assertEquals("请至少邀请一位好友", toast());
        tick(picker, friend);
        click(picker, R.id.text_right);
        Server.await(picker::isFinishing);
        assertEquals("添加成功", toast());
        assertTrue(Server.BACKEND.groups.members(groupId).contains(friend.id));
        // Handing the picker's result back makes the detail screen reload, and the count rises to
        // three.
        shadowOf(detail).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        Server.await(() -> "全部群成员(3)".equals(text(detail, R.id.tv_group_member_size)));
    }

    @Test
    public void memberAddsAsAnInvitationWithAMessageWhenReviewIsOn() throws Exception {
        Backend.User master = user();
        Backend.User me = me();
        Backend.User friend = user();
        befriend(me, friend);
        String groupId = group(master, me);
        // Review is switched on by the master before the member opens the screen.
        call(master, BaseTO.class, "msg_type", "group_update_aduit", "groupId", groupId, "aduit", 1);

        GroupDetailActivity detail = detail(groupId);
        // For a member, the last cell opens the add picker.
        cell(detail, 1);
        SelectMemberListActivity picker = picker(detail, 101, 1);
        tick(picker, friend);
        click(picker, R.id.text_right);
        // With review on, submitting asks for an invitation message in a dialog.
        confirm("带个朋友进来");
        Server.await(picker::isFinishing);
        assertEquals("添加成功", toast());
        // The friend is not added directly; the member's audit message appears in the group's
        // history.
        assertFalse(Server.BACKEND.groups.members(groupId).contains(friend.id));
        // The audit message may arrive after the picker closes, so the history is polled.
        Server.await(() -> !messages(groupId, "LZ:GroupAuditMsg").isEmpty());
        assertEquals(me.id, messages(groupId, "LZ:GroupAuditMsg").get(0).getSenderUserId());
    }

    @Test
    public void deleteCellRemovesPickedMembersButNoManagers() throws Exception {
        Backend.User me = me();
        Backend.User member = user();
        Backend.User admin = user();
        String groupId = group(me, member, admin);
        // admin is made an admin first, so the delete picker lists one row: only the plain member.
        call(me, BaseTO.class, "msg_type", "group_update_admin", "groupId", groupId, "ids", admin.id);
        GroupDetailActivity detail = detail(groupId);

        cell(detail, 1);
        SelectMemberListActivity picker = picker(detail, 102, 1);
        click(picker, R.id.text_right);
        assertEquals("请至少选择一位群成员", toast());
        tick(picker, member);
        click(picker, R.id.text_right);
        Server.await(picker::isFinishing);
        assertEquals("移除成功", toast());
        // The picker also finishes with 102 as its result code.
        assertEquals(102, shadowOf(picker).getResultCode());
        assertFalse(Server.BACKEND.groups.members(groupId).contains(member.id));
    }

    @Test
    public void setAdminsRowSetsUpToThreeManagersWhateverTheSearch() throws Exception {
        Backend.User me = me();
        Backend.User admin = user();
        Backend.User b = user();
        Backend.User c = user();
        Backend.User d = user();
        String groupId = group(me, admin, b, c, d);
        call(me, BaseTO.class, "msg_type", "group_update_admin", "groupId", groupId, "ids", admin.id);
        GroupDetailActivity detail = detail(groupId);
        click(detail, R.id.rl_set_master);
        // All five members are listed.
        SelectMemberListActivity picker = loaded(next(detail, SelectMemberListActivity.class), 5);

        // the master and the admin start ticked; untick the admin, then search
        tick(picker, admin);
        EditText search = picker.findViewById(R.id.et_search);
        // Typing a filter and clearing it again must keep the earlier untick of admin.
        search.setText("用");
        search.setText("用户");
        search.setText("");
        tick(picker, b);
        tick(picker, c);
        // The master, b and c make three ticks, so ticking d is refused with the limit toast.
        tick(picker, d);
        assertEquals("群管理最多只能设置3名", toast());
        click(picker, R.id.text_right);
        Server.await(picker::isFinishing);
        assertEquals("更新成功", toast());
        // admins leaves out the master, so the kept admins are exactly b and c.
        assertEquals(new TreeSet<>(Arrays.asList(b.id, c.id)), admins(me, groupId));
    }

    @Test
    public void leftBeforeTheMembersAnswerAndOpenedAgain() throws Exception {
        Intent intent = new Intent().putExtra("GroupId", group(me(), user())).putExtra("isDeleteGroupMember", true);
        synchronized (Server.BACKEND) { // the stand-in answers under its lock: no answer until the screen is gone
            Robolectric.buildActivity(SelectMemberListActivity.class, intent).setup().pause().stop().destroy();
        }
        // A second picker from the same intent must still load its single row after the first one
        // is gone.
        loaded(Robolectric.buildActivity(SelectMemberListActivity.class, intent).setup().get(), 1);
    }

    @Test
    public void redPacketRecipientIsOneMemberOrEveryone() throws Exception {
        Backend.User me = me();
        Backend.User one = user();
        Backend.User two = user();
        // The red-packet screen receives the group id as TO_ID.
        Activity red = Robolectric.buildActivity(RedPackageSettingGroupActivity.class,
                new Intent().putExtra("TO_ID", group(me, one, two))).setup().get();

        click(red, R.id.ll_select);
        // A three-member group gives two rows, so the signed-in sender is not listed.
        SelectMemberListActivity picker = picker(red, 200, 2);
        View first = list(picker).getAdapter().getView(0, null, list(picker));
        // Only row 0 shows the everyone option; reusing that view for row 1 must hide it.
        assertEquals(View.VISIBLE, first.findViewById(R.id.ll_select_all).getVisibility());
        assertEquals(View.GONE, list(picker).getAdapter().getView(1, first, list(picker)).findViewById(R.id.ll_select_all).getVisibility());
        tick(picker, one);
        tick(picker, two);
        // Only one member may be chosen, so the second tick is refused.
        assertEquals("只能选择一名群成员", toast());
        click(picker, R.id.text_right);
        shadowOf(red).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(one.name, text(red, R.id.tv_select));
        // The message field shows the name cut to five characters plus an ellipsis, e.g.
        // "abcdefgh" keeps "abcde"; substring needs names of at least five characters.
        assertEquals("专属:[" + one.name.substring(0, 5) + "...]", text(red, R.id.et_message));

        click(red, R.id.ll_select);
        picker = picker(red, 200, 2);
        // The result is read right after tapping everyone, with no submit click.
        list(picker).getAdapter().getView(0, null, list(picker)).findViewById(R.id.ll_select_all).performClick();
        shadowOf(red).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("群内所有人", text(red, R.id.tv_select));
    }

    @Test
    public void plainPickerFromThePlusMenuListsEachMatchingFriendOnce() throws Exception {
        Backend.User me = me();
        Backend.User remarked = user();
        befriend(me, remarked, user());
        // The remark is set on the server and also in SealUserInfoManager, so the picker's search
        // can see it.
        call(me, BaseTO.class, "msg_type", "friend_set_displayname", "friendId", remarked.id, "displayName", "用户老张");
        SealUserInfoManager.getInstance().updateFriendName(remarked.id, remarked.name, "用户老张", "yonghulaozhang", null);

        // The chat-room row opens the plain picker listing both friends.
        SelectMemberListActivity picker = loaded(plusMenu(R.id.rl_chat_room), 2);
        assertEquals("选择联系人", text(picker, R.id.tv_head_title));
        ((EditText) picker.findViewById(R.id.et_search)).setText("用户");
        // Two friends give two rows, so a friend whose remark also matches must still appear only
        // once.
        assertEquals(2, list(picker).getAdapter().getCount());
        ((EditText) picker.findViewById(R.id.et_search)).setText("老张");
        // This filter is expected to match the remarked friend alone.
        assertEquals(1, list(picker).getAdapter().getCount());
    }
}
