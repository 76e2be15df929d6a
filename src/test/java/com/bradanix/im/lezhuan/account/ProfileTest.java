/*
 * Tests the profile edits that are reached from the tab's profile row: a valid rename, the rename
 * checks, and moving the account to a new phone through an SMS code. setUp signs in, builds
 * MainActivity and opens MeInfoActivity from the intent that the row started. The helpers rename
 * and changePhone go through each edit screen in order (open, type, submit) and return it, so
 * tests can check whether it finished. The User from Server.login is compared after each edit to
 * see the server's copy.
 */
package com.bradanix.im.lezhuan.account;

import android.Manifest;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.Server;
import com.bradanix.im.lezhuan.ui.activity.MainActivity;
import com.bradanix.im.lezhuan.ui.activity.MeInfoActivity;
import com.bradanix.im.lezhuan.ui.activity.MeUpdateNameActivity;
import com.bradanix.im.lezhuan.ui.activity.MeUpdatePhoneActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    private final Backend backend = Server.use();
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("config", 0);
    private Backend.User me;
    private MainActivity main;
    private MeInfoActivity info;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The returned User is the backend's record, so assertions on me.name and me.phone read
        // what the server now holds.
        me = Server.login(Steps.phone());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ll_start_user_profile).performClick();
        info = Robolectric.buildActivity(MeInfoActivity.class, Steps.next(main, MeInfoActivity.class)).setup().get();
    }

    private MeUpdateNameActivity rename(String name) {
        info.findViewById(R.id.ll_me_name).performClick();
        MeUpdateNameActivity screen = Robolectric.buildActivity(MeUpdateNameActivity.class,
                Steps.next(info, MeUpdateNameActivity.class)).setup().get();
        Steps.type(screen, R.id.tv_update_name, name);
        // The right-hand header text is this screen's save action.
        screen.getHeadRightTextView().performClick();
        return screen;
    }

    private MeUpdatePhoneActivity changePhone(String phone) {
        info.findViewById(R.id.ll_me_phone).performClick();
        MeUpdatePhoneActivity screen = Robolectric.buildActivity(MeUpdatePhoneActivity.class,
                Steps.next(info, MeUpdatePhoneActivity.class)).setup().get();
        // The screen has to show the current number before it can be changed.
        assertEquals("手机号:" + me.phone, ((TextView) screen.findViewById(R.id.tv_phone)).getText().toString());
        // Requests an SMS code for the new phone and types that code, so the submit checks a code
        // that the gateway actually sent.
        Steps.type(screen, R.id.et_sms_code, Steps.sms(screen, R.id.et_phone, phone));
        screen.findViewById(R.id.btn_submit).performClick();
        return screen;
    }

    @Test
    public void renameShowsTheNewNameInTheTab() {
        // the app was left with back before and opened again: the old tab's receivers are gone with it
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        MeUpdateNameActivity screen = rename("小王 & 朋友");
        Steps.toast("昵称更改成功");
        assertTrue(screen.isFinishing());
        // The backend record carries the new name, including the space and ampersand, exactly as
        // typed.
        assertEquals("小王 & 朋友", me.name);
        // the tab and the profile learn it from "change_info", without being resumed
        Server.await(() -> "小王 & 朋友".equals(((TextView) main.findViewById(R.id.tv_name)).getText().toString()));
        assertEquals("小王 & 朋友", ((TextView) info.findViewById(R.id.tv_me_name)).getText().toString());
    }

    @Test
    public void renameChecks() {
        String name = me.name;
        // Each case is paired with its toast: two spaces count as empty, a single character is too
        // short, and eleven characters pass the ten-character limit.
        String[][] cases = {{"  ", "昵称不能为空"}, {"王", "昵称过短"}, {"一二三四五六七八九十一", "昵称不能超过10个字"}};
        for (String[] c : cases) {
            // A rejected name keeps the screen open for another try.
            assertFalse(rename(c[0]).isFinishing());
            Steps.toast(c[1]);
        }
        // None of the rejected names reached the server.
        assertEquals(name, me.name);
    }

    @Test
    public void changePhoneMovesTheAccountToTheNewPhone() {
        String phone = Steps.phone();
        MeUpdatePhoneActivity screen = changePhone(phone);
        Steps.toast("手机号绑定成功");
        assertTrue(screen.isFinishing());
        assertEquals(phone, me.phone);
        // The stored login phone follows the account to the new number, so a later sign-in uses
        // it.
        assertEquals(phone, prefs.getString("loginPhone", ""));
    }
}
