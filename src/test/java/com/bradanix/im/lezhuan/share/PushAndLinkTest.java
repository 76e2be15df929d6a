/*
 * Drives the app's push receivers and its web screen under Robolectric, checking which push clicks
 * start an activity and that a link extra ends up loaded in a WebView. The push helper broadcasts
 * an intent like the push SDK's and drains the main looper so the receiver runs. It then takes the
 * next activity the application started, so one call both sends the push and observes its result.
 * The link test builds the web screen with a url extra and reads the URL its WebView last loaded.
 */
package com.bradanix.im.lezhuan.share;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.bradanix.im.lezhuan.ui.activity.NewFriendListActivity;
import com.bradanix.im.lezhuan.ui.activity.SealWebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.rong.push.notification.PushMessageReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The push service's notifications (SealNotificationReceiver) and the IM kit's links (SealWebActivity). */
@RunWith(RobolectricTestRunner.class)
public class PushAndLinkTest {

    /** What the push SDK broadcasts for a notification, to the receivers the manifest registers. */
    private static Intent push(String action, String conversationType, String content) {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage keeps the broadcast inside this app, so only its own receivers get it; every
        // call uses the same targetId, 10001.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()).putExtra("conversationType", conversationType)
                .putExtra("targetId", "10001").putExtra("pushContent", content));
        // Robolectric delivers broadcasts through the main looper, so without idling it the
        // receiver has not run yet and no started activity would be recorded.
        shadowOf(Looper.getMainLooper()).idle();
        // Taking the next started activity also removes it, so null means this push opened nothing
        // and one call's start cannot leak into the next.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void friendRequestPushClickOpensNewFriends() {
        Intent next = push(PushMessageReceiver.ACTION_CLICKED, "SYSTEM", "小明：加个好友呗");
        assertEquals(NewFriendListActivity.class.getName(), next.getComponent().getClassName());
        // Tested with a bit mask, so other flags may be set as well.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void otherPushesOpenNothing() {
        // Each case changes one thing from the friend-request click: the content text, the
        // conversation type, or an arrived action instead of a clicked one.
        assertNull(push(PushMessageReceiver.ACTION_CLICKED, "SYSTEM", "系统维护通知"));
        assertNull(push(PushMessageReceiver.ACTION_CLICKED, "PRIVATE", "加个好友呗"));
        assertNull(push(PushMessageReceiver.ACTION_ARRIVED, "SYSTEM", "加个好友呗"));
    }

    @Test
    public void linkOpensItsPage() {
        Activity web = Robolectric.buildActivity(SealWebActivity.class,
                new Intent().putExtra("url", "https://news.example/spring")).setup().get();
        // The WebView is taken as the first child of the content frame, so this relies on the
        // screen using it as its top-level view.
        WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://news.example/spring", shadowOf(view).getLastLoadedUrl());
    }
}
