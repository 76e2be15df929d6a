/*
 * Shows which numbers in the device's address book belong to registered users and lets the user
 * send any of them a friend request. onCreate reads the signed-in number, then sets up the list,
 * search box and letter side bar. Only when the network is up does it call getData. getData joins
 * the address-book numbers into a comma list and posts it as a contact_syn message. The reply's
 * contacts are renamed from the address book, stripped of the user's own entry, sorted by pinyin
 * and handed to the adapter. A row button calls addFriend, and a successful friend_add reloads the
 * whole list through getData.
 */
package com.bradanix.im.lezhuan.ui.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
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
import com.bradanix.im.lezhuan.model.ContactResponse;
import com.bradanix.im.lezhuan.model.PhoneInfo;
import com.bradanix.im.lezhuan.network.Api;
import com.bradanix.im.lezhuan.network.RequestManager;
import com.bradanix.im.lezhuan.network.TokenListener;
import com.bradanix.im.lezhuan.network.request.JsonRequest;
import com.bradanix.im.lezhuan.network.to.BaseTO;
import com.bradanix.im.lezhuan.network.to.ContactPhoneResultTO;
import com.bradanix.im.lezhuan.server.pinyin.CharacterParser;
import com.bradanix.im.lezhuan.server.pinyin.PinyinComparatorContact;
import com.bradanix.im.lezhuan.server.pinyin.SideBar;
import com.bradanix.im.lezhuan.server.utils.CommonUtils;
import com.bradanix.im.lezhuan.server.utils.NToast;
import com.bradanix.im.lezhuan.server.utils.PhoneUtil;
import com.bradanix.im.lezhuan.server.widget.LoadDialog;
import com.bradanix.im.lezhuan.ui.adapter.PhoneContactListAdapter;
import com.bradanix.im.lezhuan.utils.MyToastUtil;
import com.bradanix.im.lezhuan.wxapi.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneContactListActivity extends BaseActivity implements PhoneContactListAdapter.OnItemButtonClick {

    private SideBar sideBar;
    private TextView tv_first;
    /**
     * Full, unfiltered set of matched contacts. It is replaced on each server reply, and the
     * search box filters it without changing it. It starts empty, so typing before the reply
     * arrives lists nothing.
     */
    private List<ContactResponse> contactList = new ArrayList<>();
    /**
     * Address-book entries read by getPhoneList. onResponse looks up display names here, so
     * getData must call getPhoneList before sending the request.
     */
    private List<PhoneInfo> phoneInfoList;
    private PinyinComparatorContact pinyinComparator;
    private ListView listview;
    private EditText et_search;
    private PhoneContactListAdapter adapter;
    private TextView isData;
    /**
     * Signed-in number. It keeps the user's own number out of the request, removes the user from
     * the results and is passed to the adapter on every update.
     */
    private String myPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before initView and getData because getPhoneList compares against it. When nothing
        // is stored it is "", so only an address-book entry with an empty number would be skipped.
        myPhone = sp.getString("loginPhone","");
        setContentView(R.layout.activity_phone_contact_list);
        setTitle("手机通讯录匹配");
        initView();
        initSideBar();
        // Offline, nothing is requested, and the list and contactList stay empty until the screen
        // is opened again.
        if (!CommonUtils.isNetworkConnected(mContext)) {
            NToast.shortToast(mContext, R.string.check_network);
            return;
        }
        getData();
    }

    protected void initView() {
        listview = findViewById(R.id.listview);
        et_search = findViewById(R.id.et_search);
        isData = findViewById(R.id.isData);

        adapter = new PhoneContactListAdapter(mContext);
        listview.setAdapter(adapter);
        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A query that Utils.isNumer accepts is matched against the number, and any other
                // query against the address-book name, both ignoring case. For example, "138"
                // keeps every contact whose number contains 138, and "li" keeps "Li Lei".
                List<ContactResponse> list = new ArrayList<>();
                for (ContactResponse item : contactList) {
                    if (Utils.isNumer(s.toString())) {
                        if (item.getPhone().toUpperCase().contains(s.toString().toUpperCase())) {
                            list.add(item);
                        }
                    } else {
                        if (item.getPhoneName().toUpperCase().contains(s.toString().toUpperCase())) {
                            list.add(item);
                        }
                    }
                }
                // An empty query shows contactList itself rather than the filtered copy.
                if (s == null || s.toString().length() == 0) {
                    adapter.updateListView(contactList,myPhone);
                } else {
                    adapter.updateListView(list,myPhone);
                }
                // The click listener is set again after each update, so row buttons keep reaching
                // onButtonClick.
                adapter.setOnItemButtonClick(PhoneContactListActivity.this);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    private void initSideBar() {
        sideBar = findViewById(R.id.sidebar);
        tv_first = findViewById(R.id.tv_first);
        sideBar.setTextView(tv_first);
        sideBar.setVisibility(View.VISIBLE);
        pinyinComparator = PinyinComparatorContact.getInstance();
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // Only the first character of the touched letter is used. A result of -1 means no
                // row starts that section, and the list then stays where it is.
                int position = adapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    listview.setSelection(position);
                }
            }
        });
    }

    /**
     * Builds the comma-separated numbers sent to the server, leaving out the user's own number.
     * For example, entries 139…, 138… and 137… with own number 138… give "139…,137…". It returns
     * "" when the address book is empty or holds only the user's own number.
     */
    private String getPhoneList() {
        PhoneUtil phoneUtil = new PhoneUtil(this);
        phoneInfoList = phoneUtil.getPhone();
        if (phoneInfoList == null || phoneInfoList.size() == 0) {
            return "";
        }

        StringBuffer sb = new StringBuffer();
        for (PhoneInfo item : phoneInfoList) {
            if(!myPhone.equals(item.getTelPhone())){
                sb.append(item.getTelPhone() + ",");
            }
        }
        if (sb.length() == 0) {
            return "";
        }
        // Cuts the comma appended after the last number.
        return sb.substring(0, sb.toString().length() - 1);
    }

    @Override
    protected void onDestroy() {
        if (adapter != null) {
            adapter = null;
        }
        super.onDestroy();
    }

    /**
     * The id from the row is the user id sent in friend_add. This method always returns false.
     */
    @Override
    public boolean onButtonClick(int position, View view, int id) {
        addFriend(id);
        return false;
    }

    private void getData() {
        // When there is no number to send, it returns before showing the loading dialog, so no
        // dialog is left open.
        String phoneList = getPhoneList();
        if (TextUtils.isEmpty(phoneList)) {
            return;
        }
        LoadDialog.show(mContext);
        // The token comes from the "config" preferences and is "" when none is stored.
        SharedPreferences sharedPreferences = getSharedPreferences("config", MODE_PRIVATE);
        String token = sharedPreferences.getString("loginToken", "");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("msg_type", "contact_syn");
            jsonObject.put("token", token);
            jsonObject.put("contacts", phoneList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonRequest<ContactPhoneResultTO> request = new JsonRequest<>(Request.Method.POST, Api.BASE_URI, new Response.Listener<ContactPhoneResultTO>() {
            @Override
            public void onResponse(ContactPhoneResultTO result) {
                LoadDialog.dismiss(mContext);
                // An empty reply shows the no-data view and leaves the current list as it was.
                if (result.getData().size() == 0) {
                    isData.setVisibility(View.VISIBLE);
                    LoadDialog.dismiss(mContext);
                    return;
                }
                contactList = result.getData();
                ContactResponse myContact = null;
                // For each returned contact, an address-book entry with the same number supplies
                // the phone name. The letters come from the spelling of the first character of the
                // server-side name, not the phone name. When several entries share one number, the
                // last one wins.
                for (ContactResponse item : contactList) {
                    if(item.getPhone().equals(myPhone)){
                        myContact = item;
                    }
                    for (PhoneInfo phoneInfo : phoneInfoList) {
                        if (item.getPhone().equals(phoneInfo.getTelPhone())) {
                            item.setPhoneName(phoneInfo.getName());
                            item.setLetters(CharacterParser.getInstance().getSpelling(item.getName().substring(0, 1)));
                        }
                    }
                }
                // The own entry is removed after the loop, because removing it inside the for-each
                // would throw ConcurrentModificationException.
                if(myContact!=null){
                    contactList.remove(myContact);
                }
                // Sorted with the pinyin comparator before display, so search results and side-bar
                // jumps follow this order.
                Collections.sort(contactList, pinyinComparator);
                // The screen was left before the answer came: onDestroy has dropped the adapter.
                if (adapter == null) {
                    return;
                }
                adapter.updateListView(contactList,myPhone);
                adapter.setOnItemButtonClick(PhoneContactListActivity.this);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LoadDialog.dismiss(mContext);
                // A failed request only shows Volley's message. The previous list stays on screen.
                Toast.makeText(PhoneContactListActivity.this, volleyError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, new TokenListener() {
            @Override
            public void token() {
                MyToastUtil.show(mContext, "登录已过期，请重新登录");
                LoginActivity.actionActivity(mContext);
            }
        }, jsonObject, ContactPhoneResultTO.class);
        RequestManager.startRequest(getApplicationContext(), request);
    }

    /**
     * Posts friend_add for the given user id with empty content. On success it shows the server's
     * errorMsg text, then calls getData to read the address book and query the server again.
     */
    private void addFriend(final int id) {
        LoadDialog.show(mContext);
        SharedPreferences sharedPreferences = getSharedPreferences("config", MODE_PRIVATE);
        String token = sharedPreferences.getString("loginToken", "");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("msg_type", "friend_add");
            jsonObject.put("token", token);
            jsonObject.put("friendId", id);
            jsonObject.put("content", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonRequest<BaseTO> request = new JsonRequest<>(Request.Method.POST, Api.BASE_URI, new Response.Listener<BaseTO>() {
            @Override
            public void onResponse(BaseTO result) {
                LoadDialog.dismiss(mContext);
                Toast.makeText(PhoneContactListActivity.this,result.getErrorMsg(),Toast.LENGTH_SHORT).show();
                getData();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LoadDialog.dismiss(mContext);
                Toast.makeText(PhoneContactListActivity.this, volleyError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, new TokenListener() {
            @Override
            public void token() {
                MyToastUtil.show(mContext, "登录已过期，请重新登录");
                LoginActivity.actionActivity(mContext);
            }
        }, jsonObject, BaseTO.class);
        RequestManager.startRequest(getApplicationContext(), request);
    }

}
