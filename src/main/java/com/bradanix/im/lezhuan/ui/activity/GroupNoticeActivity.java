/*
 * Lets the user type an announcement and publish it as a plain text message into the conversation
 * named by the "conversationType" and "targetId" extras. The title bar's right text becomes the
 * publish action, empty input is refused with a toast, and the screen closes only after the send
 * succeeds.
 */
package com.bradanix.im.lezhuan.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.server.utils.NToast;

import io.rong.imkit.RongIM;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;

/**
 * 群公告: the master writes an announcement, sent to the group as a text message.
 */
public class GroupNoticeActivity extends BaseActivity implements View.OnClickListener {

    private EditText et_group_notice;
    private Conversation.ConversationType mConversationType;
    private String mTargetId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_notice);
        setTitle("群公告");

        // The caller passes the type as its int value.
        int type = getIntent().getIntExtra("conversationType", 0);
        // Scans every enum value for the matching int; with no match mConversationType stays null.
        for (Conversation.ConversationType item : Conversation.ConversationType.values()) {
            if (item.getValue() == type) {
                mConversationType = item;
            }
        }
        mTargetId = getIntent().getStringExtra("targetId");

        et_group_notice = (EditText) findViewById(R.id.et_group_notice);
        getHeadRightButton().setVisibility(View.GONE);
        mHeadRightText.setVisibility(View.VISIBLE);
        mHeadRightText.setText("发布");
        mHeadRightText.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Trimming makes input of only spaces count as empty.
        String notice = et_group_notice.getText().toString().trim();
        if (TextUtils.isEmpty(notice)) {
            NToast.shortToast(mContext, "公告内容不能为空");
            return;
        }
        Message message = Message.obtain(mTargetId, mConversationType, TextMessage.obtain(notice));
        // The two nulls are the push content and the push data.
        RongIM.getInstance().sendMessage(message, null, null, new IRongCallback.ISendMessageCallback() {
            @Override
            public void onAttached(Message message) {

            }

            @Override
            public void onSuccess(Message message) {
                NToast.shortToast(mContext, "公告发布成功");
                finish();
            }

            @Override
            public void onError(Message message, RongIMClient.ErrorCode errorCode) {
                // On failure the screen stays open with the text intact, so the user can publish
                // again.
                NToast.shortToast(mContext, errorCode.getMessage());
            }
        });
    }
}
