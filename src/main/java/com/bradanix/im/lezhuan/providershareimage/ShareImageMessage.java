/*
 * Custom RongCloud message content for an image shared from another app: the source app's name and
 * icon plus the image address. Its MessageTag flags make it stored and counted as unread. The
 * three strings round-trip through UTF-8 JSON with the byte[] constructor and encode. They also
 * round-trip through a Parcel in the order from, icon, imageUri.
 */
package com.bradanix.im.lezhuan.providershareimage;

import android.os.Parcel;
import android.util.Log;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分享图片消息：{from, icon, imageUri}
 */
@MessageTag(value = "LZ:ShareImageMsg", flag = MessageTag.ISCOUNTED | MessageTag.ISPERSISTED)
public class ShareImageMessage extends MessageContent {
    private String from;//来源应用名
    private String icon;//来源应用图标
    private String imageUri;//图片地址

    public ShareImageMessage(byte[] data) {
        try {
            JSONObject jsonObject = new JSONObject(new String(data, "UTF-8"));
            from = jsonObject.optString("from", null);
            icon = jsonObject.optString("icon", null);
            // Any key left out of the JSON gives a null field, not an empty string.
            imageUri = jsonObject.optString("imageUri", null);
        } catch (JSONException | UnsupportedEncodingException e) {
            // A parse failure leaves every field null, and the exception is only logged.
            Log.d("JSONException", e.getMessage());
        }
    }

    public ShareImageMessage(Parcel in) {
        from = ParcelUtils.readFromParcel(in);
        icon = ParcelUtils.readFromParcel(in);
        imageUri = ParcelUtils.readFromParcel(in);
    }

    public String getFrom() {
        return from;
    }

    public String getIcon() {
        return icon;
    }

    public String getImageUri() {
        return imageUri;
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("from", from);
            jsonObject.put("icon", icon);
            // put with a null value removes the key, so an image without imageUri encodes as JSON
            // lacking that key rather than holding null.
            jsonObject.put("imageUri", imageUri);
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
        // This order must match the Parcel constructor's reads exactly, because Parcel values
        // carry no names.
        ParcelUtils.writeToParcel(dest, from);
        ParcelUtils.writeToParcel(dest, icon);
        ParcelUtils.writeToParcel(dest, imageUri);
    }

    public static final Creator<ShareImageMessage> CREATOR = new Creator<ShareImageMessage>() {
        @Override
        public ShareImageMessage createFromParcel(Parcel source) {
            return new ShareImageMessage(source);
        }

        @Override
        public ShareImageMessage[] newArray(int size) {
            return new ShareImageMessage[size];
        }
    };
}
