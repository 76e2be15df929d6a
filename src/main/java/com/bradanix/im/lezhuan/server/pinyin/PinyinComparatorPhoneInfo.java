/*
 * Comparator for PhoneInfo that delegates to PinyinComparatorMaster.compareLetters on getLetters,
 * sharing one ordering with contacts and members.
 */
package com.bradanix.im.lezhuan.server.pinyin;

import com.bradanix.im.lezhuan.model.PhoneInfo;

import java.util.Comparator;

/**
 * Orders device contacts by their pinyin letters, with "#" last.
 */
public class PinyinComparatorPhoneInfo implements Comparator<PhoneInfo> {

    private static PinyinComparatorPhoneInfo instance;

    public static PinyinComparatorPhoneInfo getInstance() {
        if (instance == null) {
            instance = new PinyinComparatorPhoneInfo();
        }
        return instance;
    }

    @Override
    public int compare(PhoneInfo o1, PhoneInfo o2) {
        // Letter-initial strings compare ignoring case, so "Li" and "li" return 0, and both sort
        // before "#".
        return PinyinComparatorMaster.compareLetters(o1.getLetters(), o2.getLetters());
    }
}
