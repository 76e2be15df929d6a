// Stand-in for the IM SDK's push client, as far as the app uses it: the conversation types of a push.
package io.rong.push;

public class RongPushClient {

    public enum ConversationType { PRIVATE, DISCUSSION, GROUP, CHATROOM, CUSTOMER_SERVICE, SYSTEM }
}
