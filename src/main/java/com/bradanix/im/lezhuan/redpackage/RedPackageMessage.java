/*
 * Custom RongCloud message content for a red packet, stored and counted, whose payload is a flat
 * JSON object of string values. It keeps the parallel arrays KEYS and values instead of one field
 * per property. The decode, encode and Parcel paths all loop over KEYS in the same order, so a
 * key's position fixes its slot everywhere.
 */
package com.bradanix.im.lezhuan.redpackage;

import android.os.Parcel;
import android.util.Log;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 红包消息：发红包页面生成的平铺 JSON
 */
@MessageTag(value = "LZ:RedPackageFaMsg", flag = MessageTag.ISCOUNTED | MessageTag.ISPERSISTED)
public class RedPackageMessage extends MessageContent {
    /**
     * Fourteen keys, and index i of values belongs to KEYS[i], e.g. toUid is index 10. Adding a
     * key changes the Parcel layout, which both Parcel paths pick up through their loops over
     * KEYS.
     */
    private static final String[] KEYS = {"money", "message", "redPackageId", "count", "toId", "fromId", "fromName",
            "fromHead", "type", "toType", "toUid", "toName", "toHead", "resMsg"};

    // 与 KEYS 一一对应
    private String[] values = new String[KEYS.length];

    public RedPackageMessage(byte[] data) {
        try {
            JSONObject jsonObject = new JSONObject(new String(data, "UTF-8"));
            for (int i = 0; i < KEYS.length; i++) {
                // has guards the read so a missing key stays null, and a non-string value such as
                // a number comes back in its string form.
                if (jsonObject.has(KEYS[i])) {
                    values[i] = jsonObject.optString(KEYS[i]);
                }
            }
        } catch (JSONException | UnsupportedEncodingException e) {
            Log.d("JSONException", e.getMessage());
        }
    }

    public RedPackageMessage(Parcel in) {
        for (int i = 0; i < KEYS.length; i++) {
            // Reads exactly KEYS.length entries, matching writeToParcel, which writes one entry
            // per slot in the same order.
            values[i] = ParcelUtils.readFromParcel(in);
        }
    }

    /**
     * Linear search over the fourteen keys, and a name not in KEYS returns null. Keys without a
     * getter here, such as count and type, still travel through encode and the Parcel.
     */
    private String get(String key) {
        for (int i = 0; i < KEYS.length; i++) {
            if (KEYS[i].equals(key)) {
                return values[i];
            }
        }
        return null;
    }

    public String getMoney() {
        return get("money");
    }

    public String getMessage() {
        return get("message");
    }

    public String getRedPackageId() {
        return get("redPackageId");
    }

    public String getFromName() {
        return get("fromName");
    }

    public String getFromHead() {
        return get("fromHead");
    }

    public String getToUid() {
        return get("toUid");
    }

    public String getToName() {
        return get("toName");
    }

    public String getToHead() {
        return get("toHead");
    }

    public String getResMsg() {
        return get("resMsg");
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObject = new JSONObject();
        try {
            for (int i = 0; i < KEYS.length; i++) {
                jsonObject.put(KEYS[i], values[i]);
            }
            return jsonObject.toString().getBytes("UTF-8");
        } catch (JSONException | UnsupportedEncodingException e) {
            Log.e("JSONException", e.getMessage());
            return null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        for (String value : values) {
            ParcelUtils.writeToParcel(dest, value);
        }
    }

    public static final Creator<RedPackageMessage> CREATOR = new Creator<RedPackageMessage>() {
        @Override
        public RedPackageMessage createFromParcel(Parcel source) {
            return new RedPackageMessage(source);
        }

        @Override
        public RedPackageMessage[] newArray(int size) {
            return new RedPackageMessage[size];
        }
    };
}
