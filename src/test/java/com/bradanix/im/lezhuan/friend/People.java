package com.bradanix.im.lezhuan.friend;

import com.bradanix.im.lezhuan.Server;

import backend.Backend;

/** New users of the backend stand-in, each with an unused mobile number. */
final class People {
    private static int next;

    private People() {
    }

    static Backend.User user(String name) {
        String phone;
        do {
            phone = String.format("1377%07d", ++next);
        } while (Server.BACKEND.userByPhone(phone) != null);
        Backend.User user = Server.BACKEND.newUser(phone);
        if (name != null) {
            user.name = name;
        }
        return user;
    }

    /** A new user, signed in. */
    static Backend.User me() {
        return Server.login(user(null).phone);
    }
}
