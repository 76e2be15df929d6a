/*
 * Tests blacklist handling. The blacklist screen, opened from account settings, lists blacklisted
 * users sorted by pinyin initial, with a letter header on each row that starts a new letter and a
 * side bar that jumps to a letter. The friend menu PopSingleWindow adds a friend to the blacklist
 * and removes them again, and each change is checked both on the backend and in the user's local
 * SQLite table. BACKEND is the shared backend instance, whose friends and blacklists it reads and
 * edits directly.
 */
package com.bradanix.im.lezhuan.friend;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.SealUserInfoManager;
import com.bradanix.im.lezhuan.Server;
import com.bradanix.im.lezhuan.db.Friend;
import com.bradanix.im.lezhuan.server.pinyin.SideBar;
import com.bradanix.im.lezhuan.ui.activity.BlackListActivity;
import com.bradanix.im.lezhuan.ui.activity.MeAccountSettingActivity;
import com.bradanix.im.lezhuan.ui.widget.PopSingleWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import backend.Backend;
import io.rong.imlib.RongIMClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BlackListTest {
    private static final Backend BACKEND = Server.BACKEND;

    @Test
    public void theBlacklistFromTheSettingsIsSortedByPinyinWithTheSideBar() {
        Backend.User me = People.me();
        String remarked = null;
        // Blacklists four users; after the loop, remarked holds the id of the last one, 路人.
        for (String name : new String[]{"张三", "Alice", "李四", "路人"}) {
            Backend.User user = People.user(name);
            BACKEND.friends.blacklist(me.id).add(user.id);
            remarked = user.id;
        }
        // the last one is a friend with a remark, which the list shows
        SealUserInfoManager.getInstance().addFriend(new Friend(remarked, "路人", Uri.parse(""), "", "王五", "", "", "", ""));
        MeAccountSettingActivity settings = Robolectric.buildActivity(MeAccountSettingActivity.class).setup().get();
        settings.findViewById(R.id.ll_black_list).performClick();
        BlackListActivity activity = Robolectric.buildActivity(BlackListActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        ListView listView = activity.findViewById(R.id.listView);
        // The list fills after the server answers, so the test waits until all four rows are
        // present.
        Server.await(() -> listView.getAdapter().getCount() == 4);

        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            View row = listView.getAdapter().getView(i, null, listView);
            TextView letter = row.findViewById(R.id.tv_letter);
            // Each row is written as "letter:name" when its letter header is visible, and as the
            // name alone otherwise.
            rows.add((letter.getVisibility() == View.VISIBLE ? letter.getText() + ":" : "")
                    + ((TextView) row.findViewById(R.id.tv_name)).getText());
        }
        // By pinyin, 李 is L, 王 is W and 张 is Z, so each row starts a new letter and shows its
        // header.
        assertEquals("[A:Alice, L:李四, W:王五, Z:张三]", rows.toString());
        SideBar sideBar = activity.findViewById(R.id.sideBar);
        // The bar is taken as 27 equal slots; 22.5/27 of its height is the middle of slot 22,
        // which is W counting A as 0. On a 270-pixel bar that is y = 225, inside 220 to 230.
        float y = sideBar.getHeight() * 22.5f / 27; // "W"
        sideBar.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, y, 0));
        assertEquals("W", ((TextView) activity.findViewById(R.id.tv_first)).getText().toString());
        // W is the third row, so touching it selects position 2.
        assertEquals(2, listView.getSelectedItemPosition());
    }

    @Test
    public void theFriendMenuAddsAndRemovesOnTheServerAndInTheLocalTable() {
        Backend.User me = People.me();
        Backend.User user = People.user("周八");
        // Makes the two users friends on the server and in the local store, since the menu works
        // on a friend from the local store.
        BACKEND.friends.befriend(me, user);
        SealUserInfoManager.getInstance().addFriend(new Friend(user.id, "周八", Uri.parse(""), "", "", "", "", "", ""));
        // the conversation screen's menu: its activity, the friend from the local store and the IM's status
        Activity conversation = Robolectric.buildActivity(Activity.class).setup().get();
        Friend friend = SealUserInfoManager.getInstance().getFriendByID(user.id);

        // With NOT_IN_BLACK_LIST the menu offers to add the friend to the blacklist.
        PopSingleWindow menu = new PopSingleWindow(conversation, friend, RongIMClient.BlacklistStatus.NOT_IN_BLACK_LIST);
        menu.showPopupWindow(conversation.getWindow().getDecorView());
        assertEquals("加入黑名单", ((TextView) menu.getContentView().findViewById(R.id.blacklist_text_status)).getText().toString());
        // The tap closes the menu and asks for confirmation, and the positive button then sends
        // the change.
        menu.getContentView().findViewById(R.id.blacklist_status).performClick();
        assertFalse(menu.isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Server.await(() -> "加入成功".equals(ShadowToast.getTextOfLatestToast()));
        // The add is written both to the local table and to the server.
        assertTrue(localBlacklist(me).contains(user.id));
        assertTrue(BACKEND.friends.blacklist(me.id).contains(user.id));

        // With IN_BLACK_LIST the same row offers removal, and the test clicks it and waits for the
        // toast without any confirmation.
        menu = new PopSingleWindow(conversation, friend, RongIMClient.BlacklistStatus.IN_BLACK_LIST);
        assertEquals("移除黑名单", ((TextView) menu.getContentView().findViewById(R.id.blacklist_text_status)).getText().toString());
        menu.getContentView().findViewById(R.id.blacklist_status).performClick();
        Server.await(() -> "移除成功".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(localBlacklist(me).contains(user.id));
        assertFalse(BACKEND.friends.blacklist(me.id).contains(user.id));
    }

    /** The ids in the signed-in user's local blacklist table. */
    private static List<String> localBlacklist(Backend.User me) {
        // Each signed-in user has a database file named after their id, and the blacklist table is
        // read from it.
        String path = RuntimeEnvironment.getApplication().getDatabasePath("lezhuan_" + me.id + ".db").getPath();
        List<String> ids = new ArrayList<>();
        // Opened read-only; try-with-resources closes both the cursor and the database.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT userId FROM blacklist", null)) {
            while (c.moveToNext()) {
                ids.add(c.getString(0));
            }
        }
        return ids;
    }
}
