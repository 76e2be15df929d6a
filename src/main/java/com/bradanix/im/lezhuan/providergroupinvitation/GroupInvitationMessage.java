/*
 * Custom RongCloud message content announcing that fromName invited names, both plain strings.
 * Unlike GroupAuditMessage, its MessageTag only persists it and does not count it as unread. UTF-8
 * JSON carries it on the wire through the byte[] constructor and encode. The Parcel constructor
 * and writeToParcel carry it between processes and must keep the same field order.
 */
package com.bradanix.im.lezhuan.providergroupinvitation;

import android.os.Parcel;
import android.util.Log;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 入群通知消息：{fromName, names}，fromName 邀请了 names
 */
@MessageTag(value = "LZ:GroupInvitationMsg", flag = MessageTag.ISPERSISTED)
public class GroupInvitationMessage extends MessageContent {
    private String fromName;
    private String names;

    public GroupInvitationMessage(byte[] data) {
        try {
            JSONObject jsonObject = new JSONObject(new String(data, "UTF-8"));
            // The explicit null fallback makes a missing key give null rather than an empty
            // string.
            fromName = jsonObject.optString("fromName", null);
            names = jsonObject.optString("names", null);
        } catch (JSONException | UnsupportedEncodingException e) {
            Log.d("JSONException", e.getMessage());
        }
    }

    public GroupInvitationMessage(Parcel in) {
        fromName = ParcelUtils.readFromParcel(in);
        names = ParcelUtils.readFromParcel(in);
    }

    public String getFromName() {
        return fromName;
    }

    public String getNames() {
        return names;
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("fromName", fromName);
            // Android's JSONObject.put drops a key whose value is null, so a null field is left
            // out of the bytes and decodes back to null.
            jsonObject.put("names", names);
            return jsonObject.toString().getBytes("UTF-8");
        } catch (JSONException | UnsupportedEncodingException e) {
            Log.e("JSONException", e.getMessage());
            // Callers receive null instead of bytes when encoding fails, so they must check before
            // sending.
            return null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, fromName);
        ParcelUtils.writeToParcel(dest, names);
    }

    public static final Creator<GroupInvitationMessage> CREATOR = new Creator<GroupInvitationMessage>() {
        @Override
        public GroupInvitationMessage createFromParcel(Parcel source) {
            return new GroupInvitationMessage(source);
        }

        @Override
        public GroupInvitationMessage[] newArray(int size) {
            return new GroupInvitationMessage[size];
        }
    };
}
