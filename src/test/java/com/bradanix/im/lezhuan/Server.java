package com.bradanix.im.lezhuan;

import android.content.Context;
import android.os.Looper;

import com.bradanix.im.lezhuan.network.Api;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

import backend.Backend;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The backend stand-in for the tests, started once, and a bounded wait on the main looper. */
public final class Server {
    public static final Backend BACKEND = Backend.start();

    private Server() {
    }

    /** Points the app at the stand-in, as the start does. */
    public static Backend use() {
        Api.BASE_URI = BACKEND.baseUri();
        Api.LINK_COUNT = 0;
        return BACKEND;
    }

    /**
     * Logs the user with that phone in (a new one when none has it) as LoginActivity does on success:
     * the prefs, the IM connection and the local database.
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
        return user;
    }

    /** Runs the main looper until the condition holds (Volley answers there), at most 10 s. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }
}
