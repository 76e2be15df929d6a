/*
 * Comparator for ContactResponse that reuses PinyinComparatorMaster.compareLetters on getLetters,
 * so contacts, members and phone entries share one ordering.
 */
package com.bradanix.im.lezhuan.server.pinyin;

import com.bradanix.im.lezhuan.model.ContactResponse;

import java.util.Comparator;

/**
 * Orders matched contacts by their pinyin letters, with "#" last.
 */
public class PinyinComparatorContact implements Comparator<ContactResponse> {

    private static PinyinComparatorContact instance;

    public static PinyinComparatorContact getInstance() {
        if (instance == null) {
            instance = new PinyinComparatorContact();
        }
        return instance;
    }

    @Override
    public int compare(ContactResponse o1, ContactResponse o2) {
        // Null, empty or non-letter strings tie with each other and sort after letter strings,
        // e.g. "b" sorts before "#".
        return PinyinComparatorMaster.compareLetters(o1.getLetters(), o2.getLetters());
    }
}
