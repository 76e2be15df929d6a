/*
 * Shows another user's profile and lets the signed-in user start a chat, add or delete the friend,
 * or move them on or off the blacklist. onCreate builds the views and then, only when the network
 * is up, runs initData and getData. initData reads the "userId" extra, picks the visible controls
 * by whether the local friend store knows that id, and asks the IM SDK for the blacklist status.
 * getData posts a "user_query_by_id" request and fills the labels from the reply. Every server
 * call here sends msg_type, the saved login token and the target id to Api.BASE_URI through
 * RequestManager, and an expired token leads to LoginActivity.
 */
package com.bradanix.im.lezhuan.ui.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bradanix.im.lezhuan.App;
import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.SealUserInfoManager;
import com.bradanix.im.lezhuan.db.Friend;
import com.bradanix.im.lezhuan.network.Api;
import com.bradanix.im.lezhuan.network.RequestManager;
import com.bradanix.im.lezhuan.network.TokenListener;
import com.bradanix.im.lezhuan.network.request.JsonRequest;
import com.bradanix.im.lezhuan.network.to.BaseTO;
import com.bradanix.im.lezhuan.network.to.FriendDataTO;
import com.bradanix.im.lezhuan.network.to.FriendResultTO;
import com.bradanix.im.lezhuan.server.broadcast.BroadcastManager;
import com.bradanix.im.lezhuan.server.pinyin.CharacterParser;
import com.bradanix.im.lezhuan.server.utils.CommonUtils;
import com.bradanix.im.lezhuan.server.utils.NToast;
import com.bradanix.im.lezhuan.server.widget.DialogWithYesOrNoUtils;
import com.bradanix.im.lezhuan.server.widget.LoadDialog;
import com.bradanix.im.lezhuan.ui.widget.PopHeadWindow;
import com.bradanix.im.lezhuan.ui.widget.switchbutton.SwitchButton;
import com.bradanix.im.lezhuan.utils.MyToastUtil;

import io.rong.imageloader.core.ImageLoader;
import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetTextI18n")
public class UserDetailActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * ll_back (the blacklist switch row) and ll_delete are made visible only when the id belongs
     * to a known friend; ll_note_name is hidden for strangers.
     */
    private LinearLayout ll_note_name, ll_back, ll_delete;
    private SwitchButton sw_back;

    private ImageView img_user_head;
    private TextView tv_user_display_name, tv_user_nick_name, tv_user_phone;
    private Button btn_add_friend, btn_send_chat, btn_send_code;
    private Button btn_delete;
    /**
     * userId is the target of every request here; userHead is filled only by getData's reply, so
     * the head popup shows whatever was loaded by then.
     */
    private String userId, userHead;
    /**
     * Null when the local friend store has no record for userId; startChat and the note screen use
     * it, and their controls are meant for friends only.
     */
    private Friend mFriend;
    /**
     * Shared by the popup code so the dim set on opening can be undone in its dismiss listener.
     */
    private WindowManager.LayoutParams params;
    /**
     * Mirrors the IM blacklist state; it changes only from the status query or a successful SDK
     * add/remove, and onCheckedChanged compares the switch against it to decide whether to send a
     * request.
     */
    private boolean isBack;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_detail);
        setTitle("详细资料");

        initView();
        // When offline the method returns early, so userId stays null, no data is loaded and the
        // controls keep their layout visibility.
        if (!CommonUtils.isNetworkConnected(mContext)) {
            NToast.shortToast(mContext, R.string.check_network);
            return;
        }
        initData();
        getData();
    }

    private void initView() {

        ll_note_name = findViewById(R.id.ll_note_name);
        ll_back = findViewById(R.id.ll_back);
        ll_delete = findViewById(R.id.ll_delete);
        sw_back = findViewById(R.id.sw_back);

        tv_user_nick_name = findViewById(R.id.tv_user_nick_name);
        tv_user_display_name = findViewById(R.id.tv_user_display_name);
        tv_user_phone = findViewById(R.id.tv_user_phone);
        img_user_head = findViewById(R.id.img_user_head);

        btn_add_friend = findViewById(R.id.btn_add_friend);
        btn_send_chat = findViewById(R.id.btn_send_chat);
        btn_send_code = findViewById(R.id.btn_send_code);

        btn_delete = findViewById(R.id.btn_delete);


        img_user_head.setOnClickListener(this);
        ll_note_name.setOnClickListener(this);
        btn_add_friend.setOnClickListener(this);
        btn_delete.setOnClickListener(this);
        btn_send_chat.setOnClickListener(this);
        btn_send_code.setOnClickListener(this);
        sw_back.setOnCheckedChangeListener(this);
    }


    private void initData() {
        userId = getIntent().getStringExtra("userId");
        // Visibility changes run only for a non-empty id; a friend record selects the friend
        // controls, otherwise the add button.
        if (userId != null && userId.length() > 0) {
            mFriend = SealUserInfoManager.getInstance().getFriendByID(userId);
            if (mFriend == null) {

                ll_note_name.setVisibility(View.GONE);
                btn_add_friend.setVisibility(View.VISIBLE);

            } else {
                ll_back.setVisibility(View.VISIBLE);
                ll_delete.setVisibility(View.VISIBLE);
                btn_send_chat.setVisibility(View.VISIBLE);
            }
            // With the default empty "loginid" the comparison fails for any non-empty userId, so
            // the add button hides only when the stored id matches the profile being viewed.
            String uid = sp.getString("loginid","");
            if(uid.equals(userId)){
                btn_add_friend.setVisibility(View.INVISIBLE);
            }
        }

        // The status query is made outside the id check, so it runs for whatever userId holds.
        RongIM.getInstance().getBlacklistStatus(userId, new RongIMClient.ResultCallback<RongIMClient.BlacklistStatus>() {
            @Override
            public void onSuccess(RongIMClient.BlacklistStatus blacklistStatus) {
                if (blacklistStatus == RongIMClient.BlacklistStatus.IN_BLACK_LIST) {
                    // isBack is set before the switch, so onCheckedChanged sees the switch already
                    // matching isBack and sends no blacklist request.
                    isBack = true;
                    sw_back.setChecked(true);
                } else {
                    isBack = false;
                    sw_back.setChecked(false);
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {

            }
        });
    }



    /**
     * 启动会话
     */
    public void startChat() {
        // The remark-style display name wins as the chat title; the plain name is used only when
        // it is empty. Needs mFriend non-null, which holds when the chat button was made visible
        // by initData.
        String displayName = mFriend.getDisplayName();
        if (!TextUtils.isEmpty(displayName)) {
            RongIM.getInstance().startPrivateChat(mContext, mFriend.getUserId(), displayName);
        } else {
            RongIM.getInstance().startPrivateChat(mContext, mFriend.getUserId(), mFriend.getName());
        }

        // Closes this screen once the chat screen is started.
        finish();
    }

    private void showPopFormBottom() {
        PopHeadWindow popWin = new PopHeadWindow(mContext);
        ImageView img_head = (ImageView) popWin.view.findViewById(R.id.img_head);
        ImageLoader.getInstance().displayImage(userHead, img_head, App.getHeadOptions());
        // The popup is anchored to the ll_bottom view, bottom and horizontally centred.
        popWin.showAtLocation((View) findViewById(R.id.ll_bottom), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        popWin.setBackgroundDrawable(null);

        //设置背景半透明
        params = getWindow().getAttributes();
        // Dims this window to 0.9 while the popup is open; the dismiss listener below restores
        // full opacity.
        params.alpha = 0.9f;
        getWindow().setAttributes(params);

        //PopupWindow消失的监听方法
        popWin.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                params = getWindow().getAttributes();
                //这里设置窗口的参数为1，代表的是不透明的，也就是窗口关闭了之后，让父窗口显示出来。
                params.alpha = 1f;
                getWindow().setAttributes(params);

            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //备注
            case R.id.ll_note_name:
                Intent intent = new Intent(mContext, UserFriendNoteActivity.class);
                intent.putExtra("friend", mFriend);
                // Request code 99 is not checked; onActivityResult reloads the profile for any
                // result, so an edited note shows on return.
                startActivityForResult(intent, 99);
                break;
            //头像
            case R.id.img_user_head:
                showPopFormBottom();
                break;
            //添加好友
            case R.id.btn_add_friend:

                // Only executeEditEvent acts: the entered text becomes the request message sent by
                // addFriend; the other two callbacks do nothing.
                DialogWithYesOrNoUtils.getInstance().showEditDialog(mContext, "加好友信息...", "确认", new DialogWithYesOrNoUtils.DialogCallBack() {
                    @Override
                    public void executeEvent() {

                    }

                    @Override
                    public void executeEditEvent(String editText) {

                        addFriend(editText);
                    }

                    @Override
                    public void updatePassword(String oldPassword, String newPassword) {

                    }
                });

                break;
            //删除好友
            case R.id.btn_delete:
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setIcon(R.drawable.tsl_1);
                builder.setTitle("提示");
                builder.setMessage("确定要删除该好友？");

                builder.setPositiveButton(
                        "确定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface,
                                                int i) {
                                // Deletion runs only after the user confirms; the negative button
                                // just closes the dialog.
                                deleteFriend();
                            }
                        });
                builder.setNegativeButton(
                        "取消",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface,
                                                int i) {

                            }
                        });
                builder.show();
                break;
            case R.id.btn_send_chat:
                startChat();
                break;


        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.sw_back:
                // A request is sent only when the switch disagrees with isBack. For example,
                // turning it on while isBack is false calls doBack, which sends "blacklist_add";
                // when the SDK later sets isBack true and checks the switch, this listener sees
                // both true and sends nothing.
                if (isChecked && !isBack) {
                    sw_back.setChecked(true);
                    doBack();
                } else if (!isChecked && isBack) {
                    sw_back.setChecked(false);
                    doBack();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Ignores requestCode and resultCode, so every returning activity triggers a fresh server
        // query.
        getData();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onHeadLeftButtonClick(View v) {
        super.onHeadLeftButtonClick(v);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * 获取好友信息
     */
    private void getData() {
        // Missing token falls back to an empty string, which is still sent; the server's token
        // handling then decides.
        String token = sp.getString("loginToken", "");
        JSONObject params = new JSONObject();
        try {
            params.put("msg_type", "user_query_by_id");
            params.put("token", token);
            params.put("uid", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonRequest<FriendResultTO> request = new JsonRequest<>(Request.Method.POST, Api.BASE_URI, new Response.Listener<FriendResultTO>() {
            @Override
            public void onResponse(FriendResultTO response) {
                LoadDialog.dismiss(mContext);
                FriendDataTO friendDataTO = response.getData();

                // With an empty display name both labels use the name: name "Ann" gives the title
                // "Ann" and the nickname line with "Ann"; otherwise the title shows the display
                // name.
                if (TextUtils.isEmpty(friendDataTO.getDisplayName())) {
                    tv_user_display_name.setText(friendDataTO.getName());
                    tv_user_nick_name.setText("昵称: " + friendDataTO.getName());
                } else {
                    tv_user_display_name.setText(friendDataTO.getDisplayName());
                    tv_user_nick_name.setText("昵称: " + friendDataTO.getName());
                }
                // A missing phone number shows a fixed "not bound" text instead of an empty field.
                if (!TextUtils.isEmpty(friendDataTO.getPhoneNumber())) {
                    tv_user_phone.setText("手机号:" + friendDataTO.getPhoneNumber());
                } else {
                    tv_user_phone.setText("手机号:暂未绑定手机号");
                }

                userHead = friendDataTO.getHead();
                ImageLoader.getInstance().displayImage(friendDataTO.getHead(), img_user_head, App.getHeadOptions());
                // The pinyin spelling is taken from the display name, not the name, and stored
                // with the friend record.
                String pinyin = CharacterParser.getInstance().getSpelling(friendDataTO.getDisplayName());
                SealUserInfoManager.getInstance().updateFriendName(friendDataTO.getFriendUid(), friendDataTO.getName(), friendDataTO.getDisplayName(), pinyin, friendDataTO.getHead());
                // The IM user cache gets the display name only when isDisplayName() is true,
                // otherwise the name; the friend uid is turned into a string by appending "".
                RongIM.getInstance().refreshUserInfoCache(new UserInfo(friendDataTO.getFriendUid() + "", (friendDataTO.isDisplayName() ? friendDataTO.getDisplayName() : friendDataTO.getName()), Uri.parse(friendDataTO.getHead())));
                // The "update_friend" broadcast lets other listening screens reload their friend
                // data after the local store changed.
                BroadcastManager.getInstance(mContext).sendBroadcast("update_friend");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LoadDialog.dismiss(mContext);
                Toast.makeText(UserDetailActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, new TokenListener() {
            @Override
            public void token() {
                // On an expired login token the user is told and sent to the login screen; this
                // screen stays open.
                MyToastUtil.show(mContext, "登录已过期，请重新登录");
                LoginActivity.actionActivity(mContext);
            }
        }, params, FriendResultTO.class);
        RequestManager.startRequest(getApplicationContext(), request);
    }

    /**
     * 添加好友
     */
    private void addFriend(String edit_text) {
        String token = sp.getString("loginToken", "");
        JSONObject params = new JSONObject();
        try {
            params.put("msg_type", "friend_add");
            params.put("token", token);
            params.put("friendId", userId);
            params.put("content", edit_text);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonRequest<BaseTO> request = new JsonRequest<>(Request.Method.POST, Api.BASE_URI, new Response.Listener<BaseTO>() {
            @Override
            public void onResponse(BaseTO response) {
                LoadDialog.dismiss(mContext);
                // The reply is not checked for success; whatever errorMsg the server returns is
                // shown as the result.
                Toast.makeText(mContext, response.getErrorMsg(), Toast.LENGTH_SHORT).show();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LoadDialog.dismiss(mContext);
                Toast.makeText(mContext, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, new TokenListener() {
            @Override
            public void token() {
                MyToastUtil.show(mContext, "登录已过期，请重新登录");
                LoginActivity.actionActivity(mContext);
            }
        }, params, BaseTO.class);
        RequestManager.startRequest(mContext.getApplicationContext(), request);
    }

    /**
     * 删除好友
     */
    private void deleteFriend() {
        String token = sp.getString("loginToken", "");
        JSONObject params = new JSONObject();
        try {
            params.put("msg_type", "user_friend_remove");
            params.put("token", token);
            // This request names the target "friendUid", while addFriend uses "friendId" and
            // getData "uid".
            params.put("friendUid", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonRequest<BaseTO> request = new JsonRequest<>(Request.Method.POST, Api.BASE_URI, new Response.Listener<BaseTO>() {
            @Override
            public void onResponse(BaseTO response) {
                LoadDialog.dismiss(mContext);
                Toast.makeText(mContext, response.getErrorMsg(), Toast.LENGTH_SHORT).show();
                // The local friend record is deleted and "update_friend" broadcast only after the
                // IM conversation is removed; if removal fails, neither happens.
                RongIM.getInstance().removeConversation(Conversation.ConversationType.PRIVATE, userId, new RongIMClient.ResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        SealUserInfoManager.getInstance().deleteFriend(userId);
                        BroadcastManager.getInstance(mContext).sendBroadcast("update_friend");
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode errorCode) {

                    }
                });
                // finish runs right after starting removeConversation, so its callback can arrive
                // after the screen has closed.
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LoadDialog.dismiss(mContext);
                Toast.makeText(mContext, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, new TokenListener() {
            @Override
            public void token() {
                MyToastUtil.show(mContext, "登录已过期，请重新登录");
                LoginActivity.actionActivity(mContext);
            }
        }, params, BaseTO.class);
        RequestManager.startRequest(mContext.getApplicationContext(), request);
    }

    /**
     * 设置不看他屏蔽消息
     */
    private void doBack() {
        String token = sp.getString("loginToken", "");
        JSONObject params = new JSONObject();
        try {
            // The action is chosen from isBack before the change: false sends "blacklist_add",
            // true sends "blacklist_delete".
            params.put("msg_type", isBack ? "blacklist_delete" : "blacklist_add");
            params.put("token", token);
            params.put("blackId", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonRequest<BaseTO> request = new JsonRequest<>(Request.Method.POST, Api.BASE_URI, new Response.Listener<BaseTO>() {
            @Override
            public void onResponse(BaseTO response) {
                LoadDialog.dismiss(mContext);
                // The server reply is not inspected; any response leads to the SDK call matching
                // the old isBack, and isBack flips only in that call's onSuccess.
                if (!isBack) {
                    RongIM.getInstance().addToBlacklist(userId, new RongIMClient.OperationCallback() {
                        @Override
                        public void onSuccess() {

                            isBack = true;
                            sw_back.setChecked(true);
                        }

                        @Override
                        public void onError(RongIMClient.ErrorCode errorCode) {
                            // The switch goes back to the unchanged isBack, which sends nothing.
                            sw_back.setChecked(isBack);
                        }
                    });
                } else {
                    RongIM.getInstance().removeFromBlacklist(userId, new RongIMClient.OperationCallback() {
                        @Override
                        public void onSuccess() {

                            isBack = false;
                            sw_back.setChecked(false);
                        }

                        @Override
                        public void onError(RongIMClient.ErrorCode errorCode) {
                            // The switch goes back to the unchanged isBack, which sends nothing.
                            sw_back.setChecked(isBack);
                        }
                    });
                }
                // The toast is shown while the SDK call is still pending, so it reports the
                // server's message, not the SDK outcome.
                Toast.makeText(mContext, response.getErrorMsg(), Toast.LENGTH_SHORT).show();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LoadDialog.dismiss(mContext);
                // On a network error the switch returns to isBack; since they then match,
                // onCheckedChanged sends no new request.
                sw_back.setChecked(isBack);
                Toast.makeText(mContext, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, new TokenListener() {
            @Override
            public void token() {
                MyToastUtil.show(mContext, "登录已过期，请重新登录");
                LoginActivity.actionActivity(mContext);
            }
        }, params, BaseTO.class);
        RequestManager.startRequest(mContext.getApplicationContext(), request);
    }
}
