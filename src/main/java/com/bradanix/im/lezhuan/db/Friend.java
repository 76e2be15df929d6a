/*
 * Models one friend row. It is built from server data, from a cursor over the friends table or
 * from a Parcel, and written back with toValues. The cursor and parcel constructors both pass
 * through the main constructor, so displayName is never null after construction and the region,
 * phone and status arguments are dropped. Parcel order is userId, name, portrait, head,
 * displayName and letters, both when writing and when reading.
 */
package com.bradanix.im.lezhuan.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * 好友（本地库 friends 表的一行）
 */
public class Friend implements Parcelable {
    private String userId;
    private String name;
    /**
     * The parsed form of the portrait; in syncFriends, head keeps the raw string it was parsed
     * from.
     */
    private Uri portraitUri;
    private String head;
    private String displayName;//备注名
    private String letters;//排序用的拼音

    /**
     * region、phoneNumber、status 无人读取，不保存
     */
    public Friend(String userId, String name, Uri portraitUri, String head, String displayName, String region,
                  String phoneNumber, String status, String letters) {
        this.userId = userId;
        this.name = name;
        this.portraitUri = portraitUri;
        this.head = head;
        this.displayName = displayName == null ? "" : displayName;
        this.letters = letters;
    }

    public Friend(Cursor c) {
        // Indexes 0–5 assume a query that projected COLUMNS; the stored portrait string is turned
        // back into a Uri.
        this(c.getString(0), c.getString(1), Uri.parse(c.getString(2)), c.getString(3), c.getString(4),
                "", "", "", c.getString(5));
    }

    /**
     * 与 Friend(Cursor) 的列顺序一致
     */
    public static final String[] COLUMNS = {"userId", "name", "portraitUri", "head", "displayName", "letters"};

    public ContentValues toValues() {
        ContentValues values = new ContentValues();
        values.put("userId", userId);
        values.put("name", name);
        // A null portrait is stored as an empty string, which reads back as Uri.parse("").
        values.put("portraitUri", portraitUri == null ? "" : portraitUri.toString());
        values.put("head", head);
        values.put("displayName", displayName);
        values.put("letters", letters);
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

    public String getHead() {
        return head;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Because the constructor turns a null remark into "", a friend built with a null remark gives
     * false here.
     */
    public boolean isDisplayName() {
        return !TextUtils.isEmpty(displayName);
    }

    public String getLetters() {
        return letters;
    }

    protected Friend(Parcel in) {
        // Read order mirrors writeToParcel exactly; changing one side without the other misaligns
        // every field after the change.
        this(in.readString(), in.readString(), (Uri) in.readParcelable(Uri.class.getClassLoader()), in.readString(),
                in.readString(), "", "", "", in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(name);
        dest.writeParcelable(portraitUri, flags);
        dest.writeString(head);
        dest.writeString(displayName);
        dest.writeString(letters);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Friend> CREATOR = new Creator<Friend>() {
        @Override
        public Friend createFromParcel(Parcel in) {
            return new Friend(in);
        }

        @Override
        public Friend[] newArray(int size) {
            return new Friend[size];
        }
    };
}
