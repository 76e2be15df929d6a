/*
 * Tests how the app's exported entry activities answer intents from other apps. Each entry reads
 * the app id, package and share type from the extras and checks them against the calling package.
 * It then routes to the share screen, to the authorization screen, or, when the "config"
 * preferences already mark the package as authorized, to the screen that answers without asking.
 * The authorization screens call the test backend and answer the caller's LZEntryActivity with a
 * command type, an error code and a token that the backend maps back to an app id and a user id.
 * The "config" preferences are shared state, so each test clears what it sets.
 */
package com.bradanix.im.lezhuan.share;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.Server;
import com.bradanix.im.lezhuan.ui.activity.Authorization2Activity;
import com.bradanix.im.lezhuan.ui.activity.AuthorizationActivity;
import com.bradanix.im.lezhuan.ui.activity.LaunchActivity;
import com.bradanix.im.lezhuan.ui.activity.OtherAwakenActivity;
import com.bradanix.im.lezhuan.ui.activity.ShareMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import backend.Backend;

import static com.bradanix.im.lezhuan.Server.BACKEND;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Other apps start the app (LaunchActivity / OtherAwakenActivity) to share or to get an authorization code. */
@RunWith(RobolectricTestRunner.class)
public class EntryAuthorizationTest {

    /** The extras another app's SDK puts on its intent. */
    static Bundle entry(String appId, String packageName, String shareType) {
        Bundle extras = new Bundle();
        extras.putString("appId", appId);
        extras.putString("third_packageName", packageName);
        extras.putString("share_type", shareType);
        return extras;
    }

    /** Starts an entry screen as the other app does (for a result) and answers the screen it routes to. */
    static Intent route(Class<? extends Activity> entry, Bundle extras) {
        // The caller is given the same package as the extras claim, the case where the entry
        // routes on.
        return shadowOf(start(entry, extras, extras.getString("third_packageName"))).getNextStartedActivity();
    }

    static Activity start(Class<? extends Activity> entry, Bundle extras, String caller) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(entry, new Intent().putExtras(extras));
        // The calling package must be set before setup so the entry sees it when it starts.
        shadowOf(controller.get()).setCallingPackage(caller);
        return controller.setup().get();
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // Fails early if the entry routed to another screen than the one the test expects.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank RGB image of the given size; only its size is checked after loading.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private static void assertAnswer(Intent answer, String packageName, int errcode) {
        assertEquals(new ComponentName(packageName, packageName + ".lzapi.LZEntryActivity"), answer.getComponent());
        // The defaults differ from every expected value (0, -4 and -2 for the code), so a missing
        // extra fails the check.
        assertEquals(10002, answer.getIntExtra("lzapi_command_type", 0));
        assertEquals(errcode, answer.getIntExtra("lzapi_errcode", 1));
    }

    @Test
    public void entriesRouteShareAuthorizedAndNewApps() throws Exception {
        for (Class<? extends Activity> entry : java.util.Arrays.asList(LaunchActivity.class, OtherAwakenActivity.class)) {
            Context app = RuntimeEnvironment.getApplication();
            // The manifest must export both entries, since other apps start them.
            assertTrue(app.getPackageManager().getActivityInfo(new ComponentName(app, entry), 0).exported); // other apps start it
            // A non-empty share type sends the request to the share screen.
            Bundle share = entry("app-r", "com.example.route", "t_link");
            share.putString("lz_object_title", "标题");
            Intent intent = route(entry, share);
            assertEquals(ShareMainActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals("app-r", intent.getStringExtra("appid"));
            assertEquals("com.example.route", intent.getStringExtra("packageName"));
            assertEquals("t_link", intent.getStringExtra("shareType"));
            // The original extras travel on unchanged in the "data" bundle.
            assertEquals("标题", intent.getBundleExtra("data").getString("lz_object_title"));

            // With an empty share type and no stored mark, the app must ask the user.
            intent = route(entry, entry("app-r", "com.example.route", ""));
            assertEquals(AuthorizationActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals("app-r", intent.getStringExtra("appid"));
            assertEquals("com.example.route", intent.getStringExtra("packageName"));

            // The mark is a boolean keyed by the caller's package name.
            prefs().edit().putBoolean("com.example.route", true).commit();
            intent = route(entry, entry("app-r", "com.example.route", ""));
            assertEquals(Authorization2Activity.class.getName(), intent.getComponent().getClassName());
            assertEquals("app-r", intent.getStringExtra("appid"));
            // Cleared so the next entry class starts with the package unauthorized again.
            prefs().edit().clear().commit();
        }
    }

    @Test
    public void anAuthorizationGoesOnlyToTheAppThatAsks() {
        prefs().edit().putBoolean("com.example.music", true).commit();
        for (Class<? extends Activity> entry : java.util.Arrays.asList(LaunchActivity.class, OtherAwakenActivity.class)) {
            // The caller differs from the package in the extras, so nothing is started and the
            // entry closes.
            Activity screen = start(entry, entry("app-b", "com.example.music", ""), "com.example.other");
            assertNull(shadowOf(screen).getNextStartedActivity());
            assertTrue(screen.isFinishing());
            // Without a calling package, the request goes nowhere even for an app that is not yet
            // authorized.
            screen = start(entry, entry("app-c", "com.example.new", ""), null); // not started for a result
            assertNull(shadowOf(screen).getNextStartedActivity());
        }
        prefs().edit().clear().commit();
    }

    @Test
    public void authorizeShowsTheAppAndAnswersItWithACode() throws Exception {
        Backend.User me = Server.login("13709000001");
        // Stores a 7×5 PNG sent as a data URL; the returned reference becomes the app's logo.
        String logo = BACKEND.storeImage("data:image/png;base64," + Base64.getEncoder().encodeToString(png(7, 5)));
        BACKEND.otherApps.registerApp("app-a", "好看视频", logo);
        AuthorizationActivity auth = open(AuthorizationActivity.class,
                route(LaunchActivity.class, entry("app-a", "com.example.video", "")));

        TextView name = auth.findViewById(R.id.tv_app_name);
        ImageView img = auth.findViewById(R.id.img_logo);
        // Waits until the loaded logo has replaced the default head image.
        Server.await(() -> img.getDrawable() instanceof BitmapDrawable
                && shadowOf(img.getDrawable()).getCreatedFromResId() != R.drawable.app_head_default);
        assertEquals("好看视频", name.getText().toString());
        // Width 7 proves the drawable is the stored image.
        assertEquals(7, ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth());

        auth.findViewById(R.id.btn_login).performClick();
        Server.await(() -> shadowOf(auth).peekNextStartedActivity() != null);
        Intent answer = shadowOf(auth).getNextStartedActivity();
        assertAnswer(answer, "com.example.video", 0);
        // The backend maps the token back to the requesting app and the logged-in user.
        assertArrayEquals(new String[] {"app-a", me.id},
                BACKEND.otherApps.code(answer.getStringExtra("lzapi_sendauth_resp_token")));
        // The package is now marked, so its next request skips this screen.
        assertTrue(prefs().getBoolean("com.example.video", false));
        assertTrue(auth.isFinishing());
    }

    @Test
    public void authorizationErrorsAnswerMinusFourAndCancelMinusTwo() {
        Server.login("13709000002");
        AuthorizationActivity auth = open(AuthorizationActivity.class,
                route(LaunchActivity.class, entry("no-such-app", "com.example.unknown", "")));
        Server.await(() -> "应用不存在".equals(ShadowToast.getTextOfLatestToast()));

        // Cleared so the later check shows a toast from the click, not the one from loading.
        ShadowToast.reset();
        auth.findViewById(R.id.btn_login).performClick();
        Server.await(() -> shadowOf(auth).peekNextStartedActivity() != null);
        Intent answer = shadowOf(auth).getNextStartedActivity();
        assertAnswer(answer, "com.example.unknown", -4);
        // A failed authorization answers with an empty token and code -4.
        assertEquals("", answer.getStringExtra("lzapi_sendauth_resp_token"));
        assertEquals("应用不存在", ShadowToast.getTextOfLatestToast());
        // A failure leaves the package unmarked.
        assertFalse(prefs().getBoolean("com.example.unknown", false));

        assertEquals(View.VISIBLE, auth.getHeadRightButton().getVisibility());
        assertEquals("取消", auth.getHeadRightButton().getText().toString());
        // The header's cancel button answers -2.
        auth.getHeadRightButton().performClick();
        assertAnswer(shadowOf(auth).getNextStartedActivity(), "com.example.unknown", -2);
    }

    @Test
    public void authorizedAppGetsACodeWithoutAScreen() {
        Backend.User me = Server.login("13709000003");
        BACKEND.otherApps.registerApp("app-b", "好听音乐", "");
        // The mark set beforehand routes the request straight to Authorization2Activity.
        prefs().edit().putBoolean("com.example.music", true).commit();
        Authorization2Activity auth = open(Authorization2Activity.class,
                route(LaunchActivity.class, entry("app-b", "com.example.music", "")));

        // No click is needed: the screen fetches a code and answers on its own.
        Server.await(() -> shadowOf(auth).peekNextStartedActivity() != null);
        Intent answer = shadowOf(auth).getNextStartedActivity();
        assertAnswer(answer, "com.example.music", 0);
        assertArrayEquals(new String[] {"app-b", me.id},
                BACKEND.otherApps.code(answer.getStringExtra("lzapi_sendauth_resp_token")));
        assertTrue(auth.isFinishing());
    }

    private static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE);
    }
}
