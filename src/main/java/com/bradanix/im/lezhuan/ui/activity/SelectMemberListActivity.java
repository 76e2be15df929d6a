/*
 * Lets the user pick people from a sorted, searchable list and then act on the choice for a group.
 * onCreate reads mode flags from the launching intent, picks a title and a numeric typeId, then
 * fills memberInfoList from locally stored friends or from a group member list fetched from the
 * server. Taps from SelectMemberListAdapter arrive in onButtonClick, which toggles ids in the
 * selection list for the current mode. The header's right text sends that selection: to
 * GroupCreateActivity, to a server request (invite, kick, admin update), or back to the caller as
 * a result.
 */
package com.bradanix.im.lezhuan.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.SealUserInfoManager;
import com.bradanix.im.lezhuan.db.Friend;
import com.bradanix.im.lezhuan.db.GroupMember;
import com.bradanix.im.lezhuan.model.MemberInfo;
import com.bradanix.im.lezhuan.network.Api;
import com.bradanix.im.lezhuan.network.RequestManager;
import com.bradanix.im.lezhuan.network.TokenListener;
import com.bradanix.im.lezhuan.network.request.JsonRequest;
import com.bradanix.im.lezhuan.network.to.BaseTO;
import com.bradanix.im.lezhuan.network.to.GroupMemberListDataTO;
import com.bradanix.im.lezhuan.network.to.GroupMemberListResultTO;
import com.bradanix.im.lezhuan.server.pinyin.CharacterParser;
import com.bradanix.im.lezhuan.server.pinyin.PinyinComparatorMaster;
import com.bradanix.im.lezhuan.server.pinyin.SideBar;
import com.bradanix.im.lezhuan.server.utils.CommonUtils;
import com.bradanix.im.lezhuan.server.utils.NToast;
import com.bradanix.im.lezhuan.server.widget.DialogWithYesOrNoUtils;
import com.bradanix.im.lezhuan.server.widget.LoadDialog;
import com.bradanix.im.lezhuan.ui.adapter.SelectMemberListAdapter;
import com.bradanix.im.lezhuan.utils.MyToastUtil;
import com.bradanix.im.lezhuan.wxapi.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectMemberListActivity extends BaseActivity implements SelectMemberListAdapter.OnItemButtonClick, View.OnClickListener {

    private ListView listView;
    private TextView isData;
    private EditText et_search;

    private TextView tv_first;

    private SelectMemberListAdapter adapter;
    /**
     * Login id read from shared preferences; onButtonClick ignores taps on this id, and the group
     * list drops it in the red-package and delete modes.
     */
    private String meId;
    private boolean isCreateGroup;
    private boolean isAddGroupMember;
    private boolean isDeleteGroupMember;
    private boolean isAddGroupMaster;
    private boolean isRedPackageGroup;
    /**
     * Mode code passed to the adapter with every list update: 100 create, 101 add member, 102
     * delete member, 200 set admin, 300 red package, 400 plain contact choice. doGetFriend uses
     * 101 to skip people already in the group.
     */
    private int typeId;
    private String groupId;
    private PinyinComparatorMaster pinyinComparator;
    private SideBar sideBar;
    /**
     * Only read from the intent in add-member mode; with isInvitation true and isCreated false,
     * confirming first opens a dialog for a message.
     */
    private boolean isInvitation;
    private boolean isCreated;
    /**
     * One selection list per mode, holding user ids; only the list for the active mode is filled
     * by onButtonClick and read on confirm.
     */
    private List<String> sendCreateList = new ArrayList<>();
    private List<String> sendAddList = new ArrayList<>();
    private List<String> sendDeleteList = new ArrayList<>();
    /**
     * Unlike the other lists, each entry here is "id~name~displayName~head" rather than a bare id.
     */
    private List<String> sendRedIdList = new ArrayList<>();
    private List<String> sendMasterList = new ArrayList<>();

    /**
     * Full, sorted source list; the search filter reads it and never changes it, so clearing the
     * search box restores every entry.
     */
    private List<MemberInfo> memberInfoList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extras must be read before the title block below, since that block chooses the mode
        // from them.
        meId = sp.getString("loginid", "");
        groupId = getIntent().getStringExtra("GroupId");
        isCreateGroup = getIntent().getBooleanExtra("isCreateGroup", false);
        isAddGroupMember = getIntent().getBooleanExtra("isAddGroupMember", false);
        isDeleteGroupMember = getIntent().getBooleanExtra("isDeleteGroupMember", false);
        isAddGroupMaster = getIntent().getBooleanExtra("isAddGroupMaster", false);
        isRedPackageGroup = getIntent().getBooleanExtra("isRedPackageGroup", false);
        if (isAddGroupMember) {
            isCreated = getIntent().getBooleanExtra("isCreated", false);
            isInvitation = getIntent().getBooleanExtra("isInvitation", false);
        }
        setContentView(R.layout.activity_select_member_list);

        // When several flags are set, the first true one in this order wins, so an intent with
        // both isCreateGroup and isDeleteGroupMember behaves as create.
        if (isCreateGroup) {
            setTitle("\u9009\u62e9\u7fa4\u7ec4\u6210\u5458");
            typeId = 100;
        } else if (isAddGroupMember) {
            setTitle("\u6dfb\u52a0\u7fa4\u7ec4\u6210\u5458");
            typeId = 101;
        } else if (isDeleteGroupMember) {
            setTitle("\u79fb\u9664\u7fa4\u7ec4\u6210\u5458");
            typeId = 102;
        } else if (isAddGroupMaster) {
            setTitle("\u8bbe\u7f6e\u7fa4\u7ba1\u7406\u5458");
            typeId = 200;
        } else if (isRedPackageGroup) {
            setTitle("\u9009\u62e9\u9886\u53d6\u4eba");
            typeId = 300;
            mHeadLayout.setBackgroundResource(R.color.red_title_color);
        } else {
            setTitle("\u9009\u62e9\u8054\u7cfb\u4eba");
            typeId = 400;
        }
        initView();
        initSideBar();
        // With no network neither list is loaded and the screen stays empty; the search box and
        // side bar still work on the empty list.
        if (!CommonUtils.isNetworkConnected(mContext)) {
            NToast.shortToast(mContext, R.string.check_network);
            return;
        }
        // This sends the delete, admin and red-package modes (typeId 102, 200, 300) to the
        // server's group list; create, add member and the plain contact mode (100, 101, 400) use
        // the local friend list.
        if (!isCreateGroup && !isAddGroupMember && typeId != 400) {
            doGetGroupUser();
        } else {
            doGetFriend();
        }
    }

    private void initView() {
        // The head's right button is hidden and its right text becomes the confirm control handled
        // by onClick under R.id.text_right.
        getHeadRightButton().setVisibility(View.GONE);
        mHeadRightText.setVisibility(View.VISIBLE);
        mHeadRightText.setText("\u786e\u5b9a");
        mHeadRightText.setOnClickListener(this);
        listView = findViewById(R.id.listView);
        isData = findViewById(R.id.isData);
        et_search = findViewById(R.id.et_search);
        adapter = new SelectMemberListAdapter(mContext);
        listView.setAdapter(adapter);
        getHeadLeftButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hintKbTwo();
                finish();
            }
        });
        // Filters on every keystroke by rebuilding a new list from memberInfoList and handing it
        // to the adapter.
        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                List<MemberInfo> newList = new ArrayList<>();
                for (MemberInfo item : memberInfoList) {
                    // For numeric input only the name is matched; otherwise a friend's display
                    // name is tried first and the member's name second, so an entry is added at
                    // most once per keystroke.
                    if (Utils.isNumer(s.toString())) {
                        if (item.getName().toUpperCase().contains(s.toString().toUpperCase())) {
                            newList.add(item);
                        }
                    } else {
                        Friend friend = SealUserInfoManager.getInstance().getFriendByID(item.getId());
                        if (friend != null && friend.isDisplayName()
                                && friend.getDisplayName().toUpperCase().contains(s.toString().toUpperCase())) {
                            newList.add(item);
                        } else if (item.getName().toUpperCase().contains(s.toString().toUpperCase())) {
                            newList.add(item);
                        }
                    }
                }
                // The adapter is cleared before the update; when the box is emptied the full list
                // is passed back instead of the (then full) filtered copy.
                adapter.removeAll();
                if (s == null || s.toString().length() == 0) {
                    adapter.updateListView(memberInfoList, typeId);
                } else {
                    adapter.updateListView(newList, typeId);
                }
                adapter.notifyDataSetChanged();
                // The click listener is set again after each refresh so taps on filtered rows
                // still reach onButtonClick.
                adapter.setOnItemButtonClick(SelectMemberListActivity.this);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void initSideBar() {
        sideBar = findViewById(R.id.sideBar);
        tv_first = findViewById(R.id.tv_first);
        sideBar.setTextView(tv_first);
        sideBar.setVisibility(View.VISIBLE);
        pinyinComparator = PinyinComparatorMaster.getInstance();
        // Jumps the list to the first entry whose section matches the touched letter, using its
        // first character; -1 means no entry starts with that letter, and the list is left where
        // it is.
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                int position = adapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    listView.setSelection(position);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Dropping the adapter here is what the pending group-list response checks for before
        // touching the views.
        if (adapter != null) {
            adapter = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onButtonClick(int position, View view, MemberInfo memberInfo) {
        String val;
        if ((memberInfo != null) && memberInfo.getId().equals(meId)) {
            return false;
        }
        if (isCreateGroup) {
            if (!sendCreateList.contains(memberInfo.getId())) {
                sendCreateList.add(memberInfo.getId());
            } else {
                sendCreateList.remove(memberInfo.getId());
            }
        } else if (isAddGroupMember) {
            if (!sendAddList.contains(memberInfo.getId())) {
                sendAddList.add(memberInfo.getId());
            } else {
                sendAddList.remove(memberInfo.getId());
            }
        } else if (isDeleteGroupMember) {
            if (!sendDeleteList.contains(memberInfo.getId())) {
                sendDeleteList.add(memberInfo.getId());
            } else {
                sendDeleteList.remove(memberInfo.getId());
            }
        } else if (isAddGroupMaster) {
            // The id is added only when absent and the member's admin level equals 100; in every
            // other case it is removed.
            if (!sendMasterList.contains(memberInfo.getId()) && memberInfo.getAdminLevel() == 100) {
                sendMasterList.add(memberInfo.getId());
            } else {
                sendMasterList.remove(memberInfo.getId());
            }
        } else if (isRedPackageGroup) {
            // A position of -1 returns at once with result code 200 and an empty memberId, the
            // same as confirming with nothing chosen.
            if (position == -1) {
                Intent intent = new Intent();
                intent.putExtra("memberId", "");
                setResult(200, intent);
                finish();
            } else {
                // The joined string is the list key, so a second tap rebuilds the same value and
                // removes it, as long as none of the four fields changed in between.
                val = memberInfo.getId() + "~" + memberInfo.getName()
                        + "~" + memberInfo.getDisplayName() + "~"
                        + memberInfo.getHead();

                if (!sendRedIdList.contains(val)) {
                    // A new entry is added only when the item's select flag is 1; with any other
                    // flag the tap leaves the list unchanged.
                    if (memberInfo.getSelect() == 1)
                        sendRedIdList.add(val);
                } else {
                    sendRedIdList.remove(val);
                }
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_left:
                // Opens AddFriendActivity and leaves this screen open.
                Intent intent = new Intent(this, AddFriendActivity.class);
                startActivity(intent);
                break;
            case R.id.text_right:
                // Each mode below first rejects an empty selection with a toast and keeps the
                // confirm text clickable, so the user can pick and confirm again.
                if (isCreateGroup) {
                    if (sendCreateList.size() > 0) {
                        mHeadRightText.setClickable(true);
                        Intent createIntent = new Intent(this, GroupCreateActivity.class);
                        // The id list is passed as a Serializable extra and this screen closes, so
                        // GroupCreateActivity takes over the group creation.
                        createIntent.putExtra("GroupMember", (Serializable) sendCreateList);
                        startActivity(createIntent);
                        finish();
                    } else {
                        NToast.shortToast(mContext, "\u8bf7\u81f3\u5c11\u9080\u8bf7\u4e00\u4f4d\u597d\u53cb\u521b\u5efa\u7fa4\u7ec4");
                        mHeadRightText.setClickable(true);
                    }
                } else if (isAddGroupMember) {
                    if (sendAddList.size() == 0) {
                        NToast.shortToast(mContext, "\u8bf7\u81f3\u5c11\u9080\u8bf7\u4e00\u4f4d\u597d\u53cb");
                        mHeadRightText.setClickable(true);
                        return;
                    }
                    // Only here is a message collected: the dialog's edit callback receives the
                    // typed text and sends it with the invite, while the other two callbacks do
                    // nothing.
                    if (!isCreated && isInvitation) {
                        DialogWithYesOrNoUtils.getInstance().showInvitationDialog(this, "", "\u53d1\u9001", new DialogWithYesOrNoUtils.DialogCallBack() {
                            @Override
                            public void executeEvent() {

                            }


                            @Override
                            public void executeEditEvent(String editText) {
                                String ids;
                                StringBuffer sb = new StringBuffer();
                                for (String item : sendAddList) {
                                    sb.append(item + ",");
                                }
                                // Drops the trailing comma left by the loop; the list was checked
                                // non-empty above, so the string has at least one character.
                                // Example: ids a and b give "a,b," and then "a,b".
                                ids = sb.toString().substring(0, sb.toString().length() - 1);

                                doInviteJoinGroup(ids, editText);
                            }

                            @Override
                            public void updatePassword(String oldPassword, String newPassword) {

                            }
                        });
                    } else {
                        String ids;
                        StringBuffer sb = new StringBuffer();
                        for (String item : sendAddList) {
                            sb.append(item + ",");
                        }
                        ids = sb.toString().substring(0, sb.toString().length() - 1);

                        // Without the dialog the invite goes out with a null message.
                        doInviteJoinGroup(ids, null);
                    }

                } else if (isDeleteGroupMember) {
                    if (sendDeleteList.size() == 0) {
                        NToast.shortToast(mContext, "\u8bf7\u81f3\u5c11\u9009\u62e9\u4e00\u4f4d\u7fa4\u6210\u5458");
                        mHeadRightText.setClickable(true);
                        return;
                    }
                    String ids;
                    StringBuffer sb = new StringBuffer();
                    for (String item : sendDeleteList) {
                        sb.append(item + ",");
                    }
                    // Same comma joining as for invites, e.g. ids x, y, z become "x,y,z".
                    ids = sb.toString().substring(0, sb.toString().length() - 1);

                    doKickGroup(ids);
                } else if (isAddGroupMaster) {
                    if (sendMasterList.size() == 0) {
                        NToast.shortToast(mContext, "\u8bf7\u81f3\u5c11\u9009\u62e9\u4e00\u4f4d\u7fa4\u6210\u5458");
                        mHeadRightText.setClickable(true);
                        return;
                    }
                    String ids;
                    StringBuffer sb = new StringBuffer();
                    for (String item : sendMasterList) {
                        sb.append(item + ",");
                    }
                    // This list also holds the members who already had admin level 100 when the
                    // group list loaded, unless they were tapped off.
                    ids = sb.toString().substring(0, sb.toString().length() - 1);

                    doAddMaster(ids);
                } else if (isRedPackageGroup) {
                    // Both branches finish with result code 200; an empty selection returns an
                    // empty memberId.
                    if (sendRedIdList.size() == 0) {
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("memberId", "");
                        setResult(200, resultIntent);
                        finish();
                    } else {
                        StringBuffer sb = new StringBuffer();
                        for (String item : sendRedIdList) {
                            sb.append(item + ",");
                        }
                        String ids = "";
                        // Entries are joined with commas, so two picks give
                        // "id1~n1~d1~h1,id2~n2~d2~h2"; each entry keeps its own tildes.
                        if (sb.length() > 0) {
                            ids = sb.toString().substring(0, sb.toString().length() - 1);
                        }
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("memberId", ids);
                        setResult(200, resultIntent);
                        finish();
                    }
                }
                break;
        }
    }

    /**
     * 得到好友
     */
    private void doGetFriend() {
        // The group members are looked up even when not adding members, but their ids are only
        // used to filter the friend list in mode 101.
        List<Friend> list = SealUserInfoManager.getInstance().getFriends();
        List<GroupMember> groupMembers = SealUserInfoManager.getInstance().getGroupMembers(groupId);
        List<String> memberIds = new ArrayList<>();
        if (groupMembers != null) {
            for (GroupMember item : groupMembers) {
                memberIds.add(item.getUserId());
            }
        }

        // An empty friend list shows the no-data view and leaves the adapter without a listener.
        if (list.size() == 0) {
            isData.setVisibility(View.VISIBLE);
            return;
        }

        for (Friend item : list) {
            if (typeId == 101) {
                if (memberIds.contains(item.getUserId())) {
                    continue;
                }
            }
            String id = item.getUserId();
            String name = item.getName();
            String displayName = item.getDisplayName();
            String head = item.getHead();
            String letters = item.getLetters();
            // Friends are built with admin level 0 and select flag 0; their letters come from the
            // stored friend, whereas the group list computes them from the name.
            MemberInfo memberInfo = new MemberInfo(id, name, displayName, head, letters, 0, 0);
            memberInfoList.add(memberInfo);
        }

        // Sorting must happen before the adapter update, since the side bar jumps depend on the
        // letter order the adapter sees.
        Collections.sort(memberInfoList, pinyinComparator);

        adapter.updateListView(memberInfoList, typeId);
        adapter.setOnItemButtonClick(this);
    }

    /**
     * 得到群组成员
     */
    private void doGetGroupUser() {
        // The loading dialog shown here is dismissed in both the success and error listeners; the
        // token listener does not dismiss it.
        LoadDialog.show(mContext);
        String loginToken = sp.getString("loginToken", "");
        JSONObject jsonParams = new JSONObject();
        try {
            // The request body carries the message type, the stored login token and the group id;
            // a JSON error is only printed and the request is still sent.
            jsonParams.put("msg_type", "group_userlist");
            jsonParams.put("token", loginToken);
            jsonParams.put("groupId", groupId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonRequest<GroupMemberListResultTO> mGroupResultRequest = new JsonRequest<GroupMemberListResultTO>(Request.Method.POST, Api.BASE_URI, new Response.Listener<GroupMemberListResultTO>() {
            @Override
            public void onResponse(GroupMemberListResultTO result) {

                LoadDialog.dismiss(mContext);
                // The screen was left before the answer came: onDestroy has dropped the adapter.
                if (adapter == null) {
                    return;
                }
                ArrayList<GroupMemberListDataTO> netList = result.getData();
                // An empty server list shows the no-data view and leaves memberInfoList unchanged.
                if (netList.size() == 0) {
                    isData.setVisibility(View.VISIBLE);
                    return;
                }
                // The list is replaced rather than cleared, so the search filter then reads the
                // server members.
                memberInfoList = new ArrayList<>();
                for (GroupMemberListDataTO item : netList) {
                    //去除红包自己，去除退群者与群主
                    if ((isRedPackageGroup && meId.equals(item.getId()))
                            || (isDeleteGroupMember && (meId.equals(item.getId()) || item.getAdminLevel() == 100))) {
                        continue;
                    }
                    // A member who is also a friend with a display name gets that name; all others
                    // get an empty display name.
                    Friend friend = SealUserInfoManager.getInstance().getFriendByID(item.getId());
                    String id = item.getId();
                    String name = item.getName();
                    String displayName = "";
                    if (friend != null && friend.isDisplayName()) {
                        displayName = friend.getDisplayName();
                    }
                    String head = item.getHead();
                    // Sort letters are derived from the member's name through CharacterParser, so
                    // the pinyin comparator and the side bar work on the same spelling.
                    String letters = CharacterParser.getInstance().getSpelling(name);
                    int adminLevel;
                    // The server's admin level is reduced to a flag: 100 becomes 1 and every other
                    // value 0.
                    if (item.getAdminLevel() == 100) {
                        adminLevel = 1;
                    } else {
                        adminLevel = 0;
                    }
                    if (adminLevel == 1) {
                        // Members with flag 1 start out selected in the admin list; because a
                        // reload replaces memberInfoList but not this list, a second response
                        // would add their ids again.
                        sendMasterList.add(id);
                    }
                    MemberInfo memberInfo = new MemberInfo(id, name, displayName, head, letters, adminLevel, 0);
                    memberInfoList.add(memberInfo);
                }
                Collections.sort(memberInfoList, pinyinComparator);
                adapter.updateListView(memberInfoList, typeId);
                adapter.setOnItemButtonClick(SelectMemberListActivity.this);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LoadDialog.dismiss(mContext);
                // Any network error only shows the Volley message; the list stays as it was and
                // the screen stays open.
                Toast.makeText(SelectMemberListActivity.this, volleyError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, new TokenListener() {
            @Override
            public void token() {
                // When the token is rejected, a toast is shown and the login screen opens, but
                // this screen is not closed.
                MyToastUtil.show(mContext, "\u767b\u5f55\u5df2\u8fc7\u671f\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55");
                LoginActivity.actionActivity(mContext);
            }
        }, jsonParams, GroupMemberListResultTO.class);
        RequestManager.startRequest(getApplicationContext(), mGroupResultRequest);
    }

    /**
     * Sends an invite for the comma-joined ids; on success it returns result code 101 with the
     * selected id list under newAddMember and closes.
     */
    private void doInviteJoinGroup(String ids, String message) {
        LoadDialog.show(mContext);
        String loginToken = sp.getString("loginToken", "");
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("msg_type", "group_invite_join");
            jsonParams.put("token", loginToken);
            jsonParams.put("groupId", groupId);
            jsonParams.put("ids", ids);
            // With a null message, org.json's put removes the key, so the request carries no
            // message field.
            jsonParams.put("message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonRequest<BaseTO> mAddMemberRequest = new JsonRequest<BaseTO>(Request.Method.POST, Api.BASE_URI, new Response.Listener<BaseTO>() {
            @Override
            public void onResponse(BaseTO result) {
                LoadDialog.dismiss(mContext);
                NToast.shortToast(mContext, "\u6dfb\u52a0\u6210\u529f");
                Intent intent = new Intent();
                intent.putExtra("newAddMember", (Serializable) sendAddList);
                setResult(101, intent);
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LoadDialog.dismiss(mContext);
                Toast.makeText(SelectMemberListActivity.this, volleyError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, new TokenListener() {
            @Override
            public void token() {
                MyToastUtil.show(mContext, "\u767b\u5f55\u5df2\u8fc7\u671f\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55");
                LoginActivity.actionActivity(mContext);
            }
        }, jsonParams, BaseTO.class);
        RequestManager.startRequest(getApplicationContext(), mAddMemberRequest);
    }

    /**
     * Removes the comma-joined ids from the group; on success it returns result code 102 with the
     * removed ids under deleteMember, so the caller can update its own member list.
     */
    private void doKickGroup(String ids) {
        LoadDialog.show(mContext);
        String loginToken = sp.getString("loginToken", "");
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("msg_type", "group_kick");
            jsonParams.put("token", loginToken);
            jsonParams.put("groupId", groupId);
            jsonParams.put("ids", ids);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonRequest<BaseTO> mDeleteMemberRequest = new JsonRequest<BaseTO>(Request.Method.POST, Api.BASE_URI, new Response.Listener<BaseTO>() {
            @Override
            public void onResponse(BaseTO result) {
                LoadDialog.dismiss(mContext);
                NToast.shortToast(mContext, "\u79fb\u9664\u6210\u529f");
                Intent intent = new Intent();
                intent.putExtra("deleteMember", (Serializable) sendDeleteList);
                setResult(102, intent);
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LoadDialog.dismiss(mContext);
                Toast.makeText(SelectMemberListActivity.this, volleyError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, new TokenListener() {
            @Override
            public void token() {
                MyToastUtil.show(mContext, "\u767b\u5f55\u5df2\u8fc7\u671f\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55");
                LoginActivity.actionActivity(mContext);
            }
        }, jsonParams, BaseTO.class);
        RequestManager.startRequest(getApplicationContext(), mDeleteMemberRequest);
    }

    /**
     * Sends the admin id list built in onClick; on success it closes without setting a result, so
     * the caller gets no data back.
     */
    private void doAddMaster(String ids) {
        LoadDialog.show(mContext);
        String loginToken = sp.getString("loginToken", "");
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("msg_type", "group_update_admin");
            jsonParams.put("token", loginToken);
            jsonParams.put("groupId", groupId);
            jsonParams.put("ids", ids);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonRequest<BaseTO> mAddMasterRequest = new JsonRequest<BaseTO>(Request.Method.POST, Api.BASE_URI, new Response.Listener<BaseTO>() {
            @Override
            public void onResponse(BaseTO result) {
                LoadDialog.dismiss(mContext);
                Toast.makeText(SelectMemberListActivity.this, "\u66f4\u65b0\u6210\u529f", Toast.LENGTH_SHORT).show();
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LoadDialog.dismiss(mContext);
                Toast.makeText(SelectMemberListActivity.this, volleyError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, new TokenListener() {
            @Override
            public void token() {
                MyToastUtil.show(mContext, "\u767b\u5f55\u5df2\u8fc7\u671f\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55");
                LoginActivity.actionActivity(mContext);
            }
        }, jsonParams, BaseTO.class);
        RequestManager.startRequest(getApplicationContext(), mAddMasterRequest);
    }
}
