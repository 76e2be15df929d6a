package com.bradanix.im.lezhuan.wallet;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonRequest;
import com.bradanix.im.lezhuan.Server;
import com.bradanix.im.lezhuan.network.RequestManager;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Set-up for the wallet tests: requests sent straight to the stand-in, waiting for the app's requests, next screens. */
public final class Wallets {
    static final String NAME = "张三", ID = "110101199003071234";

    private Wallets() {
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    /** Sends a request as the signed-in user, in the app's form; the answer. */
    static JsonObject post(String msgType, Object... keysAndValues) throws Exception {
        return Server.post(Server.BACKEND.users.get(prefs().getString("loginid", "")), msgType, keysAndValues);
    }

    /** Binds a card to the signed-in user (name NAME, ID number ID) with the code the SMS gateway sent. */
    static void addCard(String bankInfo, String bankCard, String phone) throws Exception {
        String resToken = post("user_add_bank_card", "realName", NAME, "idcard", ID, "bankInfo", bankInfo,
                "bankCard", bankCard, "phone", phone).get("resToken").getAsString();
        post("user_bank_card_confirm", "verifyCode", Server.BACKEND.lastSms(phone), "resToken", resToken);
    }

    /**
     * Waits until every request the app sent for the signed-in user is answered and delivered. Requests of
     * earlier tests whose answers Robolectric dropped with their looper stay in the queue: their tokens differ.
     */
    public static void settle() throws Exception {
        Field f = RequestManager.class.getDeclaredField("sRequestQueue");
        f.setAccessible(true);
        RequestQueue queue = (RequestQueue) f.get(null);
        if (queue == null) {
            return;
        }
        Field current = RequestQueue.class.getDeclaredField("mCurrentRequests");
        current.setAccessible(true);
        Set<?> requests = (Set<?>) current.get(queue);
        String token = "\"" + prefs().getString("loginToken", "") + "\"";
        Server.await(() -> {
            synchronized (requests) {
                for (Object request : requests) {
                    if (new String(((JsonRequest<?>) request).getBody(), StandardCharsets.UTF_8).contains(token)) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    /** Starts the screen that activity started, asserting its class, and waits for its requests. */
    static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    static <T extends Activity> T start(Class<T> type) throws Exception {
        T activity = Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type)).setup().get();
        settle();
        return activity;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** A device with a fingerprint sensor, one enrolled finger and a secure lock screen. */
    static ShadowFingerprintManager fingerprintDevice() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.USE_FINGERPRINT);
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        ShadowFingerprintManager fingerprint = Shadow.extract(app.getSystemService(Context.FINGERPRINT_SERVICE));
        fingerprint.setIsHardwareDetected(true);
        fingerprint.setDefaultFingerprints(1);
        return fingerprint;
    }
}
