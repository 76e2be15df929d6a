/*
 * Models one groups-table row with string fields only. It is read from a cursor over COLUMNS and
 * written with toValues, which SealUserInfoManager.addGroup saves under CONFLICT_REPLACE. Unlike
 * Friend and GroupMember, the portrait stays a plain string, so nothing is parsed on read or
 * write. The setters let a caller fill an instance built with the empty or id-only constructor
 * before it is saved.
 */
package com.bradanix.im.lezhuan.db;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * 群组（本地库 groups 表的一行）；role "0" 为创建者
 */
public class Groups {
    private String groupsId;
    private String name;
    private String portraitUri;
    /**
     * syncGroups sets "0" when the logged-in user is the master and "-1" otherwise.
     */
    private String role;

    /**
     * 与 Groups(Cursor) 的列顺序一致
     */
    public static final String[] COLUMNS = {"groupsId", "name", "portraitUri", "role"};

    public Groups() {
    }

    public Groups(String groupsId) {
        this.groupsId = groupsId;
    }

    public Groups(String groupsId, String name, String portraitUri, String role) {
        this.groupsId = groupsId;
        this.name = name;
        this.portraitUri = portraitUri;
        this.role = role;
    }

    public Groups(Cursor c) {
        // Index order follows COLUMNS: id, name, portrait, role.
        this(c.getString(0), c.getString(1), c.getString(2), c.getString(3));
    }

    public ContentValues toValues() {
        ContentValues values = new ContentValues();
        values.put("groupsId", groupsId);
        values.put("name", name);
        // Stored as given, so a null portrait becomes a NULL column, which
        // SealUserInfoManager.getPortraitUri treats the same as an empty one.
        values.put("portraitUri", portraitUri);
        values.put("role", role);
        return values;
    }

    public String getGroupsId() {
        return groupsId;
    }

    public void setGroupsId(String groupsId) {
        this.groupsId = groupsId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPortraitUri() {
        return portraitUri;
    }

    public void setPortraitUri(String portraitUri) {
        this.portraitUri = portraitUri;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }
}
