/*
 * Sets a conversation's notification mode and its pinned-to-top flag through the RongIM client;
 * both calls pass a null callback, so neither success nor failure comes back to the caller.
 */
package com.bradanix.im.lezhuan.server.utils;

import android.content.Context;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;

/**
 * 会话的免打扰和置顶
 */
public class OperationRong {

    public static void setConverstionNotif(Context context, Conversation.ConversationType conversationType, String targetId, boolean state) {
        // true selects DO_NOT_DISTURB and false selects NOTIFY.
        RongIM.getInstance().setConversationNotificationStatus(conversationType, targetId,
                state ? Conversation.ConversationNotificationStatus.DO_NOT_DISTURB : Conversation.ConversationNotificationStatus.NOTIFY, null);
    }

    public static void setConversationTop(Context context, Conversation.ConversationType conversationType, String targetId, boolean state) {
        RongIM.getInstance().setConversationToTop(conversationType, targetId, state, null);
    }
}
