/*
 * Holds one blacklisted user and turns it into ContentValues for SealUserInfoManager.addBlackList.
 * The keys in toValues must match the column names of the blacklist table created in
 * SealUserInfoManager.
 */
package com.bradanix.im.lezhuan.db;

import android.content.ContentValues;

/**
 * 黑名单（本地库 blacklist 表的一行）
 */
public class BlackList {
    private String userId;
    private String name;
    private String portraitUri;

    public BlackList(String userId, String name, String portraitUri) {
        this.userId = userId;
        this.name = name;
        this.portraitUri = portraitUri;
    }

    public ContentValues toValues() {
        ContentValues values = new ContentValues();
        values.put("userId", userId);
        values.put("name", name);
        values.put("portraitUri", portraitUri);
        return values;
    }
}
