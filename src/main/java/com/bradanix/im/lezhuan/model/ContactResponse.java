/*
 * Holds one phone-book contact matched against server users. id, phone, name and head have only
 * getters, while phoneName and letters also have setters so they can be filled in later.
 * Serializable, so it can be put into an Intent or Bundle.
 */
package com.bradanix.im.lezhuan.model;

import java.io.Serializable;

/**
 * 通讯录匹配结果
 */
public class ContactResponse implements Serializable {
    private String id;
    private String phone;
    private String name;
    private String head;
    private String phoneName;
    private String letters;

    public String getId() {
        return id;
    }

    public String getPhone() {
        return phone;
    }

    public String getName() {
        return name;
    }

    public String getHead() {
        return head;
    }

    public String getPhoneName() {
        return phoneName;
    }

    public void setPhoneName(String phoneName) {
        this.phoneName = phoneName;
    }

    public String getLetters() {
        return letters;
    }

    public void setLetters(String letters) {
        this.letters = letters;
    }
}
