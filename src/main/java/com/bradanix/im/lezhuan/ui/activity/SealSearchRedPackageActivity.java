/*
 * Lists the red-packet messages of one conversation and lets the user search them. onCreate reads
 * a SealSearchConversationResult and an "unclaimed only" flag from the intent, wires the list and
 * search box in initView, then initData asks RongIMClient for up to 500 history messages of that
 * conversation. In unclaimed mode the callback filters them straight into the adapter. Otherwise
 * they are only kept in messageList, and rows appear once typed text matches. Claim state is read
 * from shared preferences under "red_" plus the packet id, both when filtering and when drawing
 * rows. Tapping a row opens the conversation at that message.
 */
package com.bradanix.im.lezhuan.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradanix.im.lezhuan.App;
import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.model.SealSearchConversationResult;
import com.bradanix.im.lezhuan.redpackage.RedPackageMessage;
import com.bradanix.im.lezhuan.server.utils.CommonUtils;
import com.bradanix.im.lezhuan.server.utils.NToast;
import com.bradanix.im.lezhuan.ui.adapter.BaseAdapters;
import com.bradanix.im.lezhuan.utils.DateUtils;

import io.rong.imageloader.core.ImageLoader;
import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import java.util.ArrayList;
import java.util.List;

public class SealSearchRedPackageActivity extends BaseActivity {
    //是否只显示待领取的红包
    private boolean onlyUnclaimed = false;
    private ListView listView;
    private ListAdapter adapter;
    private LinearLayout ll_search;
    private EditText et_search;
    /**
     * Every fetched message is kept here; the search filter always scans this list, never the
     * adapter's current list.
     */
    private List<Message> messageList = new ArrayList<>();
    private SealSearchConversationResult mResult;

    /**
     * Only the result is passed, with no "type" extra, so screens opened this way run with
     * onlyUnclaimed false.
     */
    public static void actionActivity(Context context, SealSearchConversationResult result) {
        Intent intent = new Intent();
        intent.setClass(context, SealSearchRedPackageActivity.class);
        intent.putExtra("searchConversationResult", result);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_red_package);
        // Returning here comes after the layout is set but before mResult is read or the views are
        // wired, so the screen stays empty.
        if (!CommonUtils.isNetworkConnected(mContext)) {
            NToast.shortToast(mContext, R.string.check_network);
            return;
        }
        // The key must match the one written by actionActivity.
        mResult = getIntent().getParcelableExtra("searchConversationResult");
        onlyUnclaimed = getIntent().getBooleanExtra("type",false);
        initView();
        initData();
    }

    private void initView() {
        ll_search = findViewById(R.id.ll_search);
        listView = findViewById(R.id.listView);
        et_search = findViewById(R.id.et_search);
        adapter = new ListAdapter(this);
        listView.setAdapter(adapter);
        //输入监听
        et_search.addTextChangedListener(new TextWatcher() {
            //输入之前
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            //正在输入
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The keyword and both searched fields are upper-cased, so matching ignores case:
                // "ab" matches a message "xAbc".
                String keyword = s.toString().toUpperCase();
                List<Message> newList = new ArrayList<>();
                for (Message bean : messageList) {
                    // The cast holds because the history request below only asks for messages of
                    // the red-packet object name.
                    RedPackageMessage message = (RedPackageMessage) bean.getContent();
                    if (message.getMessage().toUpperCase().contains(keyword) || message.getFromName().toUpperCase().contains(keyword)) {
                        newList.add(bean);
                    }
                }
                adapter.removeAll();
                //如果为空  清空所有列表
                if (s == null || s.toString().length() == 0) {
                    adapter.updateListView(new ArrayList<Message>());
                } else {
                    adapter.updateListView(newList);
                }
                //刷新
                adapter.notifyDataSetChanged();
            }

            //输入之后
            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void initData() {
        //title
        if (!onlyUnclaimed) {
            setTitle("红包记录");
        } else {
            setTitle("待领取红包");
            //输入框
            ll_search.setVisibility(View.GONE);
        }
        // The login id decides below whether a packet was sent by or addressed to the current
        // user; it is empty if none is stored.
        final String userId = sp.getString("loginid","");
        final Conversation conversation = mResult.getConversation();
        // Asks for at most 500 messages of object name "LZ:RedPackageFaMsg" in this conversation;
        // results arrive asynchronously in the callback.
        RongIMClient.getInstance().getHistoryMessages(conversation.getConversationType(), conversation.getTargetId(), "LZ:RedPackageFaMsg", 0, 500, new RongIMClient.ResultCallback<List<io.rong.imlib.model.Message>>() {
            @Override
            public void onSuccess(List<Message> messages) {
                // With no messages the adapter keeps its empty list.
                if (messages == null || messages.size() == 0) {
                    return;
                }
                // Messages are appended, not replaced, so the search sees everything returned by
                // this call.
                messageList.addAll(messages);
                //判断类型 获取 未领取的红包数据 和判断 是群还是个人的
                if (onlyUnclaimed){
                    List<Message> list = new ArrayList<>();
                    for (Message message : messageList){
                        RedPackageMessage redMessage = (RedPackageMessage) message.getContent();
                        //判断红包是否领取
                        String redId = "red_"+redMessage.getRedPackageId();
                        if (sp.getBoolean(redId,false))
                            continue;
                        //如果单聊并且是自己发的 不存在
                        if (message.getSenderUserId().equals(userId) && conversation.getConversationType() == Conversation.ConversationType.PRIVATE)
                            continue;
                        //判断是群聊还是个人
                        if (TextUtils.isEmpty(redMessage.getToUid())){
                            list.add(message);
                        }else {
                            if (redMessage.getToUid().equals(userId)){
                                list.add(message);
                            }
                        }
                    }
                    adapter.updateListView(list);
                }
            }

            // Errors are ignored, leaving the list empty.
            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {

            }
        });


    }

    /**
     * Holder for one row's views, stored in the row's tag so recycled rows skip the findViewById
     * calls.
     */
    public class ListViewItem {
        private RelativeLayout rl_red_package;
        public ImageView img_head;
        public TextView tv_name;
        public TextView tv_time;
        public TextView tv_message;
        public TextView tv_state;
        public TextView tv_sign;
    }

    /**
     * Adapter showing the current filtered or unclaimed messages; its list is swapped wholesale by
     * updateListView.
     */
    public class ListAdapter extends BaseAdapters {
        private Context mContext;
        private List<Message> list = new ArrayList<>();

        public ListAdapter(Context mContext) {
            super(mContext);
            this.mContext = mContext;
        }

        @Override
        public int getCount() {
            return list != null ? list.size() : 0;
        }

        /**
         * Keeps the caller's list reference rather than copying it; the callers pass freshly built
         * lists.
         */
        public void updateListView(List<Message> list) {
            this.list = list;
            notifyDataSetChanged();
        }

        public List<Message> getList() {
            return list;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListViewItem holderView;
            // A null convertView means a new row is inflated and its holder built; otherwise the
            // holder from the recycled row is reused.
            if (convertView == null) {
                convertView = View.inflate(getApplicationContext(), R.layout.item_search_red_package, null);
                holderView = new ListViewItem();
                holderView.rl_red_package = convertView.findViewById(R.id.rl_red_package);
                holderView.img_head = convertView.findViewById(R.id.img_head);
                holderView.tv_name = convertView.findViewById(R.id.tv_name);
                holderView.tv_time = convertView.findViewById(R.id.tv_time);
                holderView.tv_message = convertView.findViewById(R.id.tv_message);
                holderView.tv_state = convertView.findViewById(R.id.tv_state);
                holderView.tv_sign = convertView.findViewById(R.id.tv_sign);
                convertView.setTag(holderView);
            } else {
                holderView = (ListViewItem) convertView.getTag();
            }
            final Message bean = list.get(position);
            final RedPackageMessage redBean = (RedPackageMessage) bean.getContent();
            //判断红包是否领取
            String redId = "red_"+redBean.getRedPackageId();
            // Claimed packets get the alternate background and the "claimed" label, so the same
            // row style is recomputed on every bind.
            if (sp.getBoolean(redId,false)){
                holderView.rl_red_package.setBackgroundResource(R.drawable.custom_redpackage_left2);
                holderView.tv_state.setText("已领取");
            }else {
                holderView.rl_red_package.setBackgroundResource(R.drawable.custom_redpackage_left);
                holderView.tv_state.setText("领取红包");
            }
            ImageLoader.getInstance().displayImage(redBean.getFromHead(), holderView.img_head, App.getHeadOptions());
            holderView.tv_name.setText(redBean.getFromName());
            holderView.tv_message.setText(redBean.getMessage());
            // The received time is turned into a string because DateUtils.timestamp2Date takes a
            // string timestamp.
            holderView.tv_time.setText(DateUtils.timestamp2Date("" + bean.getReceivedTime()));
            // The listener is set again on every bind so it captures this position's message, not
            // the one a recycled row last showed.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Conversation conversation = mResult.getConversation();
                    // Opens the conversation titled from the search result, positioned at the
                    // packet's sent time.
                    RongIM.getInstance().startConversation(mContext, conversation.getConversationType(), conversation.getTargetId(), mResult.getTitle(), bean.getSentTime());
                }
            });
            return convertView;
        }
    }
}
