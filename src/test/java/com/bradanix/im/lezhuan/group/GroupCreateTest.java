/*
 * Drives group creation end to end: the plus menu opens the member picker, a ticked friend leads
 * to the create screen, and invalid names are refused before a valid one creates the group. The
 * new group is then checked in SealUserInfoManager and in the backend's member set. Finally the
 * main looper is advanced so the delayed success toast and the conversation launch can be
 * observed.
 */
package com.bradanix.im.lezhuan.group;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.SealUserInfoManager;
import com.bradanix.im.lezhuan.Server;
import com.bradanix.im.lezhuan.db.Groups;
import com.bradanix.im.lezhuan.ui.activity.GroupCreateActivity;
import com.bradanix.im.lezhuan.ui.activity.SelectMemberListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashSet;

import backend.Backend;

import static com.bradanix.im.lezhuan.group.GroupSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GroupCreateTest {

    /**
     * Sets the name field and then taps submit, so each call runs the screen's validation again on
     * the new text.
     */
    private static void submit(GroupCreateActivity create, String name) {
        ((EditText) create.findViewById(R.id.et_group_name)).setText(name);
        click(create, R.id.btn_submit);
    }

    @Test
    public void plusMenuCreatesGroupWithPickedFriendAndOpensItsConversation() throws Exception {
        Backend.User me = me();
        Backend.User friend = user();
        befriend(me, friend);

        SelectMemberListActivity picker = plusMenu(R.id.rl_create_group);
        click(picker, R.id.text_right);
        // Submitting with nobody ticked must be refused with a toast before any screen starts.
        assertEquals("请至少邀请一位好友创建群组", toast());
        tick(picker, friend);
        click(picker, R.id.text_right);
        GroupCreateActivity create = next(picker, GroupCreateActivity.class);
        submit(create, "");
        assertEquals("群名称不能为空", toast());
        // This name has three characters with its spaces yet is refused as too short, so the
        // length check does not count the surrounding spaces.
        submit(create, " 群 ");
        assertEquals("群名称不少于2个字", toast());
        // Neither refused attempt may have stored a group locally.
        assertTrue(SealUserInfoManager.getInstance().getGroups().isEmpty());

        submit(create, "周末球队");
        Server.await(() -> SealUserInfoManager.getInstance().getGroups().size() == 1);
        Groups stored = SealUserInfoManager.getInstance().getGroups().get(0);
        assertEquals("周末球队", stored.getName());
        // Set equality ignores order, so this only checks that the creator and the friend are
        // exactly the members.
        assertEquals(new LinkedHashSet<>(Arrays.asList(me.id, friend.id)), Server.BACKEND.groups.members(stored.getGroupsId()));
        // The success toast and the chat launch come after a delay, so 800 ms of virtual time pass
        // before they are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertEquals("群组创建成功", toast());
        // The conversation opens through a URI whose path names a group conversation and whose
        // targetId query parameter is the new group's id.
        Intent chat = shadowOf(create).getNextStartedActivity();
        assertEquals("/conversation/group", chat.getData().getPath());
        assertEquals(stored.getGroupsId(), chat.getData().getQueryParameter("targetId"));
        assertTrue(create.isFinishing());
    }
}
