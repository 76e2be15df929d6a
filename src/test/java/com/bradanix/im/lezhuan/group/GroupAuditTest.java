/*
 * Covers review of group invitations. With review on, a member's invitation puts an audit message
 * into the group. Tapping its bubble opens GroupAuditActivity, where an admin confirms, the
 * invitee joins and an invitation bubble names who joined. GroupSupport's static helpers do the
 * setup, calls and reading. groupId must be set by invited or by a direct group call before
 * tapBubble or invitationBubble read the group's messages.
 */
package com.bradanix.im.lezhuan.group;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.Server;
import com.bradanix.im.lezhuan.network.to.BaseTO;
import com.bradanix.im.lezhuan.providergroupaudit.GroupAuditMessage;
import com.bradanix.im.lezhuan.providergroupinvitation.GroupInvitationMessage;
import com.bradanix.im.lezhuan.ui.activity.GroupAuditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.model.Message;

import static com.bradanix.im.lezhuan.group.GroupSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GroupAuditTest {
    /**
     * Both users are made for each test instance; only their ids and names are used.
     */
    private final Backend.User inviter = user();
    private final Backend.User invitee = user();
    /**
     * Set by invited or by a test directly, then read by tapBubble and invitationBubble.
     */
    private String groupId;

    /** The signed-in master's group with an admin and review on, where a member invited someone with a message. */
    private void invited(Backend.User admin) throws Exception {
        Backend.User me = me();
        // The signed-in user creates a group with inviter and admin in it.
        groupId = group(me, inviter, admin);
        // aduit 1 turns review of invitations on for the group.
        call(me, BaseTO.class, "msg_type", "group_update_aduit", "groupId", groupId, "aduit", 1);
        call(me, BaseTO.class, "msg_type", "group_update_admin", "groupId", groupId, "ids", admin.id);
        // inviter is a plain member; with review on, this invitation produces an audit message
        // instead of letting the invitee join.
        call(inviter, BaseTO.class, "msg_type", "group_invite_join", "groupId", groupId, "ids", invitee.id, "message", "我同学");
        // The audit message arrives asynchronously, so the test waits until the group has one.
        Server.await(() -> !messages(groupId, "LZ:GroupAuditMsg").isEmpty());
    }

    /** The group conversation's audit bubble, shown and tapped: the screen it starts, loaded. */
    @SuppressWarnings("unchecked")
    private GroupAuditActivity tapBubble() {
        // Takes the first audit message the group's messages return.
        Message message = messages(groupId, "LZ:GroupAuditMsg").get(0);
        GroupAuditMessage content = (GroupAuditMessage) message.getContent();
        IContainerItemProvider.MessageProvider<GroupAuditMessage> provider = RongIM.getMessageTemplate(GroupAuditMessage.class);
        View bubble = provider.newView(RuntimeEnvironment.getApplication(), null);
        provider.bindView(bubble, 0, content, UIMessage.obtain(message));
        // The bubble names the inviter and asks for review; the summary line is checked as well.
        assertEquals(inviter.name + "邀请好友加入群聊，请审核", ((TextView) bubble.findViewById(R.id.tv_content)).getText().toString());
        assertEquals("进群申请", provider.getContentSummary(content).toString());
        // The provider starts the audit screen from the application context, so its intent is read
        // from the application's shadow.
        provider.onItemClick(bubble, 0, content, UIMessage.obtain(message));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        GroupAuditActivity audit = Robolectric.buildActivity(GroupAuditActivity.class, intent).setup().get();
        // The screen loads the audit details asynchronously; a filled inviter name means it has
        // loaded.
        Server.await(() -> text(audit, R.id.tv_name).length() > 0);
        return audit;
    }

    @Test
    public void auditBubbleShowsTheInvitationAndAgreeingLetsThemIn() throws Exception {
        invited(user());
        GroupAuditActivity audit = tapBubble();

        assertEquals(inviter.name, text(audit, R.id.tv_name));
        // The content line counts one invited friend, matching the single invitee.
        assertEquals("邀请1位朋友加入群聊", text(audit, R.id.tv_content));
        assertEquals("我同学", text(audit, R.id.tv_message));
        assertEquals(invitee.name, text(audit, R.id.tv_user_name));
        assertEquals(View.VISIBLE, visibility(audit, R.id.ll_user));
        // With one invitee, only the first user row is shown.
        assertEquals(View.GONE, visibility(audit, R.id.ll_user2));
        click(audit, R.id.btn_confirm);
        Server.await(audit::isFinishing);
        assertEquals("确认成功", toast());
        // After confirming, the backend lists the invitee as a group member.
        assertTrue(Server.BACKEND.groups.members(groupId).contains(invitee.id));
        assertEquals("“" + inviter.name + "”邀请“" + invitee.name + "”加入了群聊", invitationBubble());
    }

    @Test
    public void anotherAdminAgreedFirst() throws Exception {
        Backend.User admin = user();
        invited(admin);
        GroupAuditActivity audit = tapBubble();
        assertEquals(View.VISIBLE, visibility(audit, R.id.btn_confirm));
        // The audit's id reaches the screen as the int extra "id". The other admin agrees with
        // that id directly, while this screen is still open.
        int id = audit.getIntent().getIntExtra("id", 0);
        call(admin, BaseTO.class, "msg_type", "group_agree_invite", "id", id);

        click(audit, R.id.btn_confirm);
        // Confirming on the stale screen is answered with the toast saying another admin already
        // agreed.
        Server.await(() -> "已被其他管理员同意".equals(toast()));
        GroupAuditActivity again = tapBubble();
        assertEquals("已被其他管理员同意", text(again, R.id.tv_confirm));
        assertEquals(View.VISIBLE, visibility(again, R.id.tv_confirm));
        // Opened again, the screen shows that status text in place of the confirm button.
        assertEquals(View.GONE, visibility(again, R.id.btn_confirm));
    }

    /** The text of the group's newest invitation bubble, as its provider shows it. */
    @SuppressWarnings("unchecked")
    private String invitationBubble() {
        // Takes the first invitation message the group's messages return.
        Message message = messages(groupId, "LZ:GroupInvitationMsg").get(0);
        GroupInvitationMessage content = (GroupInvitationMessage) message.getContent();
        IContainerItemProvider.MessageProvider<GroupInvitationMessage> provider = RongIM.getMessageTemplate(GroupInvitationMessage.class);
        View bubble = provider.newView(RuntimeEnvironment.getApplication(), null);
        provider.bindView(bubble, 0, content, UIMessage.obtain(message));
        assertEquals("同意进群申请", provider.getContentSummary(content).toString());
        return ((TextView) bubble.findViewById(R.id.tv_content)).getText().toString();
    }

    @Test
    public void invitedWithoutReviewTheyJoinAndTheBubbleNamesInviterAndInvitees() throws Exception {
        // Angle brackets in the name must appear as written in the bubble, not be read as markup.
        inviter.name = "阿<B>";
        invitee.name = "小李";
        Backend.User other = user();
        other.name = "小王";
        // The group is made without turning review on, so the invitation below lets the invitees
        // join directly.
        groupId = group(me(), inviter);
        // Two invitee ids are sent in one comma-separated string.
        call(inviter, BaseTO.class, "msg_type", "group_invite_join", "groupId", groupId, "ids", invitee.id + "," + other.id);
        // The invitees' names are joined with 、 in the order the ids were sent.
        assertEquals("“阿<B>”邀请“小李、小王”加入了群聊", invitationBubble());
    }
}
