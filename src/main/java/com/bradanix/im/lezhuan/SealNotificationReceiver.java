/*
 * Handles notification events from the Rong push client. Arrivals are only logged as JSON. A click
 * on a system notification whose text contains the friend-request phrase opens the new-friends
 * list. Clicks on system notifications are reported as handled, and all other clicks as not
 * handled.
 */
package com.bradanix.im.lezhuan;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bradanix.im.lezhuan.server.utils.json.JsonMananger;
import com.bradanix.im.lezhuan.ui.activity.NewFriendListActivity;

import io.rong.push.PushType;
import io.rong.push.RongPushClient;
import io.rong.push.notification.PushMessageReceiver;
import io.rong.push.notification.PushNotificationMessage;

public class SealNotificationReceiver extends PushMessageReceiver {
    @Override
    public boolean onNotificationMessageArrived(Context context, PushType pushType, PushNotificationMessage pushNotificationMessage) {
        Log.e("DANTA", JsonMananger.beanToJson(pushNotificationMessage));
        return false;
    }

    @Override
    public boolean onNotificationMessageClicked(Context context, PushType pushType, PushNotificationMessage pushNotificationMessage) {
        if (pushNotificationMessage.getConversationType() == RongPushClient.ConversationType.SYSTEM) {
            //判断是SystemMessage -> 跳转批准好友的页面
            if (pushNotificationMessage.getPushContent().contains("加个好友呗")) {
                // The context passed in need not be an Activity, and starting an activity from a
                // non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
                context.startActivity(new Intent(context, NewFriendListActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            return true;
        } else {
            Log.e("DANTA", JsonMananger.beanToJson(pushNotificationMessage));
        }
        return false;
    }
}
