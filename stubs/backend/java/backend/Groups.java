// Backend stand-in, groups area: groups with a master, up to 3 admins, members, name, head and a
// review flag, and the join invitations that review on keeps for a master or admin to agree to;
// the group's conversation is told who joined.
package backend;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import static backend.Backend.answer;
import static backend.Backend.str;

public class Groups {
    private static class Group {
        String id, master, name, head = "";
        int audit;
        final Set<String> members = new LinkedHashSet<>();
        final Set<String> admins = new LinkedHashSet<>();
    }

    private static class Invite {
        String id, groupId, from, message, agreeId;
        final Set<String> aims = new LinkedHashSet<>();
    }

    private final Backend backend;
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final Map<String, Invite> invites = new LinkedHashMap<>();

    Groups(Backend backend) {
        this.backend = backend;
        backend.on("group_create", (me, req) -> {
            Group group = new Group();
            // group ids hold "group": the share screen tells group conversations from private ones by it
            group.id = "group" + backend.newId();
            group.master = me.id;
            group.name = Friends.decode(str(req, "groupName"));
            group.members.add(me.id);
            group.members.addAll(users(str(req, "ids")));
            groups.put(group.id, group);
            return group.id;
        });
        backend.on("group_query", (me, req) -> {
            Group group = member(me, req);
            return answer("data", answer("id", group.id, "groupName", group.name, "head", group.head,
                    "master", group.master, "auditFlag", group.audit));
        });
        backend.on("user_group_list", (me, req) -> {
            List<Object> list = new ArrayList<>();
            for (Group group : groups.values()) {
                if (group.members.contains(me.id)) {
                    list.add(answer("id", group.id, "groupName", group.name, "head", group.head, "master", group.master));
                }
            }
            return list;
        });
        backend.on("group_userlist", (me, req) -> {
            Group group = member(me, req);
            List<Object> list = new ArrayList<>();
            for (String id : group.members) {
                Backend.User user = backend.users.get(id);
                list.add(answer("id", user.id, "name", user.name, "head", user.head,
                        "adminLevel", isManager(group, id) ? 100 : 0));
            }
            return list;
        });
        backend.on("group_update", (me, req) -> {
            Group group = manager(me, req);
            if (!str(req, "groupHead").isEmpty()) {
                group.head = backend.storeImage(str(req, "groupHead"));
                return answer("head", group.head);
            }
            group.name = str(req, "groupName");
            return null;
        });
        backend.on("group_update_aduit", (me, req) -> {
            master(me, req).audit = "1".equals(str(req, "aduit")) ? 1 : 0;
            return null;
        });
        backend.on("group_invite_join", this::inviteJoin);
        backend.on("group_invite_detail", (me, req) -> {
            Invite invite = invite(req);
            member(me, invite.groupId);
            Backend.User from = backend.users.get(invite.from);
            List<Object> aims = new ArrayList<>();
            for (String id : invite.aims) {
                Backend.User user = backend.users.get(id);
                aims.add(answer("id", user.id, "name", user.name, "head", user.head));
            }
            return answer("data", answer("groupId", invite.groupId, "fromId", from.id, "fromName", from.name,
                    "fromHead", from.head, "message", invite.message,
                    "agreeId", invite.agreeId == null ? 0 : Integer.parseInt(invite.agreeId), "aimUserList", aims));
        });
        backend.on("group_agree_invite", (me, req) -> {
            Invite invite = invite(req);
            Group group = member(me, invite.groupId);
            if (!isManager(group, me.id)) {
                throw new Backend.Refused(1, "只有群主或管理员才能同意");
            }
            if (invite.agreeId != null) {
                throw new Backend.Refused(1, "已被其他管理员同意");
            }
            invite.agreeId = me.id;
            join(group, invite.from, invite.aims);
            return null;
        });
        backend.on("group_kick", (me, req) -> {
            Group group = manager(me, req);
            Set<String> ids = users(str(req, "ids"));
            if (ids.contains(group.master)) {
                throw new Backend.Refused(1, "不能移除群主");
            }
            group.members.removeAll(ids);
            group.admins.removeAll(ids);
            return null;
        });
        backend.on("group_update_admin", (me, req) -> {
            Group group = manager(me, req);
            Set<String> ids = users(str(req, "ids"));
            ids.remove(group.master);
            if (!group.members.containsAll(ids)) {
                throw new Backend.Refused(1, "只能设置群成员为管理员");
            }
            if (ids.size() > 3) {
                throw new Backend.Refused(1, "群管理最多只能设置3名");
            }
            group.admins.clear();
            group.admins.addAll(ids);
            return null;
        });
        backend.on("group_exit", (me, req) -> {
            Group group = member(me, req);
            if (group.master.equals(me.id)) {
                throw new Backend.Refused(1, "群主不能退出，请解散群组");
            }
            group.members.remove(me.id);
            group.admins.remove(me.id);
            return null;
        });
        backend.on("group_dis", (me, req) -> {
            groups.remove(master(me, req).id);
            return null;
        });
    }

    /** The members of that group, or null for no such group. */
    public Set<String> members(String groupId) {
        Group group = groups.get(groupId);
        return group == null ? null : new LinkedHashSet<>(group.members);
    }

    private Object inviteJoin(Backend.User me, JsonObject req) {
        Group group = member(me, req);
        Set<String> ids = users(str(req, "ids"));
        ids.removeAll(group.members);
        if (group.audit == 1 && !group.master.equals(me.id)) {
            Invite invite = new Invite();
            invite.id = backend.newId();
            invite.groupId = group.id;
            invite.from = me.id;
            invite.message = str(req, "message");
            invite.aims.addAll(ids);
            invites.put(invite.id, invite);
            // the IM server delivers the invitation into the group's conversation, for its managers to review
            JsonObject audit = new JsonObject();
            audit.addProperty("content", me.name + "邀请好友加入群聊，请审核");
            audit.addProperty("id", Integer.parseInt(invite.id));
            RongIMClient.getInstance().receiveMessage(me.id, Conversation.ConversationType.GROUP, group.id,
                    "LZ:GroupAuditMsg", audit.toString().getBytes(StandardCharsets.UTF_8));
            return null;
        }
        join(group, me.id, ids);
        return null;
    }

    /** Those users join the group; the IM server delivers to it who invited whom. */
    private void join(Group group, String from, Set<String> ids) {
        group.members.addAll(ids);
        List<String> names = new ArrayList<>();
        for (String id : ids) {
            names.add(backend.users.get(id).name);
        }
        JsonObject invitation = new JsonObject();
        invitation.addProperty("fromName", backend.users.get(from).name);
        invitation.addProperty("names", String.join("、", names));
        RongIMClient.getInstance().receiveMessage(from, Conversation.ConversationType.GROUP, group.id,
                "LZ:GroupInvitationMsg", invitation.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static boolean isManager(Group group, String id) {
        return group.master.equals(id) || group.admins.contains(id);
    }

    private Group member(Backend.User me, JsonObject req) {
        return member(me, str(req, "groupId"));
    }

    private Group member(Backend.User me, String groupId) {
        Group group = groups.get(groupId);
        if (group == null) {
            throw new Backend.Refused(1, "群组不存在");
        }
        if (!group.members.contains(me.id)) {
            throw new Backend.Refused(1, "你不是该群成员");
        }
        return group;
    }

    private Group manager(Backend.User me, JsonObject req) {
        Group group = member(me, req);
        if (!isManager(group, me.id)) {
            throw new Backend.Refused(1, "只有群管理员才可设置");
        }
        return group;
    }

    private Group master(Backend.User me, JsonObject req) {
        Group group = member(me, req);
        if (!group.master.equals(me.id)) {
            throw new Backend.Refused(1, "只有群主才可设置");
        }
        return group;
    }

    private Invite invite(JsonObject req) {
        Invite invite = invites.get(str(req, "id"));
        if (invite == null) {
            throw new Backend.Refused(1, "邀请不存在");
        }
        return invite;
    }

    /** The user ids of a "1,2,3" list; refuses an unknown one. */
    private Set<String> users(String ids) {
        Set<String> set = new LinkedHashSet<>();
        for (String id : ids.split(",")) {
            if (!id.isEmpty()) {
                if (!backend.users.containsKey(id)) {
                    throw new Backend.Refused(1, "用户不存在");
                }
                set.add(id);
            }
        }
        return set;
    }
}
