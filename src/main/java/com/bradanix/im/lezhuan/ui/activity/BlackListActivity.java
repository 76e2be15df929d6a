/*
 * Shows the signed-in user's blacklist as an alphabetically indexed list. onCreate builds the list
 * and the side letter bar, then, if the network is up, getData posts a blacklist_list request with
 * the stored token. Each returned entry takes the local friend record's display name when one is
 * set, gets a first letter, and is sorted with the pinyin comparator before going to the adapter.
 * An empty or missing list shows the empty view instead. Touching a letter on the side bar asks
 * the adapter for the first row with that letter and scrolls there.
 */
package com.bradanix.im.lezhuan.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bradanix.im.lezhuan.App;
import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.SealUserInfoManager;
import com.bradanix.im.lezhuan.db.Friend;
import com.bradanix.im.lezhuan.model.MemberInfo;
import com.bradanix.im.lezhuan.network.Api;
import com.bradanix.im.lezhuan.network.RequestManager;
import com.bradanix.im.lezhuan.network.TokenListener;
import com.bradanix.im.lezhuan.network.request.JsonRequest;
import com.bradanix.im.lezhuan.network.to.BlackListDataTO;
import com.bradanix.im.lezhuan.network.to.BlackListResultTO;
import com.bradanix.im.lezhuan.server.pinyin.CharacterParser;
import com.bradanix.im.lezhuan.server.pinyin.PinyinComparatorMaster;
import com.bradanix.im.lezhuan.server.pinyin.SideBar;
import com.bradanix.im.lezhuan.server.utils.CommonUtils;
import com.bradanix.im.lezhuan.server.utils.NToast;
import com.bradanix.im.lezhuan.server.widget.LoadDialog;
import com.bradanix.im.lezhuan.server.widget.SelectableRoundedImageView;
import com.bradanix.im.lezhuan.ui.adapter.BaseAdapters;
import com.bradanix.im.lezhuan.utils.MyToastUtil;
import com.bradanix.im.lezhuan.utils.Utils;

import io.rong.imageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BlackListActivity extends BaseActivity {

    private TextView isData;
    private ListView listView;
    private MyBlackListAdapter adapter;
    private SideBar sideBar;
    private TextView tv_first;
    private PinyinComparatorMaster pinyinComparator;
    /**
     * Built fresh for each successful response and passed to the adapter by reference.
     */
    private List<MemberInfo> dataList;

    /**
     * Starts this screen from any context; no extras are passed.
     */
    public static void actionActivity(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, BlackListActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_back_list);
        setTitle("黑名单");
        initView();
        initSideBar();
        // Without a network only a toast is shown and no request is sent, so the adapter stays
        // empty.
        if (!CommonUtils.isNetworkConnected(mContext)) {
            NToast.shortToast(mContext, R.string.check_network);
            return;
        }
        getData();
    }

    private void initView() {
        isData = findViewById(R.id.isData);
        listView = findViewById(R.id.listView);
        adapter = new MyBlackListAdapter(mContext);
        listView.setAdapter(adapter);
    }

    private void initSideBar() {
        sideBar = findViewById(R.id.sideBar);
        tv_first = findViewById(R.id.tv_first);
        // The side bar shows the letter being touched in tv_first.
        sideBar.setTextView(tv_first);
        sideBar.setVisibility(View.VISIBLE);
        pinyinComparator = PinyinComparatorMaster.getInstance();
        //设置右侧触摸监听
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                //该字母首次出现的位置
                int position = adapter.getPositionForSection(s.charAt(0));
                // The touched letter is passed as its char code, so touching "B" asks for section
                // 66; -1 means no row starts with that letter, and the list does not move.
                if (position != -1) {
                    listView.setSelection(position);
                }
            }
        });
    }

    private void getData() {
        LoadDialog.show(mContext);
        // Token from the inherited preferences; an empty string is sent if none is stored.
        String loginToken = sp.getString("loginToken", "");
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("msg_type", "blacklist_list");
            jsonParams.put("token", loginToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonRequest<BlackListResultTO> request = new JsonRequest<>(Request.Method.POST, Api.BASE_URI,
                new Response.Listener<BlackListResultTO>() {
                    @Override
                    public void onResponse(BlackListResultTO result) {
                        LoadDialog.dismiss(mContext);
                        ArrayList<BlackListDataTO> list = result.getData();
                        if (list != null && list.size() != 0) {
                            dataList = new ArrayList<>();
                            for (BlackListDataTO item : list) {
                                // The local friend record can override the server name: a set
                                // display name wins, otherwise the server name is kept. Users with
                                // no local friend record keep the server name.
                                Friend f = SealUserInfoManager.getInstance().getFriendByID(item.getBlackUid());
                                String name = item.getName();
                                if (f != null) {
                                    if (f.isDisplayName()) { //本地备注姓名
                                        name = f.getDisplayName();
                                    } else { //真实姓名
                                        name = item.getName();
                                    }
                                }
                                // The letter key is "#" for an empty name; otherwise it is the
                                // first character of the spelling of the name's first character.
                                String fistChar = TextUtils.isEmpty(name) ? "#"
                                        : CharacterParser.getInstance().getSpelling(name.substring(0, 1)).substring(0, 1);
                                // The name fills both name fields of MemberInfo, and the two
                                // trailing ints are passed as 0.
                                MemberInfo memberInfo = new MemberInfo(item.getBlackUid(),
                                        name,
                                        name, item.getHead(), fistChar, 0, 0);
                                dataList.add(memberInfo);
                            }
                            if (result.getData().size() > 0) {
                                // Sorting before the adapter sees the list keeps rows with the
                                // same letter together, which getPositionForSection relies on to
                                // find the first row of a letter.
                                Collections.sort(dataList, pinyinComparator);
                                adapter.updateListView(dataList);
                            }
                        } else {
                            // Made visible only for a null or empty list; a later non-empty result
                            // does not hide it again here.
                            isData.setVisibility(View.VISIBLE);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LoadDialog.dismiss(mContext);
                Toast.makeText(mContext, volleyError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, new TokenListener() {
            @Override
            public void token() {
                MyToastUtil.show(mContext, "登录已过期，请重新登录");
                LoginActivity.actionActivity(mContext);
            }
        }, jsonParams, BlackListResultTO.class);

        RequestManager.startRequest(getApplicationContext(), request);
    }

    /**
     * 列表--黑名单成员
     */
    class MyBlackListAdapter extends BaseAdapters implements SectionIndexer {

        /**
         * Null until the first update; getCount and getItem treat null as an empty list.
         */
        private List<MemberInfo> list;

        public MyBlackListAdapter(Context context) {
            super(context);
        }

        /**
         * Replaces the list by reference and redraws.
         */
        public void updateListView(List<MemberInfo> list) {
            this.list = list;
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            MemberInfo bean = list.get(position);
            // Rows are recycled: a new view and holder are made only when no view is passed in;
            // otherwise the holder is read back from the tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_black_list, parent, false);
                viewHolder.tv_name = convertView.findViewById(R.id.tv_name);
                viewHolder.tv_letter = convertView.findViewById(R.id.tv_letter);
                viewHolder.img_head = convertView.findViewById(R.id.img_head);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            //根据position获取分类的首字母ASCLL码
            int section = getSectionForPosition(position);
            //如果当前位置等于该分类首字母的Char的位置，则认为是第一次出现
            if (position == getPositionForSection(section)) {
                // The header letter is shown only on the first row of each section. For example,
                // with sorted letters a, a, b, rows 0 and 2 get a header and row 1 hides it.
                String letter = bean.getLetters();
                if (!TextUtils.isEmpty(letter)) {
                    // A letter that fails Utils.isLetterDigitOrChinese is shown as "#"; otherwise
                    // the header shows its first character in upper case.
                    if (!Utils.isLetterDigitOrChinese(letter)) {
                        letter = "#";
                    } else {
                        letter = String.valueOf(letter.toUpperCase().charAt(0));
                    }
                }
                viewHolder.tv_letter.setText(letter);
                viewHolder.tv_letter.setVisibility(View.VISIBLE);
            } else {
                // GONE is set explicitly because a recycled row may still show a header from an
                // earlier position.
                viewHolder.tv_letter.setVisibility(View.GONE);
            }
            viewHolder.tv_name.setText(bean.getName());
            // The avatar is loaded through ImageLoader with the app's head display options.
            ImageLoader.getInstance().displayImage(bean.getHead(), viewHolder.img_head, App.getHeadOptions());
            return convertView;
        }

        @Override
        public int getCount() {
            if (list != null) {
                return list.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            if (list == null) {
                return null;
            }
            // An out-of-range position returns null rather than throwing.
            if (position >= list.size()) {
                return null;
            }
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so a given member's id changes when the list is re-sorted.
            return position;
        }

        @Override
        public Object[] getSections() {
            // No section labels are provided; sections are used only through the char codes below.
            return new Object[0];
        }

        @Override
        public int getPositionForSection(int sectionIndex) {
            // A linear scan for the first row whose upper-cased first letter equals sectionIndex
            // as a char code. For example, 66 matches a row with letters "b"; the result is -1
            // when no row matches.
            for (int i = 0; i < getCount(); i++) {
                String sortStr = list.get(i).getLetters();
                char firstChar = sortStr.toUpperCase().charAt(0);
                if (firstChar == sectionIndex) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public int getSectionForPosition(int position) {
            // A row's section is the char code of its upper-cased first letter, the same key that
            // getPositionForSection compares against.
            return list.get(position).getLetters().toUpperCase().charAt(0);
        }

        /**
         * Holds a row's views so recycled rows skip findViewById.
         */
        class ViewHolder {
            TextView tv_name;
            TextView tv_letter;
            SelectableRoundedImageView img_head;
        }
    }


}
