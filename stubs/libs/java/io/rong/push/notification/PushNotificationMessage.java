// Stand-in for the IM SDK's push notification: the conversation it belongs to and its text.
package io.rong.push.notification;

import io.rong.push.RongPushClient;

public class PushNotificationMessage {

    private RongPushClient.ConversationType conversationType;
    private String targetId;
    private String pushContent;

    public PushNotificationMessage(RongPushClient.ConversationType conversationType, String targetId, String pushContent) {
        this.conversationType = conversationType;
        this.targetId = targetId;
        this.pushContent = pushContent;
    }

    public RongPushClient.ConversationType getConversationType() {
        return conversationType;
    }

    public String getPushContent() {
        return pushContent;
    }
}
