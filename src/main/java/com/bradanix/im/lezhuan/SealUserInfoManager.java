/*
 * Keeps per-user local copies of friends, groups, group members and the blacklist in SQLite, and
 * refreshes friends and groups from the server after login. openDB closes any previous database
 * and opens the file named after the stored loginid. It then starts two POST requests whose
 * answers replace the friends and groups tables and push names and portraits into the IM kit's
 * caches. Every read and write goes through db(), which opens lazily if openDB has not run. The
 * getPortraitUri overloads fall back to a generated avatar when no portrait is stored.
 */
package com.bradanix.im.lezhuan;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.bradanix.im.lezhuan.db.BlackList;
import com.bradanix.im.lezhuan.db.Friend;
import com.bradanix.im.lezhuan.db.GroupMember;
import com.bradanix.im.lezhuan.db.Groups;
import com.bradanix.im.lezhuan.network.Api;
import com.bradanix.im.lezhuan.network.RequestManager;
import com.bradanix.im.lezhuan.network.TokenListener;
import com.bradanix.im.lezhuan.network.request.JsonRequest;
import com.bradanix.im.lezhuan.network.to.FriendListDataTO;
import com.bradanix.im.lezhuan.network.to.FriendListResultTO;
import com.bradanix.im.lezhuan.network.to.GroupListDataTO;
import com.bradanix.im.lezhuan.network.to.GroupListResultTO;
import com.bradanix.im.lezhuan.server.pinyin.CharacterParser;
import com.bradanix.im.lezhuan.server.utils.RongGenerate;
import com.bradanix.im.lezhuan.ui.activity.LoginActivity;
import com.bradanix.im.lezhuan.utils.MyToastUtil;

import java.util.ArrayList;
import java.util.List;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本地的好友、群组、群成员和黑名单，每个登录用户一个 SQLite 库
 */
public class SealUserInfoManager {
    /**
     * Set by init from App.onCreate and null before that.
     */
    private static SealUserInfoManager sInstance;

    private Context mContext;
    /**
     * Replaced on each open(). Its object identity is what replace() compares to tell whether
     * another login happened.
     */
    private SQLiteOpenHelper mHelper;

    private SealUserInfoManager(Context context) {
        mContext = context;
    }

    public static void init(Context context) {
        sInstance = new SealUserInfoManager(context.getApplicationContext());
    }

    public static SealUserInfoManager getInstance() {
        return sInstance;
    }

    /**
     * 登录后：打开当前登录用户的库，再从服务器取他的好友和群组，替换本地的
     */
    public synchronized void openDB() {
        // open() runs first so the helper that each sync captures belongs to the new user.
        open();
        SharedPreferences sp = mContext.getSharedPreferences("config", Context.MODE_PRIVATE);
        // A missing preference reads as an empty string, so with no stored token the requests
        // still go out, carrying an empty token.
        syncFriends(sp.getString("loginToken", ""));
        syncGroups(sp.getString("loginToken", ""), sp.getString("loginid", ""));
    }

    /**
     * 打开当前登录用户（config 里的 loginid）的库
     */
    private void open() {
        if (mHelper != null) {
            mHelper.close();
        }
        // An empty loginid gives the file name lezhuan_.db, while loginid 1001 gives
        // lezhuan_1001.db.
        String userId = mContext.getSharedPreferences("config", Context.MODE_PRIVATE).getString("loginid", "");
        // Version 1 with an empty onUpgrade, so the tables are created only when a user's file is
        // first made.
        mHelper = new SQLiteOpenHelper(mContext, "lezhuan_" + userId + ".db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE friends (userId TEXT PRIMARY KEY, name TEXT, portraitUri TEXT, head TEXT, "
                        + "displayName TEXT, letters TEXT)");
                db.execSQL("CREATE TABLE groups (groupsId TEXT PRIMARY KEY, name TEXT, portraitUri TEXT, role TEXT)");
                // The composite key lets one user appear in many groups; a repeat of the same
                // group and user pair is overwritten by CONFLICT_REPLACE in addGroupMembers.
                db.execSQL("CREATE TABLE group_members (groupId TEXT, userId TEXT, name TEXT, portraitUri TEXT, "
                        + "adminLevel INTEGER, PRIMARY KEY (groupId, userId))");
                db.execSQL("CREATE TABLE blacklist (userId TEXT PRIMARY KEY, name TEXT, portraitUri TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * Synchronized on the same object as openDB, so a caller does not get the helper while openDB
     * is replacing it. getWritableDatabase opens or creates the file on first use.
     */
    private synchronized SQLiteDatabase db() {
        if (mHelper == null) {
            open();
        }
        return mHelper.getWritableDatabase();
    }

    /**
     * Request body shared by both syncs. For example, msgType user_friend_list with token abc
     * gives {"msg_type":"user_friend_list","token":"abc"}.
     */
    private JSONObject params(String msgType, String loginToken) {
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("msg_type", msgType);
            jsonParams.put("token", loginToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonParams;
    }

    /**
     * Passed to both sync requests. Its token() shows the login-expired toast and opens
     * LoginActivity from the application context.
     */
    private final TokenListener tokenListener = new TokenListener() {
        @Override
        public void token() {
            MyToastUtil.show(mContext, "登录已过期，请重新登录");
            LoginActivity.actionActivity(mContext);
        }
    };

    /**
     * 清空该表，换上服务器答的 data；期间又登录了别的用户时（答的是上一个用户的）不动
     */
    private boolean replace(SQLiteOpenHelper helper, String table, List<?> data) {
        if (helper != mHelper) {
            return false;
        }
        // The delete comes before the null check, so a reply with null data still empties the
        // table: the friends table ends with zero rows, and the caller skips its loop because
        // false is returned.
        db().delete(table, null, null);
        return data != null;
    }

    /**
     * 好友：id、名字、头像和备注名，也放进 IM 的用户缓存（有备注时显示备注）
     */
    private void syncFriends(String loginToken) {
        // Captured before the request so that replace() can tell whether the database was swapped
        // while the request was waiting.
        final SQLiteOpenHelper helper = mHelper;
        RequestManager.startRequest(mContext, new JsonRequest<FriendListResultTO>(Request.Method.POST, Api.BASE_URI,
                new Response.Listener<FriendListResultTO>() {
                    @Override
                    public void onResponse(FriendListResultTO result) {
                        if (!replace(helper, "friends", result.getData())) {
                            return;
                        }
                        for (FriendListDataTO friend : result.getData()) {
                            // A non-empty remark wins over the name. For example, name A with
                            // remark B gives B, both for the pinyin letters and for the IM cache.
                            String name = TextUtils.isEmpty(friend.getDisplayName()) ? friend.getName() : friend.getDisplayName();
                            // The portrait is stored twice, as a parsed Uri and as the raw head
                            // string; region, phone and status are passed as empty strings.
                            addFriend(new Friend(friend.getFriendUid(), friend.getName(), Uri.parse(friend.getHead()), friend.getHead(),
                                    friend.getDisplayName(), "", "", "", CharacterParser.getInstance().getSpelling(name)));
                            // The IM kit's user cache gets the same display name and portrait that
                            // the local row was built from.
                            RongIM.getInstance().refreshUserInfoCache(new UserInfo(friend.getFriendUid(), name, Uri.parse(friend.getHead())));
                        }
                    }
                }, null, tokenListener, params("user_friend_list", loginToken), FriendListResultTO.class));
    }

    /**
     * 群组：id、名字、头像，群主是自己时 role 为 "0"（同 GroupDetailActivity），也放进 IM 的群组缓存
     */
    private void syncGroups(String loginToken, final String userId) {
        final SQLiteOpenHelper helper = mHelper;
        RequestManager.startRequest(mContext, new JsonRequest<GroupListResultTO>(Request.Method.POST, Api.BASE_URI,
                new Response.Listener<GroupListResultTO>() {
                    @Override
                    public void onResponse(GroupListResultTO result) {
                        if (!replace(helper, "groups", result.getData())) {
                            return;
                        }
                        for (GroupListDataTO group : result.getData()) {
                            addGroup(new Groups(group.getId(), group.getGroupName(), group.getHead(),
                                    group.getMaster().equals(userId) ? "0" : "-1"));
                            RongIM.getInstance().refreshGroupInfoCache(new Group(group.getId(), group.getGroupName(), Uri.parse(group.getHead())));
                        }
                    }
                }, null, tokenListener, params("user_group_list", loginToken), GroupListResultTO.class));
    }

    public List<Friend> getFriends() {
        List<Friend> list = new ArrayList<>();
        // Projecting Friend.COLUMNS fixes the column order that Friend(Cursor) reads by index.
        Cursor c = db().query("friends", Friend.COLUMNS, null, null, null, null, null);
        while (c.moveToNext()) {
            list.add(new Friend(c));
        }
        c.close();
        return list;
    }

    public Friend getFriendByID(String userId) {
        Cursor c = db().query("friends", Friend.COLUMNS, "userId = ?", new String[]{userId}, null, null, null);
        // Returns null when no row matches; userId is the primary key, so at most one row comes
        // back.
        Friend friend = c.moveToFirst() ? new Friend(c) : null;
        c.close();
        return friend;
    }

    public void addFriend(Friend friend) {
        // With CONFLICT_REPLACE, adding an existing userId overwrites the whole row instead of
        // failing.
        db().insertWithOnConflict("friends", null, friend.toValues(), SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * 改好友的名字、备注名和拼音；head 为空时头像不变
     */
    public void updateFriendName(String friendId, String name, String displayName, String letters, String head) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        // A null remark is stored as an empty string, the same way the Friend constructor
        // normalizes displayName.
        values.put("displayName", displayName == null ? "" : displayName);
        values.put("letters", letters);
        // For example, a head of "" leaves both head and portraitUri untouched, while a non-empty
        // head sets both columns to that string.
        if (!TextUtils.isEmpty(head)) {
            values.put("head", head);
            values.put("portraitUri", head);
        }
        // If no row has this friendId, zero rows change and nothing is inserted.
        db().update("friends", values, "userId = ?", new String[]{friendId});
    }

    public void deleteFriend(String userId) {
        db().delete("friends", "userId = ?", new String[]{userId});
    }

    public List<Groups> getGroups() {
        List<Groups> list = new ArrayList<>();
        Cursor c = db().query("groups", Groups.COLUMNS, null, null, null, null, null);
        while (c.moveToNext()) {
            list.add(new Groups(c));
        }
        c.close();
        return list;
    }

    public Groups getGroupsByID(String groupId) {
        // The key column here is groupsId, unlike groupId in group_members.
        Cursor c = db().query("groups", Groups.COLUMNS, "groupsId = ?", new String[]{groupId}, null, null, null);
        Groups groups = c.moveToFirst() ? new Groups(c) : null;
        c.close();
        return groups;
    }

    public void addGroup(Groups groups) {
        // Re-adding an existing groupsId overwrites its name, portrait and role.
        db().insertWithOnConflict("groups", null, groups.toValues(), SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deleteGroups(Groups groups) {
        db().delete("groups", "groupsId = ?", new String[]{groups.getGroupsId()});
    }

    public void updateGroupsName(String groupId, String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        db().update("groups", values, "groupsId = ?", new String[]{groupId});
    }

    public List<GroupMember> getGroupMembers(String groupId) {
        List<GroupMember> list = new ArrayList<>();
        // A null id returns an empty list instead of running a query with a null argument.
        if (groupId == null) {
            return list;
        }
        Cursor c = db().query("group_members", GroupMember.COLUMNS, "groupId = ?", new String[]{groupId}, null, null, null);
        while (c.moveToNext()) {
            list.add(new GroupMember(c));
        }
        c.close();
        return list;
    }

    public void addGroupMembers(List<GroupMember> members, String groupId) {
        SQLiteDatabase db = db();
        // All members are written in one transaction. If an insert throws, endTransaction runs
        // without setTransactionSuccessful and every row of the batch is rolled back.
        db.beginTransaction();
        try {
            for (GroupMember member : members) {
                ContentValues values = member.toValues();
                // The groupId argument overwrites the value from toValues, so every member is
                // filed under this group.
                values.put("groupId", groupId);
                db.insertWithOnConflict("group_members", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void deleteGroupMembers(String groupId) {
        // Removes every member row of the one group and leaves other groups' rows in place.
        db().delete("group_members", "groupId = ?", new String[]{groupId});
    }

    public void addBlackList(BlackList blackList) {
        db().insertWithOnConflict("blacklist", null, blackList.toValues(), SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deleteBlackList(String userId) {
        db().delete("blacklist", "userId = ?", new String[]{userId});
    }

    /**
     * 头像地址，没有头像时用生成的默认头像
     */
    public String getPortraitUri(UserInfo userInfo) {
        // A null portrait Uri becomes a null string before the emptiness check, so it also falls
        // back to the generated avatar.
        return portrait(userInfo.getPortraitUri() == null ? null : userInfo.getPortraitUri().toString(), userInfo.getName(), userInfo.getUserId());
    }

    public String getPortraitUri(Groups groups) {
        return portrait(groups.getPortraitUri(), groups.getName(), groups.getGroupsId());
    }

    public String getPortraitUri(GroupMember member) {
        return portrait(member.getPortraitUri().toString(), member.getName(), member.getUserId());
    }

    /**
     * A null or empty uri uses the avatar generated from name and id. For example, uri "" with
     * name N and id 5 returns generateDefaultAvatar("N", "5").
     */
    private String portrait(String uri, String name, String id) {
        if (!TextUtils.isEmpty(uri)) {
            return uri;
        }
        return RongGenerate.generateDefaultAvatar(name, id);
    }
}
