package com.bradanix.im.lezhuan.friend;

import com.bradanix.im.lezhuan.Server;

import backend.Backend;

/** New users of the backend stand-in, each with an unused mobile number. */
final class People {
    private People() {
    }

    static Backend.User user(String name) {
        Backend.User user = Server.BACKEND.newUser(Server.newPhone());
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
