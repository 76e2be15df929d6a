/*
 * Shows and edits the settings of one chat group. On start it reads the group id and conversation
 * type from the launching intent. It then posts two JSON requests to the server, one for the
 * group's details and one for its member list, and fills the header, name, switches and member
 * grid from the answers. The group answer sets isCreated (the login id equals the group's master)
 * and the member answer sets isMaster (the user's own admin level is 100); these two flags decide
 * which buttons appear and which taps do anything. Taps and switch changes become further server
 * requests (quit, dismiss, rename, portrait, audit flag) or RongIM calls for pinning, muting and
 * clearing history, and an expired token on any request sends the user to the login screen.
 */
package com.bradanix.im.lezhuan.ui.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bradanix.im.lezhuan.App;
import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.SealAppContext;
import com.bradanix.im.lezhuan.SealUserInfoManager;
import com.bradanix.im.lezhuan.db.Friend;
import com.bradanix.im.lezhuan.db.GroupMember;
import com.bradanix.im.lezhuan.db.Groups;
import com.bradanix.im.lezhuan.model.SealSearchConversationResult;
import com.bradanix.im.lezhuan.network.Api;
import com.bradanix.im.lezhuan.network.RequestManager;
import com.bradanix.im.lezhuan.network.TokenListener;
import com.bradanix.im.lezhuan.network.request.JsonRequest;
import com.bradanix.im.lezhuan.network.to.BaseTO;
import com.bradanix.im.lezhuan.network.to.GroupMemberListDataTO;
import com.bradanix.im.lezhuan.network.to.GroupMemberListResultTO;
import com.bradanix.im.lezhuan.network.to.GroupQueryDataTO;
import com.bradanix.im.lezhuan.network.to.GroupQueryResultTO;
import com.bradanix.im.lezhuan.network.to.UpdatePhotoResultTO;
import com.bradanix.im.lezhuan.server.broadcast.BroadcastManager;
import com.bradanix.im.lezhuan.server.pinyin.CharacterParser;
import com.bradanix.im.lezhuan.server.utils.CommonUtils;
import com.bradanix.im.lezhuan.server.utils.NToast;
import com.bradanix.im.lezhuan.server.utils.OperationRong;
import com.bradanix.im.lezhuan.server.utils.RongGenerate;
import com.bradanix.im.lezhuan.server.utils.photo.PhotoUtils;
import com.bradanix.im.lezhuan.server.widget.BottomMenuDialog;
import com.bradanix.im.lezhuan.server.widget.DialogWithYesOrNoUtils;
import com.bradanix.im.lezhuan.server.widget.LoadDialog;
import com.bradanix.im.lezhuan.server.widget.SelectableRoundedImageView;
import com.bradanix.im.lezhuan.ui.widget.DemoGridView;
import com.bradanix.im.lezhuan.ui.widget.switchbutton.SwitchButton;
import com.bradanix.im.lezhuan.utils.Base64BitmapUtil;
import com.bradanix.im.lezhuan.utils.MyToastUtil;

import io.rong.imageloader.core.ImageLoader;
import io.rong.imkit.RongIM;
import io.rong.imkit.emoticon.AndroidEmoji;
import io.rong.imkit.utilities.PromptPopupDialog;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One activity acts as the click listener for every row and button and as the checked-change
 * listener for the three switches; both callbacks dispatch on the view id.
 */
@SuppressLint("SetTextI18n")
public class GroupDetailActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private Button btn_group_quit, btn_group_dismiss;
    private LinearLayout ll_group_name, ll_group_head, ll_group_display_name, ll_group_clean_chat, ll_search_chatting_records,
            ll_group_announcement;
    private RelativeLayout rl_group_member_online_status, rl_group_member_size_item, rl_set_master;
    private DemoGridView gridView;
    /**
     * Last non-empty member list from the server, sorted by admin level once it is displayed; set
     * only in the member response and read by initGroupMemberData.
     */
    private List<GroupMember> mGroupMember;
    private SelectableRoundedImageView group_header;
    private TextView tv_group_name, tv_group_display_name, tv_group_member_size;

    /**
     * Stays null until the group query answers with data, so the switch handlers and the
     * clear-history action check it before using the group id.
     */
    private Groups mGroup;
    /**
     * Set by the rename dialog just before doUpdateGroupName runs; the rename response reads this
     * field rather than its own parameter.
     */
    private String groupId, newGroupName;
    private Conversation.ConversationType mConversationType;
    private PhotoUtils photoUtils;
    /**
     * Keeps the picked image's uri, but the upload reads a fixed crop file path and does not use
     * this value.
     */
    private Uri selectUri;
    private BottomMenuDialog dialog;
    private SwitchButton sw_group_not_faction, sw_group_top, sw_group_invitation;
    /**
     * True when the server names the logged-in user as master; it picks dismiss over quit, enables
     * the audit switch and stops the dismiss broadcast from closing the screen.
     */
    private boolean isCreated = false;
    private boolean isFromConversation;
    /**
     * Becomes true when the user's own member entry has admin level 100; it unlocks the
     * announcement, portrait, rename and set-master rows and adds a delete cell to the grid.
     */
    private boolean isMaster = false;
    /**
     * Mirrors the server's audit flag so that onCheckedChanged sends a request only when the
     * switch moves away from the current server value.
     */
    private boolean isInvitation = false;
    private SealSearchConversationResult mResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_detail);
        setTitle("群组信息");

        // Without a network the method returns right after the layout is set, so no view is bound,
        // no listener is registered and nothing is loaded.
        if (!CommonUtils.isNetworkConnected(mContext)) {
            NToast.shortToast(mContext, R.string.check_network);
            return;
        }
        // Both extras come from the caller; a missing "TargetId" leaves groupId null, and the
        // loads below are then skipped.
        groupId = getIntent().getStringExtra("TargetId");
        mConversationType = (Conversation.ConversationType) getIntent().getSerializableExtra("conversationType");

        // Views must be found before the listeners and requests below run, because the broadcast
        // receivers and the response handlers all write into these views.
        initTitle();
        initViews();
        setPortraitChangeListener();
        setGroupsInfoChangeListener();
        // Registers this screen with the app context's activity stack; only onBackPressed pops it
        // again.
        SealAppContext.getInstance().pushActivity(this);
        // An empty or missing group id leaves isFromConversation false, so no request is sent and
        // the screen stays empty.
        if (!TextUtils.isEmpty(groupId)) {
            isFromConversation = true;
        }
        if (isFromConversation) {
            getGroups();
            getGroupMembers();
        }
    }

    /**
     * The left header button closes the screen; the right one gets a click handler that does
     * nothing.
     */
    private void initTitle() {

        Button btn_left = getHeadLeftButton();
        Button btn_right = getHeadRightButton();
        btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        btn_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
    }

    /**
     * Binds every row, switch and button and routes them to this activity's onClick and
     * onCheckedChanged, which tell them apart by id.
     */
    private void initViews() {
        ll_group_announcement = findViewById(R.id.ll_group_announcement);
        ll_search_chatting_records = findViewById(R.id.ll_search_chatting_records);
        ll_group_clean_chat = findViewById(R.id.ll_group_clean_chat);
        ll_group_display_name = findViewById(R.id.ll_group_display_name);
        ll_group_head = findViewById(R.id.ll_group_head);
        ll_group_name = findViewById(R.id.ll_group_name);
        rl_group_member_size_item = findViewById(R.id.rl_group_member_size_item);
        rl_group_member_online_status = findViewById(R.id.rl_group_member_online_status);
        rl_set_master = findViewById(R.id.rl_set_master);
        gridView = findViewById(R.id.gridView);
        group_header = findViewById(R.id.group_header);
        sw_group_top = findViewById(R.id.sw_group_top);
        sw_group_not_faction = findViewById(R.id.sw_group_not_faction);
        sw_group_invitation = findViewById(R.id.sw_group_invitation);
        tv_group_member_size = findViewById(R.id.tv_group_member_size);
        tv_group_display_name = findViewById(R.id.tv_group_display_name);
        tv_group_name = findViewById(R.id.tv_group_name);
        btn_group_quit = findViewById(R.id.btn_group_quit);
        btn_group_dismiss = findViewById(R.id.btn_group_dismiss);

        ll_group_announcement.setOnClickListener(this);
        ll_search_chatting_records.setOnClickListener(this);
        ll_group_name.setOnClickListener(this);
        ll_group_head.setOnClickListener(this);
        ll_group_display_name.setOnClickListener(this);
        ll_group_clean_chat.setOnClickListener(this);
        rl_group_member_size_item.setOnClickListener(this);
        rl_set_master.setOnClickListener(this);
        rl_group_member_online_status.setOnClickListener(this);
        sw_group_top.setOnCheckedChangeListener(this);
        sw_group_not_faction.setOnCheckedChangeListener(this);
        sw_group_invitation.setOnCheckedChangeListener(this);
        btn_group_quit.setOnClickListener(this);
        btn_group_dismiss.setOnClickListener(this);
    }

    /**
     * Needs mGroup to be set and is called only from the group query response; it shows portrait
     * and name, then reads pin and mute state from the local RongIM client.
     */
    private void initGroupData() {
        String portraitUri = SealUserInfoManager.getInstance().getPortraitUri(mGroup);
        ImageLoader.getInstance().displayImage(portraitUri, group_header, App.getHeadOptions());
        tv_group_name.setText(mGroup.getName());

        // With no RongIM instance the pin and mute switches keep whatever state they already have.
        if (RongIM.getInstance() != null) {

            RongIM.getInstance().getConversation(Conversation.ConversationType.GROUP, mGroup.getGroupsId(), new RongIMClient.ResultCallback<Conversation>() {
                @Override
                public void onSuccess(Conversation conversation) {
                    // A null conversation means there is no local conversation for this group, and
                    // the pin switch is left unchanged.
                    if (conversation == null) {
                        return;
                    }
                    if (conversation.isTop()) {
                        sw_group_top.setChecked(true);
                    } else {
                        sw_group_top.setChecked(false);
                    }
                }

                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {
                }
            });

            RongIM.getInstance().getConversationNotificationStatus(Conversation.ConversationType.GROUP, mGroup.getGroupsId(), new RongIMClient.ResultCallback<Conversation.ConversationNotificationStatus>() {
                @Override
                public void onSuccess(Conversation.ConversationNotificationStatus conversationNotificationStatus) {
                    // Any status other than DO_NOT_DISTURB, such as NOTIFY, shows the mute switch
                    // as off.
                    if (conversationNotificationStatus == Conversation.ConversationNotificationStatus.DO_NOT_DISTURB) {
                        sw_group_not_faction.setChecked(true);
                    } else {
                        sw_group_not_faction.setChecked(false);
                    }
                }

                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {

                }
            });
        }
    }

    private void initGroupMemberData() {
        // A null or empty list returns early, so an empty server answer never clears a grid that
        // is already shown.
        if (mGroupMember == null || mGroupMember.size() <= 0) {
            return;
        }
        // The label counts all members, while the grid itself shows at most 30 of them.
        tv_group_member_size.setText("全部群成员(" + mGroupMember.size() + ")");
        // Sorting runs before the adapter is built so that admins fill the first cells; a new
        // adapter is made on each reload.
        Collections.sort(mGroupMember, new Admin());
        gridView.setAdapter(new GridAdapter(mContext, mGroupMember));
        // Looks for the logged-in user by comparing each member id with "loginid" in the "config"
        // preferences; an empty display name shows a placeholder, and if the user is not in the
        // list the label keeps its old text.
        for (GroupMember member : mGroupMember) {
            if (member.getUserId().equals(getSharedPreferences("config", MODE_PRIVATE).getString("loginid", ""))) {
                if (!TextUtils.isEmpty(member.getDisplayName())) {
                    tv_group_display_name.setText(member.getDisplayName());

                } else {
                    tv_group_display_name.setText("无");
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_group_announcement:
                // Only a group admin (isMaster) can open the announcement screen; for everyone
                // else the tap is ignored.
                if (this.isMaster) {
                    Intent noticeIntent = new Intent(this.mContext, GroupNoticeActivity.class);
                    // The conversation type is passed as its int value, not as the enum that this
                    // screen itself received.
                    noticeIntent.putExtra("conversationType", Conversation.ConversationType.GROUP.getValue());
                    noticeIntent.putExtra("targetId", this.groupId);
                    this.startActivity(noticeIntent);
                    break;
                }
                break;
            // Search builds a SealSearchConversationResult from the locally stored group; if the
            // store has no group with this id, nothing opens.
            case R.id.ll_search_chatting_records:
                Intent searchIntent = new Intent(this, SealSearchRedPackageActivity.class);
                mResult = new SealSearchConversationResult();
                Conversation conversation = new Conversation();
                conversation.setTargetId(groupId);
                conversation.setConversationType(mConversationType);
                mResult.setConversation(conversation);
                Groups groups = SealUserInfoManager.getInstance().getGroupsByID(groupId);
                if (groups != null) {
                    String portraitUri = groups.getPortraitUri();
                    mResult.setId(groups.getGroupsId());
                    if (!TextUtils.isEmpty(portraitUri)) {
                        mResult.setPortraitUri(portraitUri);
                    }
                    if (!TextUtils.isEmpty(groups.getName())) {
                        mResult.setTitle(groups.getName());
                    } else {
                        // With an empty group name the group id serves as the title.
                        mResult.setTitle(groups.getGroupsId());
                    }
                    searchIntent.putExtra("groupId", groupId);
                    searchIntent.putExtra("groupName", groups.getName());
                    searchIntent.putExtra("filterString", "");
                    searchIntent.putExtra("searchConversationResult", mResult);
                    startActivity(searchIntent);
                }
                break;
            // Everyone can open the full member list, whatever their role.
            case R.id.rl_group_member_size_item:
                Intent memberListIntent = new Intent(mContext, GroupMemberListActivity.class);
                memberListIntent.putExtra("targetId", groupId);
                startActivity(memberListIntent);
                break;
            case R.id.rl_set_master:
                if (this.isMaster) {
                    Intent setMasterIntent = new Intent(this, SelectMemberListActivity.class);
                    setMasterIntent.putExtra("GroupId", this.groupId);
                    setMasterIntent.putExtra("isAddGroupMaster", true);
                    startActivity(setMasterIntent);
                    break;
                }
                // Non-admins get a toast here; the return that follows has the same effect as a
                // break.
                NToast.shortToast(mContext, "只有群管理员才可设置");
                return;
            // Dismissing asks for confirmation first; only the dialog's confirm callback
            // (executeEvent) starts the request, and the other two callbacks do nothing.
            case R.id.btn_group_dismiss:
                DialogWithYesOrNoUtils.getInstance().showDialog(mContext, "确认解散群组?", new DialogWithYesOrNoUtils.DialogCallBack() {
                    @Override
                    public void executeEvent() {
                        doDismissAndQuitGroup();
                    }

                    @Override
                    public void executeEditEvent(String editText) {
                    }

                    @Override
                    public void updatePassword(String oldPassword, String newPassword) {

                    }
                });
                break;
            // Quitting also asks for confirmation first, and only executeEvent starts doQuitGroup.
            case R.id.btn_group_quit:
                DialogWithYesOrNoUtils.getInstance().showDialog(mContext, "确认退出群组", new DialogWithYesOrNoUtils.DialogCallBack() {
                    @Override
                    public void executeEvent() {
                        doQuitGroup();
                    }

                    @Override
                    public void executeEditEvent(String editText) {
                    }

                    @Override
                    public void updatePassword(String oldPassword, String newPassword) {

                    }
                });
                break;
            case R.id.ll_group_clean_chat:
                PromptPopupDialog.newInstance(
                        mContext,
                        "确定删除群聊天记录吗").setLayoutRes(R.layout.rc_dialog_popup_prompt_warning)
                        .setPromptButtonClickedListener(new PromptPopupDialog.OnPromptButtonClickedListener() {
                            @Override
                            public void onPositiveButtonClicked() {
                                // Needs the group query to have answered; local messages are
                                // cleared with a toast for the result, then remote history up to
                                // the current time is cleaned with a null callback, so no result
                                // is reported for that part.
                                if (RongIM.getInstance() != null && mGroup != null) {
                                    RongIM.getInstance().clearMessages(Conversation.ConversationType.GROUP, mGroup.getGroupsId(), new RongIMClient.ResultCallback<Boolean>() {
                                        @Override
                                        public void onSuccess(Boolean aBoolean) {
                                            NToast.shortToast(mContext, "清除成功");
                                        }

                                        @Override
                                        public void onError(RongIMClient.ErrorCode errorCode) {
                                            NToast.shortToast(mContext, "清除失败");
                                        }
                                    });


                                    RongIMClient.getInstance().cleanRemoteHistoryMessages(Conversation.ConversationType.GROUP,
                                            mGroup.getGroupsId(), System.currentTimeMillis(), null);
                                }
                            }
                        }).show();
                break;
            case R.id.ll_group_head:
                // Only admins can change the portrait; for others the tap does nothing.
                if (this.isMaster) {
                    showPhotoDialog();
                    break;
                }
                break;
            case R.id.ll_group_name:
                if (this.isMaster) {
                    DialogWithYesOrNoUtils.getInstance().showEditDialog(mContext,
                            "新的群名称", "确认", new DialogWithYesOrNoUtils.DialogCallBack() {
                                @Override
                                public void executeEvent() {
                                }

                                @Override
                                public void executeEditEvent(String editText) {
                                    // Checks run in order: empty, fewer than 2 chars, more than 10
                                    // chars. Length counts UTF-16 chars, so "ab" passes, "a" fails
                                    // and an 11-char name fails.
                                    if (TextUtils.isEmpty(editText)) {
                                        NToast.shortToast(mContext, "群名称不能为空");
                                        return;
                                    } else if (editText.length() < 2) {
                                        NToast.shortToast(mContext, "群名称不少于2个字");
                                        return;
                                    } else if (editText.length() > 10) {
                                        NToast.shortToast(mContext, "群名称不大于10个字");
                                        return;
                                    } else if (AndroidEmoji.isEmoji(editText) && editText.length() <= 1) {
                                        NToast.shortToast(mContext, "群名称过短");
                                        return;
                                    }
                                    // The name is stored in the field before the request starts,
                                    // because the response handler reads newGroupName and not the
                                    // parameter.
                                    newGroupName = editText;
                                    doUpdateGroupName(newGroupName);
                                }

                                @Override
                                public void updatePassword(String oldPassword, String newPassword) {

                                }
                            });
                    break;
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 101 and 102 come back from the grid's add and delete screens and reload the
        // members whatever the result code; codes 2 to 4 are handed to photoUtils, which reports
        // through the listener built in setPortraitChangeListener.
        switch (requestCode) {
            case 101:
            case 102:
                getGroupMembers();
                return;
            default:
                switch (requestCode) {
                    case 2:
                    case 3:
                    case 4:
                        photoUtils.onActivityResult(this, requestCode, resultCode, data);
                        return;
                    default:
                        return;
                }

        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            // The request goes out only when the new state differs from isInvitation. Example: the
            // server sends audit flag 1, isInvitation becomes true, and the setChecked(true) that
            // follows finds nothing to change, so no request is sent.
            case R.id.sw_group_invitation:
                if (isChecked && !this.isInvitation) {
                    // Before the group query answers, mGroup is null and the switch moves without
                    // any request being sent.
                    if (this.mGroup != null) {
                        doGroupInvitation(1);
                        break;
                    }
                } else if (!isChecked && this.isInvitation && this.mGroup != null) {
                    doGroupInvitation(0);
                    break;
                }
                break;
            case R.id.sw_group_not_faction:
                // Mute forwards both directions to OperationRong once the group is loaded; the
                // group id comes from mGroup, not from the intent.
                if (isChecked) {
                    if (this.mGroup != null) {
                        OperationRong.setConverstionNotif(this.mContext, Conversation.ConversationType.GROUP, this.mGroup
                                .getGroupsId(), true);
                        break;
                    }
                } else if (this.mGroup != null) {
                    OperationRong.setConverstionNotif(this.mContext, Conversation.ConversationType.GROUP, this.mGroup
                            .getGroupsId(), false);
                    break;
                }
                break;
            case R.id.sw_group_top:
                // Pinning works the same way as muting, but calls setConversationTop.
                if (isChecked) {
                    if (this.mGroup != null) {
                        OperationRong.setConversationTop(this.mContext, Conversation.ConversationType.GROUP, this.mGroup
                                .getGroupsId(), true);
                        break;
                    }
                } else if (this.mGroup != null) {
                    OperationRong.setConversationTop(this.mContext, Conversation.ConversationType.GROUP, this.mGroup
                            .getGroupsId(), false);
                    break;
                }
                break;
        }
    }

    /**
     * Orders members by admin level, highest first: levels 0, 100, 0 come out as 100, 0, 0.
     * Collections.sort is stable, so members with equal levels keep the server's order.
     */
    class Admin implements Comparator<GroupMember> {
        Admin() {
        }

        @Override
        public int compare(GroupMember lhs, GroupMember rhs) {
            return rhs.getAdminLevel() - lhs.getAdminLevel();
        }
    }

    private void setGroupsInfoChangeListener() {
        // The group id comes in the "String" extra; broadcasts for other groups are ignored, and a
        // match reloads the member list from the server.
        BroadcastManager.getInstance(this).addAction("group_update_member", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    String groupID = intent.getStringExtra("String");
                    if (groupID != null && groupID.equals(GroupDetailActivity.this.groupId)) {
                        getGroupMembers();
                    }
                }
            }
        });
        // Closes this screen with result 501 when this group is dismissed elsewhere and the user is
        // not its creator, also before the group query has answered.
        BroadcastManager.getInstance(this).addAction("group_dismiss", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    String groupID = intent.getStringExtra("String");
                    if (groupID != null && groupID.equals(GroupDetailActivity.this.groupId)
                            && !GroupDetailActivity.this.isCreated) {
                        backAsGroupDismiss();
                    }
                }
            }
        });
    }

    /**
     * Returns result 501, the same code the quit and dismiss responses set, and closes the screen.
     */
    private void backAsGroupDismiss() {
        setResult(501, new Intent());
        finish();
    }

    private void setPortraitChangeListener() {
        // Built once in onCreate and reused by every portrait pick; the dialog and
        // onActivityResult both go through this instance.
        photoUtils = new PhotoUtils(new PhotoUtils.OnPhotoResultListener() {
            @Override
            public void onPhotoResult(Uri uri) {
                // A null uri or an empty path uploads nothing. Otherwise the upload reads the
                // fixed file crop_file.jpg under external storage, not the returned uri.
                if (uri != null && !TextUtils.isEmpty(uri.getPath())) {
                    selectUri = uri;
                    Log.e("caget", "uri = " + selectUri.toString());
                    String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/crop_file.jpg";
                    doUploadPhoto(path);
                }
            }

            @Override
            public void onPhotoCancel() {
            }
        });
    }

    private void showPhotoDialog() {
        // A dialog that is still showing is dismissed first, so only one menu is ever on screen.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new BottomMenuDialog(mContext);

        dialog.setConfirmListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // The confirm option takes a new picture and the middle option picks an existing
                // one; each first dismisses the menu.
                photoUtils.takePicture(GroupDetailActivity.this);
            }
        });
        dialog.setMiddleListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                photoUtils.selectPicture(GroupDetailActivity.this);
            }
        });
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        // Pops the activity only on the back key; closing by the header button or by finish()
        // elsewhere does not pop it.
        SealAppContext.getInstance().popActivity(this);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Receivers are removed by action name; the two actions registered in
        // setGroupsInfoChangeListener are removed here together with a third name.
        BroadcastManager.getInstance(this).destroy("group_update_name");
        BroadcastManager.getInstance(this).destroy("group_update_member");
        BroadcastManager.getInstance(this).destroy("group_dismiss");
        super.onDestroy();
    }

    /**
     * Posts a "group_query" request with the token and group id; the response builds mGroup, sets
     * isCreated and the audit switch, and shows either the dismiss or the quit button.
     */
    private void getGroups() {
        String loginToken = sp.getString("loginToken", "");
        // The login id is compared with the group's master in the response, so it is read here and
        // captured as final.
        final String userId = sp.getString("loginid", "");
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("msg_type", "group_query");
            jsonParams.put("token", loginToken);
            jsonParams.put("groupId", groupId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonRequest<GroupQueryResultTO> request = new JsonRequest<GroupQueryResultTO>(
                Request.Method.POST,
                Api.BASE_URI,
                new Response.Listener<GroupQueryResultTO>() {
                    @Override
                    public void onResponse(GroupQueryResultTO result) {
                        LoadDialog.dismiss(GroupDetailActivity.this);
                        GroupQueryDataTO groupData = result.getData();
                        // With no data in the answer nothing changes, and the quit and dismiss
                        // buttons stay hidden.
                        if (groupData != null) {
                            mGroup = new Groups();
                            mGroup.setGroupsId(groupData.getId());
                            mGroup.setName(groupData.getGroupName());
                            mGroup.setPortraitUri(groupData.getHead());

                            final String master = groupData.getMaster();
                            if (master.equals(userId)) {
                                isCreated = true;
                                // Role "0" marks the creator and "-1" any other user; only these
                                // two values are set here.
                                mGroup.setRole("0");
                            } else {
                                mGroup.setRole("-1");
                            }
                            initGroupData();
                            ImageLoader.getInstance().displayImage(groupData.getHead(), group_header, App.getHeadOptions());
                            // isInvitation must be set before setChecked so that the switch
                            // listener sees matching states and sends no request; any flag other
                            // than 1 counts as off.
                            isInvitation = groupData.getAuditFlag() == 1;
                            sw_group_invitation.setChecked(isInvitation);
                            // Only the creator can use the switch at first; the member response
                            // may enable it later for an admin with level 100.
                            sw_group_invitation.setEnabled(isCreated);
                            // The announcement row is shown to both roles; the creator gets the
                            // dismiss button and everyone else gets the quit button.
                            if (isCreated) {
                                ll_group_announcement.setVisibility(View.VISIBLE);
                                btn_group_dismiss.setVisibility(View.VISIBLE);
                            } else {
                                ll_group_announcement.setVisibility(View.VISIBLE);
                                btn_group_quit.setVisibility(View.VISIBLE);
                            }

                            // Pushes the server's name and portrait into the RongIM group cache so
                            // chat views show the new values.
                            RongIM.getInstance().refreshGroupInfoCache(new Group(mGroup.getGroupsId(), mGroup.getName(), Uri.parse(mGroup.getPortraitUri())));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LoadDialog.dismiss(GroupDetailActivity.this);
                Toast.makeText(GroupDetailActivity.this, volleyError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, new TokenListener() {
            @Override
            public void token() {
                MyToastUtil.show(mContext, "登录已过期，请重新登录");
                LoginActivity.actionActivity(mContext);
            }
        }, jsonParams, GroupQueryResultTO.class);

        RequestManager.startRequest(getApplicationContext(), request);
    }

    /**
     * Posts a "group_userlist" request; the response turns each entry into a GroupMember,
     * refreshes RongIM's user cache, checks whether the user is an admin, and then replaces both
     * the local store and the grid.
     */
    private void getGroupMembers() {
        String loginToken = sp.getString("loginToken", "");
        final String meId = sp.getString("loginid", "");
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("msg_type", "group_userlist");
            jsonParams.put("token", loginToken);
            jsonParams.put("groupId", groupId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonRequest<GroupMemberListResultTO> request = new JsonRequest<GroupMemberListResultTO>(
                Request.Method.POST,
                Api.BASE_URI,
                new Response.Listener<GroupMemberListResultTO>() {
                    @Override
                    public void onResponse(GroupMemberListResultTO result) {
                        LoadDialog.dismiss(mContext);
                        List<GroupMemberListDataTO> list = result.getData();
                        List<GroupMember> newList = new ArrayList<GroupMember>();
                        for (GroupMemberListDataTO item : list) {
                            final String id = item.getId();
                            String head = item.getHead();
                            String name = item.getName();
                            // The member's head string is parsed straight into a Uri and stored
                            // with the member's admin level.
                            GroupMember groupMember = new GroupMember(groupId, id, name, Uri.parse(head), item.getAdminLevel());
                            newList.add(groupMember);
                            UserInfo userInfo = new UserInfo(id, name, Uri.parse(head));
                            RongIM.getInstance().refreshUserInfoCache(userInfo);
                            // Admin level 100 is the value that unlocks admin features on this
                            // screen; any other level for the user leaves isMaster as it was.
                            if (id.equals(meId) && item.getAdminLevel() == 100) {
                                isMaster = true;
                                sw_group_invitation.setEnabled(isMaster);
                                rl_set_master.setVisibility(View.VISIBLE);
                            }
                        }
                        // An empty answer leaves mGroupMember, the local store and the grid
                        // untouched.
                        if (newList.size() > 0) {
                            mGroupMember = newList;
                            // The old members are deleted before the new ones are added, so the
                            // local copy matches this answer exactly.
                            SealUserInfoManager.getInstance().deleteGroupMembers(groupId);
                            SealUserInfoManager.getInstance().addGroupMembers(newList, groupId);
                            initGroupMemberData();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LoadDialog.dismiss(mContext);
                Toast.makeText(GroupDetailActivity.this, volleyError.getMessage(), Toast.LENGTH_SHORT).show();

            }
        }, new TokenListener() {
            @Override
            public void token() {
                MyToastUtil.show(mContext, "登录已过期，请重新登录");
                LoginActivity.actionActivity(mContext);
            }
        }, jsonParams, GroupMemberListResultTO.class);

        RequestManager.startRequest(getApplicationContext(), request);
    }

    /**
     * Posts a "group_exit" request with the token and group id, showing a loading dialog until an
     * answer comes back.
     */
    private void doQuitGroup() {
        LoadDialog.show(mContext);
        String loginToken = sp.getString("loginToken", "");
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("msg_type", "group_exit");
            jsonParams.put("token", loginToken);
            jsonParams.put("groupId", groupId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonRequest<BaseTO> request = new JsonRequest<BaseTO>(
                Request.Method.POST,
                Api.BASE_URI,
                new Response.Listener<BaseTO>() {
                    @Override
                    public void onResponse(BaseTO result) {
                        // The answer's contents are not read; any response runs the whole cleanup
                        // below.
                        LoadDialog.dismiss(mContext);

                        // Nested callbacks give the order: fetch the conversation, clear its
                        // messages, and only after a successful clear remove it from the list. A
                        // failure at any step stops the chain silently.
                        RongIM.getInstance().getConversation(Conversation.ConversationType.GROUP, groupId, new RongIMClient.ResultCallback<Conversation>() {
                            @Override
                            public void onSuccess(Conversation conversation) {
                                RongIM.getInstance().clearMessages(Conversation.ConversationType.GROUP, groupId, new RongIMClient.ResultCallback<Boolean>() {
                                    @Override
                                    public void onSuccess(Boolean aBoolean) {
                                        RongIM.getInstance().removeConversation(Conversation.ConversationType.GROUP, groupId, null);
                                    }

                                    @Override
                                    public void onError(RongIMClient.ErrorCode e) {

                                    }
                                });
                            }

                            @Override
                            public void onError(RongIMClient.ErrorCode e) {

                            }
                        });

                        // Removes the group and its members from the local store, then sends
                        // "group_list_refresh" so other screens can reload their lists.
                        SealUserInfoManager.getInstance().deleteGroups(new Groups(groupId));
                        SealUserInfoManager.getInstance().deleteGroupMembers(groupId);
                        BroadcastManager.getInstance(mContext).sendBroadcast("group_list_refresh");
                        // Result 501 is set before finish so that the caller receives it.
                        setResult(501, new Intent());
                        NToast.shortToast(mContext, "退出成功");
                        LoadDialog.dismiss(mContext);
                        finish();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LoadDialog.dismiss(mContext);
                Toast.makeText(GroupDetailActivity.this, volleyError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, new TokenListener() {
            @Override
            public void token() {
                MyToastUtil.show(mContext, "登录已过期，请重新登录");
                LoginActivity.actionActivity(mContext);
            }
        }, jsonParams, BaseTO.class);

        RequestManager.startRequest(getApplicationContext(), request);
    }

    /**
     * Same flow as doQuitGroup but with "group_dis"; it is reached from the creator's dismiss
     * button after confirmation.
     */
    private void doDismissAndQuitGroup() {
        LoadDialog.show(mContext);
        String loginToken = sp.getString("loginToken", "");
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("msg_type", "group_dis");
            jsonParams.put("token", loginToken);
            jsonParams.put("groupId", groupId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonRequest<BaseTO> request = new JsonRequest<BaseTO>(
                Request.Method.POST,
                Api.BASE_URI,
                new Response.Listener<BaseTO>() {
                    @Override
                    public void onResponse(BaseTO result) {
                        LoadDialog.dismiss(mContext);

                        // Same nested chain as in quitting: messages are cleared first, and the
                        // conversation is removed only if that clear succeeds.
                        RongIM.getInstance().getConversation(Conversation.ConversationType.GROUP, groupId, new RongIMClient.ResultCallback<Conversation>() {
                            @Override
                            public void onSuccess(Conversation conversation) {
                                RongIM.getInstance().clearMessages(Conversation.ConversationType.GROUP, groupId, new RongIMClient.ResultCallback<Boolean>() {
                                    @Override
                                    public void onSuccess(Boolean aBoolean) {
                                        RongIM.getInstance().removeConversation(Conversation.ConversationType.GROUP, groupId, null);
                                    }

                                    @Override
                                    public void onError(RongIMClient.ErrorCode e) {

                                    }
                                });
                            }

                            @Override
                            public void onError(RongIMClient.ErrorCode e) {

                            }
                        });

                        SealUserInfoManager.getInstance().deleteGroups(new Groups(groupId));
                        SealUserInfoManager.getInstance().deleteGroupMembers(groupId);
                        BroadcastManager.getInstance(mContext).sendBroadcast("group_list_refresh");
                        setResult(501, new Intent());
                        NToast.shortToast(mContext, "解散成功");
                        finish();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LoadDialog.dismiss(mContext);
                Toast.makeText(GroupDetailActivity.this, volleyError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, new TokenListener() {
            @Override
            public void token() {
                MyToastUtil.show(mContext, "登录已过期，请重新登录");
                LoginActivity.actionActivity(mContext);
            }
        }, jsonParams, BaseTO.class);

        RequestManager.startRequest(getApplicationContext(), request);
    }

    /**
     * Posts a "group_update" request carrying only a groupName; on response it updates the label,
     * the local store and the RongIM cache, keeping the portrait from mGroup.
     */
    private void doUpdateGroupName(final String groupName) {
        LoadDialog.show(mContext);
        String loginToken = getSharedPreferences("config", MODE_PRIVATE).getString("loginToken", "");
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("msg_type", "group_update");
            jsonParams.put("token", loginToken);
            jsonParams.put("groupId", groupId);
            jsonParams.put("groupName", groupName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonRequest<BaseTO> request = new JsonRequest<BaseTO>(
                Request.Method.POST,
                Api.BASE_URI,
                new Response.Listener<BaseTO>() {
                    @Override
                    public void onResponse(BaseTO result) {
                        LoadDialog.dismiss(mContext);
                        // Uses the field newGroupName, which holds the same value as groupName
                        // because the dialog sets it just before calling.
                        tv_group_name.setText(newGroupName);
                        SealUserInfoManager.getInstance().updateGroupsName(groupId, newGroupName);
                        RongIM.getInstance().refreshGroupInfoCache(new Group(groupId, newGroupName,
                                Uri.parse(mGroup.getPortraitUri())));
                        NToast.shortToast(mContext, "更改成功");
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LoadDialog.dismiss(mContext);
                Toast.makeText(GroupDetailActivity.this, volleyError.getMessage(), Toast.LENGTH_SHORT).show();

            }
        }, new TokenListener() {
            @Override
            public void token() {
                MyToastUtil.show(mContext, "登录已过期，请重新登录");
                LoginActivity.actionActivity(mContext);
            }
        }, jsonParams, BaseTO.class);

        RequestManager.startRequest(getApplicationContext(), request);
    }

    /**
     * Encodes the cropped image as a base64 JPEG data URI and sends it in a "group_update"
     * request; the returned head url then replaces the portrait.
     */
    private void doUploadPhoto(final String path) {
        LoadDialog.show(mContext);
        String loginToken = getSharedPreferences("config", MODE_PRIVATE).getString("loginToken", "");
        Bitmap headBitmap = BitmapFactory.decodeFile(path);
        // If the file is missing or cannot be decoded, the loading dialog is closed and no request
        // is sent.
        if (headBitmap == null) {
            LoadDialog.dismiss(mContext);
            return;
        }
        // The "data:image/jpeg;base64," prefix turns the encoded bitmap into a data URI string.
        String headBase64 = "data:image/jpeg;base64," + Base64BitmapUtil.bitmapToBase64(headBitmap);
        // The bitmap is no longer needed once it is encoded, so its pixel memory is freed before
        // the request is built.
        headBitmap.recycle();
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("msg_type", "group_update");
            jsonParams.put("token", loginToken);
            jsonParams.put("groupId", groupId);
            jsonParams.put("groupHead", headBase64);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonRequest<UpdatePhotoResultTO> request = new JsonRequest<UpdatePhotoResultTO>(
                Request.Method.POST,
                Api.BASE_URI,
                new Response.Listener<UpdatePhotoResultTO>() {
                    @Override
                    public void onResponse(UpdatePhotoResultTO result) {
                        LoadDialog.dismiss(mContext);
                        final String head = result.getHead();
                        mGroup.setPortraitUri(head);
                        // An empty head skips the redisplay; otherwise the disk cache is cleared
                        // so the loader cannot serve the old image, and the new one is shown after
                        // a 500 ms delay.
                        if (!"".equals(head)) {
                            ImageLoader.getInstance().clearDiskCache();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ImageLoader.getInstance().displayImage(head, group_header, App.getHeadOptions());
                                }
                            }, 500);
                        }
                        // The RongIM group cache is refreshed even when the head is empty, which
                        // gives it a Uri parsed from "".
                        RongIM.getInstance().refreshGroupInfoCache(new Group(groupId, mGroup.getName(), Uri.parse(head)));
                        NToast.shortToast(mContext, "更改成功");
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LoadDialog.dismiss(mContext);
                Toast.makeText(GroupDetailActivity.this, volleyError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, new TokenListener() {
            @Override
            public void token() {
                MyToastUtil.show(mContext, "登录已过期，请重新登录");
                LoginActivity.actionActivity(mContext);
            }
        }, jsonParams, UpdatePhotoResultTO.class);

        RequestManager.startRequest(getApplicationContext(), request);
    }

    /**
     * Sends the audit setting, 1 for on and 0 for off, under the "aduit" key; isInvitation is
     * updated only when the server answers.
     */
    private void doGroupInvitation(final int type) {
        LoadDialog.show(mContext);
        String loginToken = sp.getString("loginToken", "");
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("msg_type", "group_update_aduit");
            jsonParams.put("token", loginToken);
            jsonParams.put("groupId", groupId);
            jsonParams.put("aduit", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonRequest<BaseTO> request = new JsonRequest<BaseTO>(
                Request.Method.POST,
                Api.BASE_URI,
                new Response.Listener<BaseTO>() {
                    @Override
                    public void onResponse(BaseTO result) {
                        LoadDialog.dismiss(mContext);
                        NToast.shortToast(mContext, "更改成功");
                        // On success isInvitation follows the request; after a failure it keeps
                        // its old value while the switch shows the new position.
                        isInvitation = type == 1;
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LoadDialog.dismiss(mContext);
                Toast.makeText(GroupDetailActivity.this, volleyError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, new TokenListener() {
            @Override
            public void token() {
                MyToastUtil.show(mContext, "登录已过期，请重新登录");
                LoginActivity.actionActivity(mContext);
            }
        }, jsonParams, BaseTO.class);

        RequestManager.startRequest(getApplicationContext(), request);
    }

    /**
     * Fills the grid with up to 30 members followed by action cells: an add cell for everyone and
     * also a delete cell for admins. Example with 5 members and an admin: 7 cells, positions 0 to
     * 4 are members, 5 is add and 6 is delete.
     */
    private class GridAdapter extends BaseAdapter {

        Context context;
        private List<GroupMember> list;

        public GridAdapter(Context context, List<GroupMember> list) {
            // A list of 31 or more members is cut to its first 30 through a subList view of the
            // caller's list; a list of exactly 30 is shown whole.
            if (list.size() >= 31) {
                this.list = list.subList(0, 30);
            } else {
                this.list = list;
            }
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_group_detail, parent, false);
            }

            SelectableRoundedImageView iv_avatar = convertView.findViewById(R.id.iv_avatar);
            TextView tv_username = convertView.findViewById(R.id.tv_username);
            ImageView img_master = convertView.findViewById(R.id.img_master);
            // Cells are reused through convertView, so the admin badge is hidden first and shown
            // again only for members whose level is above zero.
            img_master.setVisibility(View.GONE);

            // The add cell is the second-to-last position for admins and the last position for
            // everyone else. Example with 3 members: admins get 5 cells with add at 3, others get
            // 4 cells with add at 3.
            if ((GroupDetailActivity.this.isMaster && position == getCount() - 2) || (!GroupDetailActivity.this.isMaster && position == getCount() - 1)) {

                tv_username.setText("添加");
                iv_avatar.setImageResource(R.drawable.jy_drltsz_btn_addperson);
                iv_avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.e("caget", "点击加人按钮");
                        Intent intent = new Intent(GroupDetailActivity.this, SelectMemberListActivity.class);
                        intent.putExtra("isAddGroupMember", true);
                        // The add screen gets the audit and creator flags together with the group
                        // id, and it reports back under request code 101, which triggers a member
                        // reload.
                        intent.putExtra("isInvitation", isInvitation);
                        intent.putExtra("isCreated", isCreated);
                        intent.putExtra("GroupId", groupId);
                        startActivityForResult(intent, 101);
                    }
                });
            } else if (position == getCount() - 1 && GroupDetailActivity.this.isMaster) {
                tv_username.setText("删除");
                iv_avatar.setImageResource(R.drawable.icon_btn_deleteperson);
                iv_avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.e("caget", "点击踢人按钮");
                        Intent intent = new Intent(GroupDetailActivity.this, SelectMemberListActivity.class);
                        intent.putExtra("isDeleteGroupMember", true);
                        intent.putExtra("GroupId", groupId);
                        startActivityForResult(intent, 102);
                    }
                });
            } else {
                // Any other position is a member index, which stays inside list because the action
                // cells always sit after the members.
                final GroupMember bean = list.get(position);

                Friend friend = SealUserInfoManager.getInstance().getFriendByID(bean.getUserId());

                // A friend's own display name takes priority over the member's group name.
                if (friend != null && !TextUtils.isEmpty(friend.getDisplayName())) {
                    tv_username.setText(friend.getDisplayName());
                } else {
                    tv_username.setText(bean.getName());
                }

                if (bean.getAdminLevel() > 0) {
                    img_master.setVisibility(View.VISIBLE);
                }

                String portraitUri = SealUserInfoManager.getInstance().getPortraitUri(bean);
                ImageLoader.getInstance().displayImage(portraitUri, iv_avatar, App.getHeadOptions());

                iv_avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An empty portrait is replaced with a generated default avatar before the
                        // user id is passed through generateFriendFromUserInfo to the detail
                        // screen.
                        UserInfo userInfo = new UserInfo(bean.getUserId(),
                                bean.getName(),
                                TextUtils.isEmpty(bean.getPortraitUri().toString()) ?
                                        Uri.parse(RongGenerate.generateDefaultAvatar(bean.getName(), bean.getUserId()))
                                        : bean.getPortraitUri());
                        Intent intent = new Intent(context, UserDetailActivity.class);
                        intent.putExtra("userId", CharacterParser.getInstance().
                                generateFriendFromUserInfo(userInfo).getUserId());
                        context.startActivity(intent);
                    }
                });
            }
            return convertView;
        }

        @Override
        public int getCount() {
            // Admins get two extra cells (add and delete), while everyone else gets one (add).
            if (isMaster) {
                return list.size() + 2;
            } else {
                return list.size() + 1;
            }
        }

        @Override
        public Object getItem(int position) {
            // Valid only for member positions; the index is used in list directly with no shift
            // for the action cells.
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Replaces the backing list without the 30-member cap that the constructor applies, then
         * redraws the grid.
         */
        public void updateListView(List<GroupMember> list) {
            this.list = list;
            notifyDataSetChanged();
        }

    }
}
