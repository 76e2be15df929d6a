/*
 * Lists the device's address book, sorted by pinyin, and lets the user pick contacts to invite by
 * SMS. onCreate builds the list, search box and side bar, then loads the address book through
 * getData only when the network is up. Row buttons toggle numbers in sendPhoneList, and the invite
 * bar is visible only while that list is non-empty. Tapping the bar opens the SMS app addressed to
 * every picked number, with an invitation text and the share link.
 */
package com.bradanix.im.lezhuan.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.model.PhoneInfo;
import com.bradanix.im.lezhuan.network.Api;
import com.bradanix.im.lezhuan.server.pinyin.PinyinComparatorPhoneInfo;
import com.bradanix.im.lezhuan.server.pinyin.SideBar;
import com.bradanix.im.lezhuan.server.utils.CommonUtils;
import com.bradanix.im.lezhuan.server.utils.NToast;
import com.bradanix.im.lezhuan.server.utils.PhoneUtil;
import com.bradanix.im.lezhuan.ui.adapter.PhoneInvitationListAdapter;
import com.bradanix.im.lezhuan.wxapi.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PhoneInvitationListActivity extends BaseActivity implements PhoneInvitationListAdapter.OnItemButtonClick, View.OnClickListener {

    private SideBar sideBar;
    private TextView tv_first;
    /**
     * Picked numbers in the order they were tapped. A number is added only when it is not already
     * present, so none appears twice.
     */
    private List<String> sendPhoneList = new ArrayList<>();
    /**
     * Starts empty so the search box works before, or without, getData. It is replaced by the
     * address-book list in getData.
     */
    private List<PhoneInfo> phoneInfoList = new ArrayList<>();
    private PinyinComparatorPhoneInfo pinyinComparator;
    private ListView listview;
    private EditText et_search;
    private PhoneInvitationListAdapter adapter;
    private LinearLayout ll_invitation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_invitation_list);
        setTitle("邀请手机联系人");
        initView();
        initSideBar();
        if (!CommonUtils.isNetworkConnected(mContext)) {
            NToast.shortToast(mContext, R.string.check_network);
            return;
        }
        getData();
    }

    protected void initView() {
        ll_invitation = findViewById(R.id.ll_invitation);
        listview = findViewById(R.id.listview);
        et_search = findViewById(R.id.et_search);
        adapter = new PhoneInvitationListAdapter(mContext);
        listview.setAdapter(adapter);
        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                List<PhoneInfo> list = new ArrayList<>();
                for (PhoneInfo item : phoneInfoList) {
                    // Digit queries match the number and other queries match the name, both
                    // ignoring case. An empty query shows the full list.
                    if (Utils.isNumer(s.toString())) {
                        if (item.getTelPhone().toUpperCase().contains(s.toString().toUpperCase())) {
                            list.add(item);
                        }
                    } else {
                        if (item.getName().toUpperCase().contains(s.toString().toUpperCase())) {
                            list.add(item);
                        }
                    }
                }
                // The adapter is cleared before the new list is passed in, then notified once
                // after the update.
                adapter.removeAll();
                if (s == null || s.toString().length() == 0) {
                    adapter.updateListView(phoneInfoList);
                } else {
                    adapter.updateListView(list);
                }
                adapter.notifyDataSetChanged();
                adapter.setOnItemButtonClick(PhoneInvitationListActivity.this);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        ll_invitation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Joins the picked numbers and drops the trailing comma. For example, 139… and
                // 137… give "smsto:139…,137…".
                StringBuffer sb = new StringBuffer();
                for (String item : sendPhoneList) {
                    sb.append(item + ",");
                }
                // SENDTO with an smsto: URI hands the message to the SMS app, and the sms_body
                // extra pre-fills the invitation text.
                Intent sendIntent = new Intent("android.intent.action.SENDTO");
                sendIntent.setData(Uri.parse("smsto:" + sb.toString().substring(0, sb.toString().length() - 1)));
                sendIntent.putExtra("sms_body", "我正在使用乐转,一款为有共同兴趣爱好用户打造的聊天交友工具。下载地址 " + Api.SHARE_URL+"?fid=2");
                startActivity(sendIntent);
            }
        });

    }

    private void initSideBar() {
        sideBar = findViewById(R.id.sidebar);
        tv_first = findViewById(R.id.tv_first);
        sideBar.setTextView(tv_first);
        sideBar.setVisibility(View.VISIBLE);
        pinyinComparator = PinyinComparatorPhoneInfo.getInstance();
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                int position = adapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    listview.setSelection(position);
                }
            }
        });
    }

    /**
     * Reads the address book, sorts it in place with the pinyin comparator and shows it. It runs
     * only from onCreate when online.
     */
    private void getData() {
        PhoneUtil phoneUtil = new PhoneUtil(this);
        phoneInfoList = phoneUtil.getPhone();
        Collections.sort(phoneInfoList, pinyinComparator);
        adapter.updateListView(phoneInfoList);
        adapter.setOnItemButtonClick(PhoneInvitationListActivity.this);
    }

    @Override
    protected void onDestroy() {
        if (adapter != null) {
            adapter = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onButtonClick(int position, View view, PhoneInfo info) {
        // Toggles selection. A number is added only if it is not yet picked and its status is 1;
        // otherwise it is removed. A contact with any other status is never added, and removing a
        // number that is absent changes nothing.
        if (!sendPhoneList.contains(info.getTelPhone()) && info.getStatus()==1) {
            sendPhoneList.add(info.getTelPhone());
        } else {
            sendPhoneList.remove(info.getTelPhone());
        }
        // Hides the invite bar when nothing is picked.
        ll_invitation.setVisibility(sendPhoneList.size()==0?View.GONE:View.VISIBLE);
        return false;
    }

    @Override
    public void onClick(View v) {
        // Opens AddFriendActivity.
        Intent intent = new Intent(this,AddFriendActivity.class);
        startActivity(intent);
    }
}
