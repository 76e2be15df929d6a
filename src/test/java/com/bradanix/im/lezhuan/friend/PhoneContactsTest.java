/*
 * Covers the two phone-contact flows reached from AddFriendActivity: finding contacts who already
 * have accounts and requesting them as friends, and inviting ticked contacts by SMS. A
 * ContentProvider registered under the contacts authority answers every query from the static rows
 * table. Each test therefore sets that table, grants READ_CONTACTS, taps a row of
 * AddFriendActivity and takes the intent it starts, then builds the target screen from it.
 * Matching contacts against accounts is asynchronous and is awaited, and one test destroys a
 * screen while the backend's answer is held back.
 */
package com.bradanix.im.lezhuan.friend;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.Server;
import com.bradanix.im.lezhuan.network.Api;
import com.bradanix.im.lezhuan.ui.activity.AddFriendActivity;
import com.bradanix.im.lezhuan.ui.activity.PhoneContactListActivity;
import com.bradanix.im.lezhuan.ui.activity.PhoneInvitationListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhoneContactsTest {

    /** The device's contacts provider: the phone numbers with their contact's name. */
    public static class Contacts extends ContentProvider {
        /**
         * Each entry is {name, number}. fromAddFriend sets it before the provider is registered,
         * and every query reads it.
         */
        static String[][] rows;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The cursor's columns are exactly the requested projection.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String[] row : rows) {
                MatrixCursor.RowBuilder builder = cursor.newRow();
                for (String column : projection) {
                    // The NUMBER column gets row[1] and every other requested column gets the name
                    // row[0], so any id or sort column also holds the name.
                    builder.add(column.equals(ContactsContract.CommonDataKinds.Phone.NUMBER) ? row[1] : row[0]);
                }
            }
            // The URI, selection, arguments and sort order are ignored, so any query on this
            // authority returns all rows in table order.
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes change nothing: insert returns null, and delete and update report zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The screen that AddFriendActivity's row opens, once reading the contacts is allowed. */
    private static Intent fromAddFriend(int row, String[][] contacts) {
        // The rows must be in place before the screen first queries the contacts.
        Contacts.rows = contacts;
        // Registering under ContactsContract.AUTHORITY makes contacts URIs resolve to this
        // provider.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // The permission is granted before the tap, so the screen gets past its permission check
        // and starts the next screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        AddFriendActivity add = Robolectric.buildActivity(AddFriendActivity.class).setup().get();
        add.findViewById(row).performClick();
        // Only the intent is returned, so a test can build the target screen from it once or
        // several times.
        return shadowOf(add).getNextStartedActivity();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void contactsWhoUseTheAppAreListedWithoutMineAndCanBeAdded() {
        Backend.User me = People.me();
        Backend.User user = People.user("孙悟空");
        // Writes the user's number the way an address book might: a number such as 13812345678
        // becomes "+86 138-1234 5678". The screen must match it despite the country prefix and the
        // separators.
        String spaced = "+86 " + user.phone.substring(0, 3) + "-" + user.phone.substring(3, 7) + " " + user.phone.substring(7);
        // Three contacts: the other user, the signed-in user's own number and a number with no
        // account.
        Intent next = fromAddFriend(R.id.ll_search_phone, new String[][]{{"悟空", spaced}, {"我", me.phone}, {"外人", "10000000000"}});
        assertEquals(PhoneContactListActivity.class.getName(), next.getComponent().getClassName());
        PhoneContactListActivity activity = Robolectric.buildActivity(PhoneContactListActivity.class, next).setup().get();
        ListView listView = activity.findViewById(R.id.listview);
        Server.await(() -> listView.getAdapter().getCount() > 0);

        // Only one row is left: the own number and the number with no account are not listed.
        assertEquals(1, listView.getAdapter().getCount());
        View row = listView.getAdapter().getView(0, null, listView);
        // The letter S is the initial of the account name's pinyin, where the contact name would
        // give W. The contact name and the account name follow it.
        assertEquals("S 悟空 孙悟空", text(row, R.id.tv_letter) + " " + text(row, R.id.tv_name) + " " + text(row, R.id.tv_nick_name));
        row.findViewById(R.id.btn_add).performClick();

        Server.await(() -> "好友请求已发送".equals(ShadowToast.getTextOfLatestToast()));
        // applyList(user, null) lists the requests the added user sees; the first comes from me
        // with status 11.
        Map<?, ?> request = (Map<?, ?>) Server.BACKEND.friends.applyList(user, null).get(0);
        assertEquals(me.id, request.get("friendUid"));
        assertEquals(11, request.get("status"));
    }

    @Test
    public void leftBeforeTheMatchAnswersAndOpenedAgain() {
        Backend.User user = People.user("猪八戒");
        People.me();
        Intent next = fromAddFriend(R.id.ll_search_phone, new String[][]{{"八戒", user.phone}});
        synchronized (Server.BACKEND) { // the stand-in answers under its lock: no answer until the screen is gone
            // The first screen's answer can only come after it is destroyed. The screen built next
            // from the same intent must still load its one row.
            Robolectric.buildActivity(PhoneContactListActivity.class, next).setup().pause().stop().destroy();
        }
        ListView listView = Robolectric.buildActivity(PhoneContactListActivity.class, next).setup().get().findViewById(R.id.listview);
        // Exactly one row, since the only contact has an account.
        Server.await(() -> listView.getAdapter().getCount() == 1);
    }

    @Test
    public void tickedContactsGetTheSmsInvitation() {
        People.me();
        // Three contacts without accounts, so all of them appear in the invitation list.
        Intent next = fromAddFriend(R.id.ll_invitation_phone,
                new String[][]{{"张三", "13700000001"}, {"李四", "13700000002"}, {"Anna", "13700000003"}});
        assertEquals(PhoneInvitationListActivity.class.getName(), next.getComponent().getClassName());
        PhoneInvitationListActivity activity = Robolectric.buildActivity(PhoneInvitationListActivity.class, next).setup().get();
        ListView listView = activity.findViewById(R.id.listview);
        View[] rows = new View[3];
        for (int i = 0; i < 3; i++) {
            rows[i] = listView.getAdapter().getView(i, null, listView);
        }
        // Rows are ordered Anna, 李四, 张三, which fits sorting by the initials A, L and Z.
        assertEquals("Anna 李四 张三", text(rows[0], R.id.tv_name) + " " + text(rows[1], R.id.tv_name) + " " + text(rows[2], R.id.tv_name));

        // Ticks 张三 (…001), then Anna (…003), then ticks and unticks 李四, leaving two ticked.
        rows[2].performClick();
        rows[0].performClick();
        rows[1].performClick();
        rows[1].performClick();
        View send = activity.findViewById(R.id.ll_invitation);
        // The send bar is visible while any contact is ticked.
        assertEquals(View.VISIBLE, send.getVisibility());
        send.performClick();

        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The recipients are 001 then 003, not the on-screen order, which would put Anna's 003
        // first.
        assertEquals("smsto:13700000001,13700000003", sms.getDataString());
        // The message body ends with a space, the share URL and "?fid=2".
        assertTrue(sms.getStringExtra("sms_body").endsWith(" " + Api.SHARE_URL + "?fid=2"));
    }
}
