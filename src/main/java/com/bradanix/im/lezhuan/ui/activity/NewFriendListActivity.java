/*
 * Lists friend applications. onCreate loads them with a friend_apply_list request, keeps the full
 * reply in list and shows it through NewFriendListAdapter. The search box filters a copy of that
 * list by name. The adapter reports item button presses to onButtonClick: status 11 sends an
 * agreeing friend_reply, and any other status opens UserDetailActivity. After an agreement
 * succeeds, the friend is saved locally and RongIM's user cache is refreshed. A notice is then
 * sent into the private conversation, update_friend is broadcast, and the list is reloaded.
 */
package com.bradanix.im.lezhuan.ui.activity;

import android.content.Intent;
import android.net.Uri;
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
import com.bradanix.im.lezhuan.network.Api;
import com.bradanix.im.lezhuan.network.RequestManager;
import com.bradanix.im.lezhuan.network.TokenListener;
import com.bradanix.im.lezhuan.network.request.JsonRequest;
import com.bradanix.im.lezhuan.network.to.BaseTO;
import com.bradanix.im.lezhuan.network.to.NewFriendListDataTO;
import com.bradanix.im.lezhuan.network.to.NewFriendListResultTO;
import com.bradanix.im.lezhuan.server.broadcast.BroadcastManager;
import com.bradanix.im.lezhuan.server.pinyin.CharacterParser;
import com.bradanix.im.lezhuan.server.utils.CommonUtils;
import com.bradanix.im.lezhuan.server.utils.NToast;
import com.bradanix.im.lezhuan.server.widget.LoadDialog;
import com.bradanix.im.lezhuan.ui.adapter.NewFriendListAdapter;
import com.bradanix.im.lezhuan.utils.MyToastUtil;

import io.rong.imkit.RongIM;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;
import io.rong.message.InformationNotificationMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NewFriendListActivity extends BaseActivity implements NewFriendListAdapter.OnItemButtonClick, View
        .OnClickListener {

    private ListView listview;
    private NewFriendListAdapter adapter;
    private TextView isData;
    private EditText et_search;
    /**
     * Holds the unfiltered server reply, which searches filter against; it stays null until the
     * first reply arrives.
     */
    private List<NewFriendListDataTO> list;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_friend_list);
        setTitle("新朋友");
        initView();
        if (!CommonUtils.isNetworkConnected(mContext)) {
            NToast.shortToast(mContext, R.string.check_network);
            return;
        }
        getData();
    }

    protected void initView() {
        listview = findViewById(R.id.listview);
        isData= findViewById(R.id.isData);
        et_search = findViewById(R.id.et_search);
        adapter = new NewFriendListAdapter(mContext);
        listview.setAdapter(adapter);
        et_search.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke rebuilds the adapter's contents from list, so filters never
                // stack on one another.
                String data = s.toString();
                // Clearing the box restores the whole list rather than an empty result.
                if (data.length() == 0) {
                    adapter.removeAll();
                    adapter.addData(list);
                    adapter.notifyDataSetChanged();
                } else {
                    List<NewFriendListDataTO> datas = new ArrayList<>();
                    // 列表尚未加载时没有可筛选的数据
                    if (list != null) {
                        for (int i = 0; i < list.size(); i++) {
                            // The match is a case-insensitive substring check. For example, typing
                            // "ab" keeps "Abc" and "cAB" but not "a b".
                            if (list.get(i).getName().toUpperCase().contains(data.toUpperCase())) {
                                datas.add(list.get(i));
                            }
                        }
                    }
                    adapter.removeAll();
                    adapter.addData(datas);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Sent once, when the views are set up, so opening this screen is announced to whichever
        // receivers listen for "address_red_close".
        BroadcastManager.getInstance(mContext).sendBroadcast("address_red_close");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onButtonClick(int position, View view, NewFriendListDataTO friend) {
        // Status 11 is the only value that triggers the agree request; every other status just
        // opens the applicant's detail page with their uid.
        if (friend.getStatus() == 11) {
            doAgreeFriend(friend);
        } else {
            Intent intent = new Intent(mContext, UserDetailActivity.class);
            intent.putExtra("userId", friend.getFriendUid());
            startActivity(intent);
        }
        return false;
    }

    /**
     * 打开添加好友页面
     */
    @Override
    public void onClick(View v) {
        // The add-friend screen is started for a result with request code 0.
        Intent intent = new Intent(this, AddFriendActivity.class);
        startActivityForResult(intent, 0);
    }

    private void getData() {
        // The loading dialog is dismissed in both the success and error callbacks.
        LoadDialog.show(mContext);
        String loginToken = sp.getString("loginToken", "");
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("msg_type", "friend_apply_list");
            jsonParams.put("token", loginToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonRequest<NewFriendListResultTO> request = new JsonRequest<NewFriendListResultTO>
                (Request.Method.POST,
                        Api.BASE_URI, new Response.Listener<NewFriendListResultTO>() {
                    @Override
                    public void onResponse(NewFriendListResultTO response) {
                        LoadDialog.dismiss(mContext);
                        // Replacing list with the fresh reply makes later searches filter the
                        // current data rather than a stale copy.
                        list = response.getData();
                        adapter.removeAll();
                        adapter.addData(response.getData());
                        adapter.notifyDataSetChanged();
                        // The adapter's button callback is attached after each load, pointing back
                        // to this activity.
                        adapter.setOnItemButtonClick(NewFriendListActivity.this);
                        //为空的时候,显示
                        isData.setVisibility(list.size() > 0 ? View.GONE : View.VISIBLE);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LoadDialog.dismiss(mContext);
                        Toast.makeText(NewFriendListActivity.this, error.getMessage(), Toast
                                .LENGTH_SHORT).show();
                    }
                }, new TokenListener() {
                    @Override
                    public void token() {
                        MyToastUtil.show(mContext, "登录已过期，请重新登录");
                        LoginActivity.actionActivity(mContext);
                    }
                }, jsonParams, NewFriendListResultTO.class);
        RequestManager.startRequest(getApplicationContext(), request);
    }

    private void doAgreeFriend(final NewFriendListDataTO friend) {
        // friend is final because the response callback below reads its uid, name and avatar after
        // the request completes.
        LoadDialog.show(mContext);
        String loginToken = sp.getString("loginToken", "");
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("msg_type", "friend_reply");
            jsonParams.put("token", loginToken);
            jsonParams.put("friendId", friend.getFriendUid());
            jsonParams.put("answer", "0");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonRequest<BaseTO> request = new JsonRequest<BaseTO>(Request.Method.POST,
                Api.BASE_URI, new Response.Listener<BaseTO>() {
            @Override
            public void onResponse(BaseTO response) {
                LoadDialog.dismiss(mContext);
                String name = friend.getName();
                // The name's pinyin spelling is computed so the stored Friend carries a sortable
                // spelling alongside the display name.
                String namePinyin = CharacterParser.getInstance().getSpelling(name);
                // The friend's avatar string is stored both parsed as a Uri and as raw text; the
                // four remaining text fields are left empty.
                SealUserInfoManager.getInstance().addFriend(new
                        Friend(friend.getFriendUid(), friend.getName(), Uri.parse(friend.getHead()),
                        friend.getHead(), "", "", "", "", namePinyin));
                NToast.shortToast(mContext, "已同意好友关系");
                // Refreshing RongIM's cache makes chat screens show the new friend's name and
                // avatar without waiting for another lookup.
                RongIM.getInstance().refreshUserInfoCache(new UserInfo(friend.getFriendUid(),
                        friend.getName(), Uri.parse(friend.getHead())));
                //发消息到会话列表
                Message message;
                // The notice goes into the private conversation whose target is the friend's uid,
                // so a conversation appears in the chat list.
                message = Message.obtain(friend.getFriendUid(), Conversation.ConversationType.PRIVATE,
                        InformationNotificationMessage.obtain("咱们已经是好友了，快来聊天吧~"));
                // All three send callbacks are empty, so the outcome of the notice does not affect
                // the rest of this handler.
                RongIM.getInstance().sendMessage(message, null, null, new IRongCallback.ISendMessageCallback() {
                    @Override
                    public void onAttached(Message message) {
                    }

                    @Override
                    public void onSuccess(Message message) {
                    }

                    @Override
                    public void onError(Message message, RongIMClient.ErrorCode errorCode) {
                    }
                });
                // Listeners for "update_friend" are told the friend set changed before the list
                // here is reloaded.
                BroadcastManager.getInstance(mContext).sendBroadcast("update_friend");
                // Reloading fetches the applications again so the accepted item shows its new
                // status.
                getData();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LoadDialog.dismiss(mContext);
                Toast.makeText(NewFriendListActivity.this, error.getMessage(), Toast
                        .LENGTH_SHORT).show();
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
}
