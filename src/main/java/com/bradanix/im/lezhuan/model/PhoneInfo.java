/*
 * Holds one phone-book contact with its name, number and sort letters, plus a status flag. Status
 * is the only field that can change after construction.
 */
package com.bradanix.im.lezhuan.model;

/**
 * 通讯录联系人
 */
public class PhoneInfo {
    private String name;
    private String telPhone;
    private String letters;
    /**
     * Starts at 0, the int default, until setStatus changes it.
     */
    private int status;//1 选中

    public PhoneInfo(String name, String telPhone, String letters) {
        this.name = name;
        this.telPhone = telPhone;
        this.letters = letters;
    }

    public String getName() {
        return name;
    }

    public String getTelPhone() {
        return telPhone;
    }

    public String getLetters() {
        return letters;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
