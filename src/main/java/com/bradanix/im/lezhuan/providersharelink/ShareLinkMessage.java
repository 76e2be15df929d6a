/*
 * Custom RongCloud message content for a link shared from another app: title, description, link, a
 * logo as text, and the source app's from and icon. Its flags make it counted and persisted. All
 * six strings round-trip through UTF-8 JSON, using the byte[] constructor and encode. They also
 * round-trip through a Parcel, using the Parcel constructor and writeToParcel, in the fixed order
 * title, description, link, logo, from, icon.
 */
package com.bradanix.im.lezhuan.providersharelink;

import android.os.Parcel;
import android.util.Log;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分享链接消息：{title, description, link, logo(Base64 图片), from, icon}
 */
@MessageTag(value = "LZ:ShareLinkMsg", flag = MessageTag.ISCOUNTED | MessageTag.ISPERSISTED)
public class ShareLinkMessage extends MessageContent {
    private String title;
    private String description;
    private String link;
    /**
     * Whatever text logo holds is copied verbatim into the JSON payload, so a large inline image
     * makes the whole message that large.
     */
    private String logo;
    private String from;
    private String icon;

    public ShareLinkMessage(byte[] data) {
        try {
            JSONObject jsonObject = new JSONObject(new String(data, "UTF-8"));
            title = jsonObject.optString("title", null);
            description = jsonObject.optString("description", null);
            link = jsonObject.optString("link", null);
            // Each missing key falls back to null, and present values are copied as text with no
            // format or length check.
            logo = jsonObject.optString("logo", null);
            from = jsonObject.optString("from", null);
            icon = jsonObject.optString("icon", null);
        } catch (JSONException | UnsupportedEncodingException e) {
            // Only the JSONObject constructor can fail here, and it fails before any field is
            // read, so on failure all six fields stay null.
            Log.d("JSONException", e.getMessage());
        }
    }

    public ShareLinkMessage(Parcel in) {
        title = ParcelUtils.readFromParcel(in);
        description = ParcelUtils.readFromParcel(in);
        link = ParcelUtils.readFromParcel(in);
        logo = ParcelUtils.readFromParcel(in);
        from = ParcelUtils.readFromParcel(in);
        // Reads must follow writeToParcel's order; swapping two lines would silently swap field
        // values instead of failing.
        icon = ParcelUtils.readFromParcel(in);
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getLink() {
        return link;
    }

    public String getLogo() {
        return logo;
    }

    public String getFrom() {
        return from;
    }

    public String getIcon() {
        return icon;
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("title", title);
            jsonObject.put("description", description);
            jsonObject.put("link", link);
            // A null field's key is dropped by put, so receivers must treat an absent key and a
            // null value alike.
            jsonObject.put("logo", logo);
            jsonObject.put("from", from);
            jsonObject.put("icon", icon);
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
        ParcelUtils.writeToParcel(dest, title);
        ParcelUtils.writeToParcel(dest, description);
        ParcelUtils.writeToParcel(dest, link);
        ParcelUtils.writeToParcel(dest, logo);
        ParcelUtils.writeToParcel(dest, from);
        ParcelUtils.writeToParcel(dest, icon);
    }

    public static final Creator<ShareLinkMessage> CREATOR = new Creator<ShareLinkMessage>() {
        @Override
        public ShareLinkMessage createFromParcel(Parcel source) {
            return new ShareLinkMessage(source);
        }

        @Override
        public ShareLinkMessage[] newArray(int size) {
            return new ShareLinkMessage[size];
        }
    };
}
