/*
 * Adds a red-package entry to the chat extension panel and sends the package the user sets up.
 * onClick stores the context, conversation type and target id, then opens the single-chat or group
 * setup screen for a result. onActivityResult later reads a RedPackageMessage from the "data"
 * extra and sends it into that stored conversation. onClick must therefore run before a result
 * arrives, or the fields it sets are still empty.
 */
package com.bradanix.im.lezhuan.redpackage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import com.jrmf360.rylib.common.util.ToastUtil;
import com.bradanix.im.lezhuan.R;

import io.rong.imkit.RongExtension;
import io.rong.imkit.RongIM;
import io.rong.imkit.plugin.IPluginModule;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

/**
 * Description:红包插件
 */
public class RedPackagePlugin implements IPluginModule {

    /**
     * Request codes passed to startActivityForPluginResult and matched in onActivityResult to tell
     * which setup screen answered.
     */
    public static final int REDPACKAGE_SETTING_SINGLE = 100;//单聊获取红包
    public static final int REDPACKAGE_SETTING_GROUP = 200;//群聊获取红包

    /**
     * Set in onClick and reused in onActivityResult for toasts and for addressing the outgoing
     * message.
     */
    private Context mContext;
    private Conversation.ConversationType conversationType;
    /**
     * 单聊时为:targetUserId 聊天对象ID
     * 群聊时为:targetGroupId 群ID
     */
    private String targetId;

    @Override
    public Drawable obtainDrawable(Context context) {
        return context.getResources().getDrawable(R.drawable.rc_red_package_selector);
    }

    @Override
    public String obtainTitle(Context context) {
        return "红包";
    }

    @Override
    public void onClick(Fragment currentFragment, RongExtension extension) {
        mContext = currentFragment.getActivity();
        conversationType = extension.getConversationType();
        targetId = extension.getTargetId();
        Log.e("caget", "conversationType = " + conversationType + "   targetId = " + targetId);
        // Only private and group conversations get a setup screen, and both pass the target id as
        // "TO_ID"; any other type only shows a toast.
        if (conversationType == Conversation.ConversationType.PRIVATE) {//单聊
            Intent intent = new Intent(mContext, RedPackageSettingSingleActivity.class);
            intent.putExtra("TO_ID", targetId);
            extension.startActivityForPluginResult(intent, REDPACKAGE_SETTING_SINGLE, this);
        } else if (conversationType == Conversation.ConversationType.GROUP) {
            Intent intent = new Intent(mContext, RedPackageSettingGroupActivity.class);
            intent.putExtra("TO_ID", targetId);
            extension.startActivityForPluginResult(intent, REDPACKAGE_SETTING_GROUP, this);
        } else {
            Toast.makeText(currentFragment.getActivity(), "不支持该红包功能", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled setups are dropped silently; only RESULT_OK with a known request code sends
        // anything.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REDPACKAGE_SETTING_SINGLE) {
                RedPackageMessage packageMsg = null;
                if (data != null) {
                    packageMsg = data.getParcelableExtra("data");
                }
                // A missing intent or missing extra stops here with a retry toast, so no empty
                // message is sent.
                if (packageMsg == null) {
                    ToastUtil.showToast(mContext, "发红包异常，请重试");
                    return;
                }

                // The message goes to the conversation stored by the last onClick, not to one
                // taken from the result intent.
                Message message = Message.obtain(targetId, conversationType, packageMsg);
                RongIM.getInstance().sendMessage(message, null, null, new IRongCallback.ISendMessageCallback() {
                    @Override
                    public void onAttached(Message message) {

                    }

                    @Override
                    public void onSuccess(Message message) {

                    }

                    @Override
                    public void onError(Message message, RongIMClient.ErrorCode errorCode) {
                        // On send failure the content is inserted locally as an outgoing message
                        // with status FAILED, so the package still shows in the conversation.
                        RongIM.getInstance().insertOutgoingMessage(conversationType, targetId, Message.SentStatus.FAILED, message.getContent(), null);
                    }
                });
            }
            // Same flow as the single-chat branch, including the local failed-message fallback,
            // but matched on the group request code.
            if (requestCode == REDPACKAGE_SETTING_GROUP) {
                RedPackageMessage packageMsg = null;
                if (data != null) {
                    packageMsg = data.getParcelableExtra("data");
                }
                if (packageMsg == null) {
                    ToastUtil.showToast(mContext, "发红包异常，请重试");
                    return;
                }

                Message message = Message.obtain(targetId, conversationType, packageMsg);
                RongIM.getInstance().sendMessage(message, null, null, new IRongCallback.ISendMessageCallback() {
                    @Override
                    public void onAttached(Message message) {

                    }

                    @Override
                    public void onSuccess(Message message) {

                    }

                    @Override
                    public void onError(Message message, RongIMClient.ErrorCode errorCode) {
                        RongIM.getInstance().insertOutgoingMessage(conversationType, targetId, Message.SentStatus.FAILED, message.getContent(), null);
                    }
                });
            }
        }
    }
}
