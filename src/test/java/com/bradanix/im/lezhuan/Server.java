package com.bradanix.im.lezhuan;

import android.content.Context;
import android.os.Looper;

import com.bradanix.im.lezhuan.db.Friend;
import com.bradanix.im.lezhuan.db.Groups;
import com.bradanix.im.lezhuan.network.Api;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

import backend.Backend;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The backend stand-in for the tests, started once, and a bounded wait on the main looper. */
public final class Server {
    public static final Backend BACKEND = Backend.start();
    private static int phones;

    private Server() {
    }

    /** Points the app at the stand-in, as the start does. */
    public static Backend use() {
        Api.BASE_URI = BACKEND.baseUri();
        Api.LINK_COUNT = 0;
        return BACKEND;
    }

    /** A mobile number that no user of the stand-in has yet. */
    public static synchronized String newPhone() {
        String phone;
        do {
            phone = String.format("1399%07d", ++phones);
        } while (BACKEND.userByPhone(phone) != null);
        return phone;
    }

    /** A request of that user straight to the stand-in, as another device of theirs would send it: the reply. */
    public static JsonObject post(Backend.User user, String msgType, Object... keysAndValues) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("msg_type", msgType);
        body.addProperty("token", BACKEND.newToken(user));
        for (int i = 0; i < keysAndValues.length; i += 2) {
            body.addProperty((String) keysAndValues[i], String.valueOf(keysAndValues[i + 1]));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(BACKEND.baseUri()).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (Reader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }

    /**
     * Logs the user with that phone in (a new one when none has it) as LoginActivity does on success:
     * the prefs, the IM connection and the local database, once its friends and groups came from the server.
     */
    public static Backend.User login(String phone) {
        use();
        Backend.User user = BACKEND.userByPhone(phone);
        if (user == null) {
            user = BACKEND.newUser(phone);
        }
        String token = BACKEND.newToken(user);
        RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                .putString("loginToken", token).putString("loginid", user.id).putString("loginName", user.name)
                .putString("loginHead", user.head).putString("loginType", "4").putString("loginPhone", user.phone)
                .putString("realName", user.realName).putString("idCard", user.idcard).commit();
        final AtomicBoolean connected = new AtomicBoolean();
        RongIM.connect(token, new RongIMClient.ConnectCallback() {
            @Override
            public void onTokenIncorrect() {
            }

            @Override
            public void onSuccess(String userId) {
                connected.set(true);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
            }
        });
        await(connected::get);
        SealUserInfoManager.getInstance().openDB();
        // a stray row in each table: the answers of the sync replace the tables, so both rows go once it is done
        SealUserInfoManager.getInstance().addFriend(new Friend("", "", null, "", "", "", "", "", ""));
        SealUserInfoManager.getInstance().addGroup(new Groups(""));
        await(() -> SealUserInfoManager.getInstance().getFriendByID("") == null && SealUserInfoManager.getInstance().getGroupsByID("") == null);
        return user;
    }

    /**
     * Runs the main looper until the condition holds after it (Volley answers there), at most 30 s: in counted
     * steps of 10 ms, so that no clock a test moves cuts the wait short.
     */
    public static void await(BooleanSupplier condition) {
        for (int step = 0; step < 3000; step++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            LockSupport.parkNanos(10000000L);
        }
        fail("timed out");
    }
}
