package com.bradanix.im.lezhuan.redpackage;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.Server;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import io.rong.imkit.RongExtensionManager;
import io.rong.imkit.plugin.IPluginModule;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import backend.Backend.User;

import static org.robolectric.Shadows.shadowOf;

/** Test support: users with a wallet, the backend called as another device would, the conversation screen's part. */
final class Packets {
    /** A new user with that balance in cents and pay password 123456. */
    static User user(long cents) {
        User user = Server.BACKEND.newUser(Server.newPhone());
        user.money1 = cents;
        user.payPwd = "123456";
        return user;
    }

    /** Signs that user in here, with the pay password and card marks the wallet screens keep. */
    static User login(User user, boolean card) {
        Server.login(user.phone);
        prefs().putString("payPwd", "******").putString("idCard", card ? "110101199003077777" : "")
                .putString("bankNo", card ? "abc" : "").putString("zhiPwd", "").commit();
        return user;
    }

    static SharedPreferences.Editor prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE).edit();
    }

    /** A request of that user straight to the backend; answers the reply. */
    static JsonObject post(User user, String msgType, Object... keysAndValues) throws Exception {
        return Server.post(user, msgType, keysAndValues);
    }

    /** A new group of those users (group_create), the first its master. */
    static String group(User master, User... members) throws Exception {
        StringBuilder ids = new StringBuilder();
        for (User member : members) {
            ids.append(ids.length() == 0 ? "" : ",").append(member.id);
        }
        return post(master, "group_create", "groupName", "红包群", "ids", ids.toString()).get("data").getAsString();
    }

    /** redpackage_fa of that user with the message 恭喜发财: the packet's id. */
    static String send(User sender, int type, String money, int count, int toType, String toId, String toUid) throws Exception {
        return post(sender, "redpackage_fa", "payPwd", "123456", "type", type, "money", money, "count", count,
                "toType", toType, "toId", toId, "toUid", toUid, "message", "恭喜发财").get("redPackageId").getAsString();
    }

    /** The chat message of a packet, as the settings screens build it. */
    static RedPackageMessage message(User sender, String id, String text, String toUid, String toName) throws Exception {
        JSONObject json = new JSONObject().put("money", "1.00").put("message", text).put("redPackageId", id)
                .put("fromId", sender.id).put("fromName", sender.name).put("fromHead", "").put("toUid", toUid)
                .put("toName", toName).put("toHead", "").put("resMsg", "1个红包，共1.00元");
        return new RedPackageMessage(json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The conversation screen's fragment, in a running activity. */
    static Fragment chat() {
        FragmentActivity chat = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment fragment = new Fragment();
        chat.getSupportFragmentManager().beginTransaction().add(fragment, "conversation").commitNow();
        return fragment;
    }

    /** The plugin of that class the registry offers for the conversation type. */
    static <T extends IPluginModule> T plugin(Conversation.ConversationType type, Class<T> kind) {
        for (IPluginModule plugin : RongExtensionManager.getInstance().getPluginModules(type)) {
            if (kind.isInstance(plugin)) {
                return kind.cast(plugin);
            }
        }
        throw new AssertionError(kind.getSimpleName() + " not offered for " + type);
    }

    /** The messages of that object name the IM stand-in keeps in that conversation. */
    static List<Message> history(Conversation.ConversationType type, String targetId, String objectName) {
        final List<Message> found = new ArrayList<>();
        RongIMClient.getInstance().getHistoryMessages(type, targetId, objectName, 0, 100, new RongIMClient.ResultCallback<List<Message>>() {
            @Override
            public void onSuccess(List<Message> messages) {
                found.addAll(messages);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
            }
        });
        Server.await(() -> !found.isEmpty());
        return found;
    }

    /** A device with a fingerprint sensor, one enrolled finger, a secure lock screen and the permission: its sensor. */
    static ShadowFingerprintManager fingerprint() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        ShadowFingerprintManager finger = Shadow.extract(app.getSystemService(FingerprintManager.class));
        finger.setIsHardwareDetected(true);
        finger.setDefaultFingerprints(1);
        return finger;
    }

    /** Types the pay password into the dialog showing. */
    static void pay(String password) {
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.et_password)).setText(password);
    }
}
