/*
 * Reads every phone row from the contacts provider and turns each into a PhoneInfo holding a
 * display name, a normalized number and the pinyin spelling of the name's first character. A
 * contact with several numbers yields several entries, and rows without a number are dropped.
 */
package com.bradanix.im.lezhuan.server.utils;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.bradanix.im.lezhuan.model.PhoneInfo;
import com.bradanix.im.lezhuan.server.pinyin.CharacterParser;

import java.util.ArrayList;
import java.util.List;

/**
 * 读取手机通讯录
 */
public class PhoneUtil {
    private Context mContext;

    public PhoneUtil(Context context) {
        mContext = context;
    }

    /**
     * 通讯录里每个号码一条（号码去掉空格、横线和+86，以便与登录手机号比较）
     */
    public List<PhoneInfo> getPhone() {
        List<PhoneInfo> list = new ArrayList<>();
        // Only the display name and number columns are requested, so getString(0) and getString(1)
        // below read them in that order.
        Cursor cursor = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, null);
        // A null cursor yields an empty list instead of an exception.
        if (cursor == null) {
            return list;
        }
        while (cursor.moveToNext()) {
            String name = cursor.getString(0);
            String number = cursor.getString(1);
            if (TextUtils.isEmpty(number)) {
                continue;
            }
            number = number.replaceAll("[\\s-]", "");
            if (number.startsWith("+86")) {
                // Example: "+86 123-4567" becomes "+861234567" after the replace and "1234567"
                // here.
                number = number.substring(3);
            }
            if (TextUtils.isEmpty(name)) {
                // The number is non-empty at this point, so this fallback keeps substring(0, 1)
                // below from failing on a nameless contact.
                name = number;
            }
            list.add(new PhoneInfo(name, number, CharacterParser.getInstance().getSpelling(name.substring(0, 1))));
        }
        cursor.close();
        return list;
    }
}
