/*
 * Custom RongCloud message content for a join request, carrying a content string and an int
 * request id; its MessageTag registers it as a counted, persisted message. It crosses the wire as
 * UTF-8 JSON through the byte[] constructor and encode. It crosses Android process boundaries
 * through the Parcel constructor, writeToParcel and CREATOR, where the fields must be read in the
 * same order they are written.
 */
package com.bradanix.im.lezhuan.providergroupaudit;

import android.os.Parcel;
import android.util.Log;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 进群申请消息：{content, id}，id 是申请的编号
 */
@MessageTag(value = "LZ:GroupAuditMsg", flag = MessageTag.ISCOUNTED | MessageTag.ISPERSISTED)
public class GroupAuditMessage extends MessageContent {
    private String content;
    private int id;

    public GroupAuditMessage(byte[] data) {
        try {
            JSONObject jsonObject = new JSONObject(new String(data, "UTF-8"));
            content = jsonObject.optString("content", null);
            // optInt yields 0 when id is missing or not numeric, so a real id of 0 cannot be told
            // apart from an absent one.
            id = jsonObject.optInt("id");
        } catch (JSONException | UnsupportedEncodingException e) {
            Log.d("JSONException", e.getMessage());
        }
    }

    public GroupAuditMessage(Parcel in) {
        content = ParcelUtils.readFromParcel(in);
        id = ParcelUtils.readIntFromParcel(in);
    }

    public String getContent() {
        return content;
    }

    public int getId() {
        return id;
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("content", content);
            jsonObject.put("id", id);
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
        ParcelUtils.writeToParcel(dest, content);
        ParcelUtils.writeToParcel(dest, id);
    }

    public static final Creator<GroupAuditMessage> CREATOR = new Creator<GroupAuditMessage>() {
        @Override
        public GroupAuditMessage createFromParcel(Parcel source) {
            return new GroupAuditMessage(source);
        }

        @Override
        public GroupAuditMessage[] newArray(int size) {
            return new GroupAuditMessage[size];
        }
    };
}
