/*
 * Converts strings to pinyin with pinyin4j and builds Friend records whose last constructor
 * argument is that spelling. One lazily created instance holds an output format, set once in the
 * constructor to lowercase and toneless, with ü written as v. getSpelling walks its input one
 * character at a time, and generateFriendFromUserInfo passes the display name through it.
 */
package com.bradanix.im.lezhuan.server.pinyin;

import com.bradanix.im.lezhuan.db.Friend;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import io.rong.imlib.model.UserInfo;

/**
 * Turns Chinese characters into pinyin, e.g. "张三" into "zhangsan"; other characters pass through.
 */
public class CharacterParser {

    private static CharacterParser instance;
    private final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

    private CharacterParser() {
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    public static CharacterParser getInstance() {
        if (instance == null) {
            instance = new CharacterParser();
        }
        return instance;
    }

    public String getSpelling(String chs) {
        StringBuilder sb = new StringBuilder();
        for (char c : chs.toCharArray()) {
            String[] pinyin = null;
            // Only characters above 127 are looked up, so ASCII letters, digits and spaces are
            // copied unchanged.
            if (c > 127) {
                try {
                    pinyin = PinyinHelper.toHanyuPinyinStringArray(c, format);
                } catch (BadHanyuPinyinOutputFormatCombination e) {
                    e.printStackTrace();
                }
            }
            if (pinyin != null && pinyin.length > 0) {
                // A character with several readings keeps only the first one pinyin4j lists. A
                // null or empty array means no reading, so the character itself is kept.
                sb.append(pinyin[0]);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public Friend generateFriendFromUserInfo(UserInfo userInfo) {
        // A null name becomes "" before spelling, so getSpelling never receives null from this
        // path.
        String name = userInfo.getName() == null ? "" : userInfo.getName();
        String head = userInfo.getPortraitUri() == null ? "" : userInfo.getPortraitUri().toString();
        return new Friend(userInfo.getUserId(), name, userInfo.getPortraitUri(), head, "", "", "", "", getSpelling(name));
    }
}
