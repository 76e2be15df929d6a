/*
 * Carries one conversation search hit as a Parcelable. Of the conversation, only its type and
 * target id survive parceling. writeToParcel writes them as strings, and the Parcel constructor
 * rebuilds a bare Conversation from them, or leaves it null when null was written. The id,
 * portrait and title follow in the same order on both sides.
 */
package com.bradanix.im.lezhuan.model;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.imlib.model.Conversation;

/**
 * 搜索的会话：会话、id、头像和标题
 */
public class SealSearchConversationResult implements Parcelable {
    private Conversation mConversation;
    private String mId;
    private String mPortraitUri;
    private String mTitle;

    public SealSearchConversationResult() {
    }

    protected SealSearchConversationResult(Parcel in) {
        String type = in.readString();
        String targetId = in.readString();
        // A null type marks an absent conversation. For example, a result with no conversation
        // writes null, null, and reading it back leaves mConversation null.
        if (type != null) {
            mConversation = new Conversation();
            // valueOf needs the enum name exactly as name() wrote it.
            mConversation.setConversationType(Conversation.ConversationType.valueOf(type));
            mConversation.setTargetId(targetId);
        }
        mId = in.readString();
        mPortraitUri = in.readString();
        mTitle = in.readString();
    }

    public Conversation getConversation() {
        return mConversation;
    }

    public void setConversation(Conversation conversation) {
        mConversation = conversation;
    }

    public void setId(String id) {
        mId = id;
    }

    public void setPortraitUri(String portraitUri) {
        mPortraitUri = portraitUri;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The enum name is written rather than its ordinal, so the reader matches the type by
        // name.
        dest.writeString(mConversation == null ? null : mConversation.getConversationType().name());
        dest.writeString(mConversation == null ? null : mConversation.getTargetId());
        dest.writeString(mId);
        dest.writeString(mPortraitUri);
        dest.writeString(mTitle);
    }

    public static final Creator<SealSearchConversationResult> CREATOR = new Creator<SealSearchConversationResult>() {
        @Override
        public SealSearchConversationResult createFromParcel(Parcel in) {
            return new SealSearchConversationResult(in);
        }

        @Override
        public SealSearchConversationResult[] newArray(int size) {
            return new SealSearchConversationResult[size];
        }
    };
}
