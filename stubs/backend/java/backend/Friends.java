// Backend stand-in, friends area: friendships per pair with each side's status, remarks, the
// blacklist and the phone contacts match.
package backend;

import com.google.gson.JsonObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static backend.Backend.answer;
import static backend.Backend.str;

public class Friends {
    /** Statuses of one side of a pair, as the new friends list shows them. */
    static final int REQUESTED = 10, TO_ACCEPT = 11, ADDED = 20, IGNORED = 21, DELETED = 30;

    /** One side of a pair: the status the owner sees and the request's message. */
    private static class Side {
        int status;
        String message = "";
    }

    private final Backend backend;
    /** Keyed "me>other", the latest change last. */
    private final Map<String, Side> sides = new LinkedHashMap<>();
    private final Map<String, String> remarks = new LinkedHashMap<>();
    private final Map<String, Set<String>> blacklists = new LinkedHashMap<>();

    Friends(Backend backend) {
        this.backend = backend;
        backend.on("friend_query_by_phone", (me, req) -> {
            Backend.User user = backend.userByPhone(str(req, "phone"));
            return user == null ? null : answer("data", answer("id", user.id, "name", user.name, "head", user.head));
        });
        backend.on("user_query_by_id", (me, req) -> {
            Backend.User user = user(str(req, "uid"));
            return answer("data", answer("friendUid", user.id, "name", user.name,
                    "displayName", remarks.getOrDefault(me.id + ">" + user.id, ""), "phoneNumber", user.phone, "head", user.head));
        });
        backend.on("user_friend_list", (me, req) -> {
            List<Object> list = new ArrayList<>();
            for (Backend.User user : backend.users.values()) {
                if (isFriend(me.id, user.id) && isFriend(user.id, me.id)) {
                    list.add(answer("friendUid", user.id, "name", user.name,
                            "displayName", remarks.getOrDefault(me.id + ">" + user.id, ""), "head", user.head));
                }
            }
            return list;
        });
        backend.on("friend_add", this::add);
        backend.on("friend_apply_list", this::applyList);
        backend.on("friend_reply", this::reply);
        backend.on("user_friend_remove", (me, req) -> {
            Backend.User friend = user(str(req, "friendUid"));
            if (!isFriend(me.id, friend.id)) {
                throw new Backend.Refused(1, "对方不是你的好友");
            }
            set(me.id, friend.id, DELETED, null);
            return answer("errorMsg", "删除成功");
        });
        backend.on("friend_set_displayname", (me, req) -> {
            Backend.User friend = user(str(req, "friendId"));
            remarks.put(me.id + ">" + friend.id, decode(str(req, "displayName")));
            return null;
        });
        backend.on("blacklist_add", (me, req) -> {
            blacklist(me.id).add(user(str(req, "blackId")).id);
            return answer("errorMsg", "已加入黑名单");
        });
        backend.on("blacklist_delete", (me, req) -> {
            blacklist(me.id).remove(str(req, "blackId"));
            return answer("errorMsg", "已移出黑名单");
        });
        backend.on("blacklist_list", (me, req) -> {
            List<Object> list = new ArrayList<>();
            for (String id : blacklist(me.id)) {
                Backend.User user = backend.users.get(id);
                list.add(answer("blackUid", user.id, "name", user.name, "head", user.head));
            }
            return list;
        });
        backend.on("contact_syn", (me, req) -> {
            Set<String> phones = new HashSet<>(Arrays.asList(str(req, "contacts").split(",")));
            List<Object> list = new ArrayList<>();
            for (Backend.User user : backend.users.values()) {
                if (phones.contains(user.phone)) {
                    list.add(answer("id", user.id, "phone", user.phone, "name", user.name, "head", user.head));
                }
            }
            return list;
        });
    }

    private Object add(Backend.User me, JsonObject req) {
        Backend.User friend = user(str(req, "friendId"));
        if (friend.id.equals(me.id)) {
            throw new Backend.Refused(1, "不能添加自己为好友");
        }
        if (isFriend(me.id, friend.id)) {
            throw new Backend.Refused(1, "对方已经是你的好友");
        }
        request(me, friend, str(req, "content"));
        return answer("errorMsg", "好友请求已发送");
    }

    /** A request from one user to another with that message, as friend_add stores it (also a test's own call). */
    public void request(Backend.User from, Backend.User to, String message) {
        synchronized (backend) {
            set(from.id, to.id, REQUESTED, message);
            set(to.id, from.id, TO_ACCEPT, message);
        }
    }

    /** Both users friends, as an accepted request leaves them (also a test's own call). */
    public void befriend(Backend.User a, Backend.User b) {
        synchronized (backend) {
            set(a.id, b.id, ADDED, null);
            set(b.id, a.id, ADDED, null);
        }
    }

    /** What friend_apply_list answers that user, newest first: maps of friendUid, name, head, message, status. */
    public List<Object> applyList(Backend.User me, JsonObject req) {
        synchronized (backend) {
            List<Object> list = new ArrayList<>();
            String prefix = me.id + ">";
            for (Map.Entry<String, Side> e : sides.entrySet()) {
                if (e.getKey().startsWith(prefix)) {
                    Backend.User other = backend.users.get(e.getKey().substring(prefix.length()));
                    list.add(0, answer("friendUid", other.id, "name", other.name, "head", other.head,
                            "message", e.getValue().message, "status", e.getValue().status));
                }
            }
            return list;
        }
    }

    private Object reply(Backend.User me, JsonObject req) {
        Backend.User friend = user(str(req, "friendId"));
        Side mine = sides.get(me.id + ">" + friend.id);
        if (mine == null || mine.status != TO_ACCEPT) {
            throw new Backend.Refused(1, "没有该好友申请");
        }
        if ("0".equals(str(req, "answer"))) {
            befriend(me, friend);
        } else {
            set(me.id, friend.id, IGNORED, null);
        }
        return null;
    }

    boolean isFriend(String me, String other) {
        Side side = sides.get(me + ">" + other);
        return side != null && side.status == ADDED;
    }

    /** Sets one side's status (and message, unless null), making it the latest change. */
    private void set(String me, String other, int status, String message) {
        Side side = sides.remove(me + ">" + other);
        if (side == null) {
            side = new Side();
        }
        side.status = status;
        if (message != null) {
            side.message = message;
        }
        sides.put(me + ">" + other, side);
    }

    /** The ids that user has blacklisted. */
    public Set<String> blacklist(String me) {
        synchronized (backend) {
            return blacklists.computeIfAbsent(me, k -> new LinkedHashSet<>());
        }
    }

    private Backend.User user(String id) {
        Backend.User user = backend.users.get(id);
        if (user == null) {
            throw new Backend.Refused(1, "用户不存在");
        }
        return user;
    }

    static String decode(String text) {
        try {
            return URLDecoder.decode(text, StandardCharsets.UTF_8.name());
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
