/*
 * Holds one contact or group entry for member and conversation lists, filled by one of two
 * constructors that set different subsets of fields. Equality depends on the id alone, and
 * getLetters replaces an unusable index letter with "#".
 */
package com.bradanix.im.lezhuan.model;

import android.net.Uri;
import android.text.TextUtils;

import com.bradanix.im.lezhuan.utils.Utils;

import io.rong.imlib.model.Conversation;

/**
 * 好友 model
 * 字母不是字母、数字或中文时显示为#
 */

public class MemberInfo {
    private String id;
    private String name;
    private String displayName;
    private String head;
    /**
     * Raw index letter as stored; read it through getLetters, which substitutes "#" when the value
     * is null or fails the check.
     */
    private String letters;
    private int adminLevel;
    private Uri uri;

    private int count;
    private int select;
    /**
     * Set only by the second constructor, so objects built with the first constructor keep null
     * here until setType is called.
     */
    private Conversation.ConversationType type; //联系人or群组

    /**
     * Leaves uri, count and type at their defaults (null, 0, null).
     */
    public MemberInfo(String id, String name, String displayName, String head, String letters, int adminLevel, int select) {
        this.id = id;
        this.name = name;
        this.displayName = displayName;
        this.head = head;
        this.letters = letters;
        this.adminLevel = adminLevel;
        this.select = select;
    }
    /**
     * Leaves letters null, so getLetters returns "#" for these objects, and adminLevel stays 0
     * unless set later.
     */
    public MemberInfo(String id, String name, String displayName, String head, int select,Conversation.ConversationType type ) {
        this.id = id;
        this.name = name;
        this.displayName = displayName;
        this.head = head;
        this.select = select;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getHead() {
        return head;
    }

    public void setHead(String head) {
        this.head = head;
    }

    /**
     * A null value, or any value that Utils.isLetterDigitOrChinese rejects, becomes "#". The null
     * test comes first, so the Utils check never receives null.
     */
    public String getLetters() {
        if (letters != null && Utils.isLetterDigitOrChinese(letters)) {
            return letters;
        } else {
            return "#";
        }
    }

    public void setLetters(String letters) {
        this.letters = letters;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public int getAdminLevel() {
        return adminLevel;
    }

    public void setAdminLevel(int adminLevel) {
        this.adminLevel = adminLevel;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getSelect() {
        return select;
    }

    public void setSelect(int select) {
        this.select = select;
    }

    /**
     * True only when a display name exists; TextUtils.isEmpty treats null and "" the same, so both
     * give false.
     */
    public boolean isDisplayName() {
        return !TextUtils.isEmpty(displayName);
    }

    public Conversation.ConversationType getType() {
        return type;
    }

    public void setType(Conversation.ConversationType type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object obj) {
        // Only ids are compared, so two entries with different names but the same id are equal.
        // This object's id must be non-null. A null argument or one of another type fails
        // instanceof and returns false.
        if(obj instanceof MemberInfo) {
            MemberInfo u = (MemberInfo) obj;
            return this.getId().equals(u.getId());
        }
        return false;
    }
}
