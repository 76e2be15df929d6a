package com.bradanix.im.lezhuan;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.bradanix.im.lezhuan.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void loginFromTheLauncherShowsTheNewUserInMine() throws Exception {
        Backend backend = Server.use();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        Activity login = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class)).setup().get();

        ((EditText) login.findViewById(R.id.et_phone)).setText("13900000001");
        login.findViewById(R.id.btn_sms_code).performClick();
        Server.await(() -> backend.lastSms("13900000001") != null);
        ((EditText) login.findViewById(R.id.et_sms_code)).setText(backend.lastSms("13900000001"));
        login.findViewById(R.id.btn_login).performClick();
        Server.await(() -> shadowOf(login).peekNextStartedActivity() != null);

        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Backend.User user = backend.userByPhone("13900000001");
        assertEquals(user.name, ((TextView) mainActivity.findViewById(R.id.tv_name)).getText().toString());
    }
}
