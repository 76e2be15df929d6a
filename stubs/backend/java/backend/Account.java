// Backend stand-in, account area: SMS codes, register, login (phone + code, token, WeChat), the
// password, phone and WeChat bindings, the QR card text and the profile. WeChat's sign-in service
// can't be had: a WeChat code stands for the WeChat identity it names.
package backend;

import com.google.gson.JsonObject;

import static backend.Backend.answer;
import static backend.Backend.str;

public class Account {
    /** The QR card of a user is this prefix and the user's id. */
    public static final String QR_PREFIX = "lezhuan:user:";

    private final Backend backend;
    /** Set by a test's own call: logins of accounts without WeChat then ask for WeChat binding. */
    public volatile boolean askWeChatBind;

    Account(Backend backend) {
        this.backend = backend;
        backend.onOpen("phone_code", (me, req) -> {
            backend.sendSms(str(req, "phone"));
            return null;
        });
        backend.onOpen("login", this::login);
        backend.onOpen("register", (none, req) -> {
            String phone = str(req, "phone");
            if (backend.userByPhone(phone) != null) {
                throw new Backend.Refused(1, "该手机号已注册");
            }
            backend.checkSms(phone, str(req, "code"));
            backend.newUser(phone).pwd = str(req, "pwd");
            return null;
        });
        backend.onOpen("find_pwd", (none, req) -> {
            String phone = str(req, "phone");
            Backend.User user = backend.userByPhone(phone);
            if (user == null) {
                throw new Backend.Refused(1, "该手机号未注册");
            }
            backend.checkSms(phone, str(req, "code"));
            user.pwd = str(req, "pwd");
            return null;
        });
        backend.on("phone_bind", (me, req) -> {
            String phone = str(req, "phone");
            Backend.User owner = backend.userByPhone(phone);
            if (owner != null && owner != me) {
                throw new Backend.Refused(1, "该手机号已绑定其他账号");
            }
            backend.checkSms(phone, str(req, "code"));
            me.phone = phone;
            return answer("errorMsg", "手机号绑定成功");
        });
        backend.on("user_bind_unionid3", (me, req) -> {
            Backend.User owner = byWeChat(str(req, "code"));
            if (owner != null && owner != me) {
                throw new Backend.Refused(1, "该微信已绑定其他账号");
            }
            me.wechat = str(req, "code");
            return null;
        });
        backend.on("user_er_wei_ma", (me, req) -> QR_PREFIX + me.id);
        backend.on("user_bind_skimg", (me, req) -> backend.storeImage(str(req, "skImg")));
        backend.on("user_update_nick_head", (me, req) -> {
            if (!str(req, "nick").isEmpty()) {
                me.name = Friends.decode(str(req, "nick"));
            }
            String head = str(req, "head");
            if (!head.isEmpty()) {
                me.head = head.startsWith("data:") ? backend.storeImage(head) : head;
            }
            return answer("head", me.head);
        });
    }

    /** type "1": code is a token; "2": code is a WeChat identity; else phone + SMS code. */
    private Object login(Backend.User none, JsonObject req) {
        String type = str(req, "type");
        String code = str(req, "code");
        Backend.User user;
        if ("1".equals(type)) {
            String uid = backend.tokens.get(code);
            if (uid == null) {
                throw new Backend.Refused(999, "登录已过期");
            }
            user = backend.users.get(uid);
        } else if ("2".equals(type)) {
            user = byWeChat(code);
            if (user == null) {
                user = backend.newUser(null);
                user.wechat = code;
            }
        } else {
            String phone = str(req, "phone");
            backend.checkSms(phone, code);
            user = backend.userByPhone(phone);
            if (user == null) {
                user = backend.newUser(phone);
            }
        }
        return loggedIn(user);
    }

    Object loggedIn(Backend.User user) {
        return answer("token", backend.newToken(user), "needBind", askWeChatBind && user.wechat == null,
                "user", user(user));
    }

    private Backend.User byWeChat(String code) {
        for (Backend.User user : backend.users.values()) {
            if (code.equals(user.wechat)) {
                return user;
            }
        }
        return null;
    }

    static Object user(Backend.User u) {
        return answer("id", u.id, "name", u.name, "head", u.head, "phone", u.phone, "realName", u.realName,
                "idcard", u.idcard, "payPwd", u.payPwd, "money1", Double.valueOf(Backend.money(u.money1)));
    }
}
