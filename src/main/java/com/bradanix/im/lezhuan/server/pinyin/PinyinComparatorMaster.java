package com.bradanix.im.lezhuan.server.pinyin;

import com.bradanix.im.lezhuan.model.MemberInfo;

import java.util.Comparator;

/**
 * Orders members by their pinyin letters, with "#" last.
 */
public class PinyinComparatorMaster implements Comparator<MemberInfo> {

    private static PinyinComparatorMaster instance;

    public static PinyinComparatorMaster getInstance() {
        if (instance == null) {
            instance = new PinyinComparatorMaster();
        }
        return instance;
    }

    @Override
    public int compare(MemberInfo o1, MemberInfo o2) {
        return compareLetters(o1.getLetters(), o2.getLetters());
    }

    /**
     * Spellings that don't start with a letter A-Z go last, as "#"; the others compare ignoring case.
     */
    static int compareLetters(String s1, String s2) {
        boolean other1 = !startsWithLetter(s1);
        boolean other2 = !startsWithLetter(s2);
        if (other1 || other2) {
            return other1 == other2 ? 0 : (other1 ? 1 : -1);
        }
        return s1.compareToIgnoreCase(s2);
    }

    private static boolean startsWithLetter(String s) {
        if (s == null || s.length() == 0) {
            return false;
        }
        char c = Character.toUpperCase(s.charAt(0));
        return c >= 'A' && c <= 'Z';
    }
}
