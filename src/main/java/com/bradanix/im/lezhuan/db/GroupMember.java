/*
 * Models one group_members row. It is read from a cursor that projects COLUMNS and written with
 * toValues, whose groupId SealUserInfoManager.addGroupMembers replaces with its own argument.
 */
package com.bradanix.im.lezhuan.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * 群成员（本地库 group_members 表的一行）
 */
public class GroupMember {
    private String groupId;
    private String userId;
    private String name;
    private Uri portraitUri;
    private int adminLevel;
    private String displayName;//群昵称，服务器不下发

    /**
     * 与 GroupMember(Cursor) 的列顺序一致
     */
    public static final String[] COLUMNS = {"groupId", "userId", "name", "portraitUri", "adminLevel"};

    public GroupMember(String groupId, String userId, String name, Uri portraitUri, int adminLevel) {
        this.groupId = groupId;
        this.userId = userId;
        this.name = name;
        this.portraitUri = portraitUri;
        this.adminLevel = adminLevel;
    }

    public GroupMember(Cursor c) {
        // Reads indexes 0–4 in COLUMNS order, with adminLevel read through getInt.
        this(c.getString(0), c.getString(1), c.getString(2), Uri.parse(c.getString(3)), c.getInt(4));
    }

    public ContentValues toValues() {
        ContentValues values = new ContentValues();
        values.put("groupId", groupId);
        values.put("userId", userId);
        values.put("name", name);
        // A null portrait is stored as "", so this path never writes a NULL portrait.
        values.put("portraitUri", portraitUri == null ? "" : portraitUri.toString());
        values.put("adminLevel", adminLevel);
        return values;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public Uri getPortraitUri() {
        return portraitUri;
    }

    public int getAdminLevel() {
        return adminLevel;
    }

    public String getDisplayName() {
        return displayName;
    }
}
