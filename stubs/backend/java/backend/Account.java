// Backend stand-in, account area: SMS codes and login.
package backend;

import com.google.gson.JsonObject;

import static backend.Backend.answer;
import static backend.Backend.str;

class Account {
    private final Backend backend;

    Account(Backend backend) {
        this.backend = backend;
        backend.onOpen("phone_code", (me, req) -> {
            backend.sendSms(str(req, "phone"));
            return null;
        });
        backend.onOpen("login", this::login);
    }

    private Object login(Backend.User none, JsonObject req) {
        String phone = str(req, "phone");
        backend.checkSms(phone, str(req, "code"));
        Backend.User user = backend.userByPhone(phone);
        if (user == null) {
            user = backend.newUser(phone);
        }
        return loggedIn(user);
    }

    Object loggedIn(Backend.User user) {
        return answer("token", backend.newToken(user), "needBind", false, "user", user(user));
    }

    static Object user(Backend.User u) {
        return answer("id", u.id, "name", u.name, "head", u.head, "phone", u.phone, "realName", u.realName,
                "idcard", u.idcard, "payPwd", u.payPwd, "money1", Double.valueOf(Backend.money(u.money1)));
    }
}
