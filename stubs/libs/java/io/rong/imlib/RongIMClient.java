// Stand-in for the IM SDK's client. There is no IM server here: the client keeps everything in memory
// on this device (messages per conversation, conversations with their top flag, notification status,
// blacklist) and answers every call from that store, calling back on the main thread.
// The IM server's two jobs that reach the device are two entry points: registerToken (the app server
// registers the token it hands a user, so connect can tell the user id) and receiveMessage (a message
// from another user arrives).
package io.rong.imlib;

import android.os.Handler;
import android.os.Looper;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class RongIMClient {

    public enum ErrorCode {
        NOT_CONNECTED("not connected to the IM server"),
        UNKNOWN_MESSAGE_TYPE("message type is not registered");

        private String msg;

        ErrorCode(String msg) {
            this.msg = msg;
        }

        public String getMessage() {
            return msg;
        }
    }

    public enum BlacklistStatus { IN_BLACK_LIST, NOT_IN_BLACK_LIST }

    public abstract static class ResultCallback<T> {
        public abstract void onSuccess(T t);

        public abstract void onError(ErrorCode errorCode);
    }

    public abstract static class OperationCallback {
        public abstract void onSuccess();

        public abstract void onError(ErrorCode errorCode);
    }

    public abstract static class ConnectCallback extends ResultCallback<String> {
        public abstract void onTokenIncorrect();
    }

    public abstract static class SendImageMessageCallback {
        public abstract void onAttached(Message message);

        public abstract void onError(Message message, ErrorCode errorCode);

        public abstract void onSuccess(Message message);

        public abstract void onProgress(Message message, int progress);
    }

    private static final RongIMClient instance = new RongIMClient();
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();
    private static final Map<String, Class<? extends MessageContent>> messageTypes = new ConcurrentHashMap<>();
    /** Set by a test's own call: the IM server can't be reached, so connect fails. */
    public static volatile boolean unreachable;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, List<Message>> messages = new HashMap<>();
    private final Map<String, Conversation> conversations = new HashMap<>();
    private final Map<String, Conversation.ConversationNotificationStatus> notificationStatus = new HashMap<>();
    private final Set<String> blacklist = new HashSet<>();
    private String currentUserId;
    private int lastMessageId;

    public static RongIMClient getInstance() {
        return instance;
    }

    /** What the IM server knows: the token it issued for a user. */
    public static void registerToken(String token, String userId) {
        tokens.put(token, userId);
    }

    /** Content classes by object name, so that a received message can be decoded. */
    public static void registerMessageType(Class<? extends MessageContent> type) {
        MessageTag tag = type.getAnnotation(MessageTag.class);
        if (tag == null) {
            throw new IllegalArgumentException(type.getName() + " has no @MessageTag");
        }
        messageTypes.put(tag.value(), type);
    }

    public static void connect(final String token, final ConnectCallback callback) {
        final String userId = token == null ? null : tokens.get(token);
        instance.currentUserId = userId;
        instance.main.post(new Runnable() {
            @Override
            public void run() {
                if (unreachable) {
                    callback.onError(ErrorCode.NOT_CONNECTED);
                } else if (userId == null) {
                    callback.onTokenIncorrect();
                } else {
                    callback.onSuccess(userId);
                }
            }
        });
    }

    public String getCurrentUserId() {
        return currentUserId;
    }

    /** A message from another user arrives; null when the sender is blacklisted. */
    public synchronized Message receiveMessage(String senderUserId, Conversation.ConversationType type, String targetId, MessageContent content) {
        if (blacklist.contains(senderUserId)) {
            return null;
        }
        return store(Message.obtain(targetId, type, content), senderUserId, Message.MessageDirection.RECEIVE, Message.SentStatus.RECEIVED);
    }

    /** The same, for a content as it travels: its object name and encoded bytes, decoded by the registered type. */
    public Message receiveMessage(String senderUserId, Conversation.ConversationType type, String targetId, String objectName, byte[] data) {
        Class<? extends MessageContent> contentType = messageTypes.get(objectName);
        if (contentType == null) {
            throw new IllegalArgumentException(ErrorCode.UNKNOWN_MESSAGE_TYPE.getMessage() + ": " + objectName);
        }
        try {
            return receiveMessage(senderUserId, type, targetId, contentType.getConstructor(byte[].class).newInstance((Object) data));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public void sendMessage(Message message, String pushContent, String pushData, final IRongCallback.ISendMessageCallback callback) {
        final Message sent = message;
        final boolean connected = currentUserId != null;
        if (connected) {
            store(message, currentUserId, Message.MessageDirection.SEND, Message.SentStatus.SENT);
        }
        if (callback == null) {
            return;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    // The real client calls onAttached once the message is saved on the device,
                    // before it goes out, and calls onSuccess only after the server takes it. This
                    // stub has no network, so both calls run back to back in one posted task.
                    callback.onAttached(sent);
                    callback.onSuccess(sent);
                } else {
                    callback.onError(sent, ErrorCode.NOT_CONNECTED);
                }
            }
        });
    }

    public void sendImageMessage(Conversation.ConversationType type, String targetId, MessageContent content, String pushContent, String pushData, final SendImageMessageCallback callback) {
        final Message message = Message.obtain(targetId, type, content);
        final boolean connected = currentUserId != null;
        if (connected) {
            store(message, currentUserId, Message.MessageDirection.SEND, Message.SentStatus.SENT);
        }
        if (callback == null) {
            return;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    callback.onAttached(message);
                    // The real client reports progress step by step while it uploads the image.
                    // This stub uploads nothing, so it reports 100 once, straight after
                    // onAttached.
                    callback.onProgress(message, 100);
                    callback.onSuccess(message);
                } else {
                    callback.onError(message, ErrorCode.NOT_CONNECTED);
                }
            }
        });
    }

    public void insertOutgoingMessage(Conversation.ConversationType type, String targetId, Message.SentStatus sentStatus, MessageContent content, ResultCallback<Message> callback) {
        Message message = store(Message.obtain(targetId, type, content), currentUserId, Message.MessageDirection.SEND, sentStatus);
        success(callback, message);
    }

    public synchronized void getConversationList(ResultCallback<List<Conversation>> callback) {
        List<Conversation> list = new ArrayList<>(conversations.values());
        // pinned first, then the latest first
        Collections.sort(list, new Comparator<Conversation>() {
            @Override
            public int compare(Conversation a, Conversation b) {
                if (a.isTop() != b.isTop()) {
                    return a.isTop() ? -1 : 1;
                }
                return Long.compare(b.getSentTime(), a.getSentTime());
            }
        });
        success(callback, list);
    }

    public synchronized void getConversation(Conversation.ConversationType type, String targetId, ResultCallback<Conversation> callback) {
        success(callback, conversations.get(key(type, targetId)));
    }

    public synchronized void setConversationToTop(Conversation.ConversationType type, String targetId, boolean isTop, ResultCallback<Boolean> callback) {
        conversation(type, targetId).setTop(isTop);
        success(callback, true);
    }

    public synchronized void getConversationNotificationStatus(Conversation.ConversationType type, String targetId, ResultCallback<Conversation.ConversationNotificationStatus> callback) {
        Conversation.ConversationNotificationStatus status = notificationStatus.get(key(type, targetId));
        success(callback, status == null ? Conversation.ConversationNotificationStatus.NOTIFY : status);
    }

    public synchronized void setConversationNotificationStatus(Conversation.ConversationType type, String targetId, Conversation.ConversationNotificationStatus status, ResultCallback<Conversation.ConversationNotificationStatus> callback) {
        notificationStatus.put(key(type, targetId), status);
        success(callback, status);
    }

    /** Messages of one object name, newest first, older than oldestMessageId (0 or less: from the newest), at most count. */
    public synchronized void getHistoryMessages(Conversation.ConversationType type, String targetId, String objectName, int oldestMessageId, int count, ResultCallback<List<Message>> callback) {
        List<Message> list = messages.get(key(type, targetId));
        List<Message> found = new ArrayList<>();
        for (int i = list == null ? -1 : list.size() - 1; i >= 0 && found.size() < count; i--) {
            Message message = list.get(i);
            if ((oldestMessageId <= 0 || message.getMessageId() < oldestMessageId) && objectName.equals(message.getObjectName())) {
                found.add(message);
            }
        }
        success(callback, found);
    }

    public synchronized void clearMessages(Conversation.ConversationType type, String targetId, ResultCallback<Boolean> callback) {
        messages.remove(key(type, targetId));
        success(callback, true);
    }

    /** The history here is this store: its messages sent up to recordTime go. */
    public synchronized void cleanRemoteHistoryMessages(Conversation.ConversationType type, String targetId, long recordTime, final OperationCallback callback) {
        List<Message> list = messages.get(key(type, targetId));
        if (list != null) {
            for (Iterator<Message> it = list.iterator(); it.hasNext(); ) {
                if (it.next().getSentTime() <= recordTime) {
                    it.remove();
                }
            }
        }
        if (callback != null) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess();
                }
            });
        }
    }

    /** The conversation leaves the list; its messages stay. */
    public synchronized void removeConversation(Conversation.ConversationType type, String targetId, ResultCallback<Boolean> callback) {
        success(callback, conversations.remove(key(type, targetId)) != null);
    }

    public synchronized void getBlacklistStatus(String userId, ResultCallback<BlacklistStatus> callback) {
        success(callback, blacklist.contains(userId) ? BlacklistStatus.IN_BLACK_LIST : BlacklistStatus.NOT_IN_BLACK_LIST);
    }

    public synchronized void addToBlacklist(String userId, OperationCallback callback) {
        blacklist.add(userId);
        done(callback);
    }

    public synchronized void removeFromBlacklist(String userId, OperationCallback callback) {
        blacklist.remove(userId);
        done(callback);
    }

    private synchronized Message store(Message message, String senderUserId, Message.MessageDirection direction, Message.SentStatus status) {
        long now = System.currentTimeMillis();
        message.setMessageId(++lastMessageId);
        message.setSenderUserId(senderUserId);
        message.setMessageDirection(direction);
        message.setSentStatus(status);
        message.setSentTime(now);
        message.setReceivedTime(now);
        String key = key(message.getConversationType(), message.getTargetId());
        List<Message> list = messages.get(key);
        if (list == null) {
            list = new ArrayList<>();
            messages.put(key, list);
        }
        list.add(message);
        conversation(message.getConversationType(), message.getTargetId()).setSentTime(now);
        return message;
    }

    private Conversation conversation(Conversation.ConversationType type, String targetId) {
        Conversation conversation = conversations.get(key(type, targetId));
        if (conversation == null) {
            conversation = new Conversation();
            conversation.setConversationType(type);
            conversation.setTargetId(targetId);
            conversations.put(key(type, targetId), conversation);
        }
        return conversation;
    }

    private static String key(Conversation.ConversationType type, String targetId) {
        return type + ":" + targetId;
    }

    private <T> void success(final ResultCallback<T> callback, final T result) {
        if (callback == null) {
            return;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(result);
            }
        });
    }

    private void done(final OperationCallback callback) {
        if (callback == null) {
            return;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess();
            }
        });
    }
}
