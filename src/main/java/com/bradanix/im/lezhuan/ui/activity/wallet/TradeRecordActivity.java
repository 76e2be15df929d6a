/*
 * Lists wallet transactions for one year in pages, filtered by three tabs: all, incoming and
 * outgoing. onCreate binds the views, selects the all tab and loads page 1. Tab clicks,
 * pull-to-refresh and load-more all call doGetData, which posts a trade_all, trade_all_in or
 * trade_all_out query and, on reply, replaces or extends the ListAdapter's list. The fields mType,
 * mPage and hasMore are shared state: mPage names the next page to fetch and advances only after a
 * full page arrives, and replies whose tab or page no longer match are dropped. Each row opens
 * TradeDetailActivity with its record in the "data" extra.
 */
package com.bradanix.im.lezhuan.ui.activity.wallet;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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
import com.bradanix.im.lezhuan.network.to.CommonTradeDataTO;
import com.bradanix.im.lezhuan.network.to.CommonTradeResultTO;
import com.bradanix.im.lezhuan.server.widget.LoadDialog;
import com.bradanix.im.lezhuan.ui.activity.BaseActivity;
import com.bradanix.im.lezhuan.ui.activity.LoginActivity;
import com.bradanix.im.lezhuan.ui.widget.XListView;
import com.bradanix.im.lezhuan.utils.MyToastUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TradeRecordActivity extends BaseActivity implements View.OnClickListener, XListView.IXListViewListener {

    /**
     * Tab ids stored in mType. They choose both the selected tab in resetBtnState and the msg_type
     * in doGetData.
     */
    private static final int TYPE_ALL = 1;
    private static final int TYPE_IN = 2;
    private static final int TYPE_OUT = 3;

    private int mType = TYPE_ALL;
    /**
     * Next page to request, starting at 1. The reply handler increments it only after a page of 50
     * or more rows, and a refresh or tab switch resets it to 1.
     */
    private int mPage = 1;
    /**
     * Year sent with every query and shown in the header's right text. It is read once from the
     * calendar when the activity is created.
     */
    private String mYear = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
    /**
     * Set by the reply handler when the last page was full. onLoadMore does nothing while it is
     * false.
     */
    private boolean hasMore;

    private XListView listView;
    private TextView tv_all;
    private TextView tv_in;
    private TextView tv_out;

    private ListAdapter listAdapter;

    public static void actionActivity(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, TradeRecordActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me_trade_record);

        setTitle("交易记录");

        initView();

        // Marks the all tab to match mType's initial TYPE_ALL before the first load.
        resetBtnState(TYPE_ALL);

        doGetData(mYear, "" + mPage);
    }

    @SuppressLint("SetTextI18n")
    private void initView() {
        getHeadRightTextView().setText(mYear);

        listView = findViewById(R.id.listView);
        tv_all = findViewById(R.id.tv_all);
        tv_in = findViewById(R.id.tv_in);
        tv_out = findViewById(R.id.tv_out);

        listAdapter = new ListAdapter(this);
        listView.setXListViewListener(this);
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(true);
        listView.setAdapter(listAdapter);

        tv_all.setOnClickListener(this);
        tv_in.setOnClickListener(this);
        tv_out.setOnClickListener(this);
    }

    /**
     * Clears all three tabs, then selects one. Any index other than TYPE_ALL or TYPE_IN selects
     * the outgoing tab.
     */
    private void resetBtnState(int index) {
        tv_all.setSelected(false);
        tv_in.setSelected(false);
        tv_out.setSelected(false);
        if (index == TYPE_ALL) {
            tv_all.setSelected(true);
        } else if (index == TYPE_IN) {
            tv_in.setSelected(true);
        } else {
            tv_out.setSelected(true);
        }
    }

    @Override
    public void onRefresh() {
        // Resets to page 1 so the reply replaces the list instead of appending to it.
        mPage = 1;
        doGetData(mYear, "" + mPage);
    }

    @Override
    public void onLoadMore() {
        // mPage already points past the last loaded page, so no increment is needed here; after a
        // full page 1, for example, it is 2.
        if (hasMore) {
            doGetData(mYear, "" + mPage);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back:
                finish();
                break;
            case R.id.tv_all:
                // Clicking the current tab again does nothing. Switching tabs resets paging, so
                // the new tab's first reply replaces the list; the other two cases follow the same
                // pattern.
                if (mType != TYPE_ALL) {
                    resetBtnState(TYPE_ALL);
                    mType = TYPE_ALL;
                    mPage = 1;
                    doGetData(mYear, "" + mPage);
                }
                break;
            case R.id.tv_in:
                if (mType != TYPE_IN) {
                    resetBtnState(TYPE_IN);
                    mType = TYPE_IN;
                    mPage = 1;
                    doGetData(mYear, "" + mPage);
                }
                break;
            case R.id.tv_out:
                if (mType != TYPE_OUT) {
                    resetBtnState(TYPE_OUT);
                    mType = TYPE_OUT;
                    mPage = 1;
                    doGetData(mYear, "" + mPage);
                }
                break;
        }
    }

    /**
     * year is mYear and page is the string form of mPage at call time. The loading dialog is shown
     * only when mPage is 1.
     */
    private void doGetData(String year, String page) {
        if (mPage == 1) {
            LoadDialog.show(mContext);
        }

        String loginToken = sp.getString("loginToken", "");
        // Captures the tab at send time so the reply handler can tell whether the user has
        // switched tabs since.
        final int type = mType;

        JSONObject jsonParams = new JSONObject();
        try {

            // Any type other than TYPE_ALL or TYPE_IN is sent as an outgoing query.
            if (mType == TYPE_ALL) {
                jsonParams.put("msg_type", "trade_all");
            } else if (mType == TYPE_IN) {
                jsonParams.put("msg_type", "trade_all_in");
            } else {
                jsonParams.put("msg_type", "trade_all_out");
            }
            jsonParams.put("token", loginToken);
            jsonParams.put("year", year);
            jsonParams.put("page", page);
        } catch (JSONException e) {
            // A JSONException is only printed, and the request is still sent with whatever fields
            // were added.
            e.printStackTrace();
        }

        JsonRequest<CommonTradeResultTO> request = new JsonRequest<>(Request.Method.POST, Api.BASE_URI,

                new Response.Listener<CommonTradeResultTO>() {
                    @Override
                    public void onResponse(CommonTradeResultTO result) {
                        // A tab switch or refresh since the request makes its answer stale.
                        if (type != mType || !page.equals("" + mPage)) {
                            return;
                        }
                        // A stale reply returns before these calls, so it leaves the dialog and
                        // the list's loading state as they are.
                        LoadDialog.dismiss(mContext);
                        listView.onLoaded();

                        ArrayList<CommonTradeDataTO> dataList = result.getData();
                        // Page 1 replaces the list even when the data is null, which the adapter
                        // counts as empty. Later pages append only non-null data.
                        if (mPage == 1) {
                            listAdapter.setList(dataList);
                        } else if (dataList != null) {
                            listAdapter.addList(dataList);
                        }

                        // A page of 50 or more rows means more may follow. For example, 50 rows on
                        // page 1 set mPage to 2 and add the footer, while 30 rows clear hasMore
                        // and remove the footer, leaving mPage unchanged.
                        if (dataList != null && dataList.size() >= 50) {
                            mPage++;
                            listView.addFooter();
                            hasMore = true;
                        } else {
                            hasMore = false;
                            listView.removeFooter();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Errors leave mPage and hasMore unchanged, so the next load-more requests the
                // same page again.
                LoadDialog.dismiss(mContext);
                listView.onLoaded();
                Toast.makeText(mContext, volleyError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, new TokenListener() {
            @Override
            public void token() {
                MyToastUtil.show(mContext, "登录已过期，请重新登录");
                LoginActivity.actionActivity(mContext);
            }
        }, jsonParams, CommonTradeResultTO.class);


        RequestManager.startRequest(getApplicationContext(), request);
    }

    /**
     * Adapter over the loaded records. mList can become null through setList, and getCount then
     * reports 0.
     */
    public class ListAdapter extends BaseAdapter {

        private List<CommonTradeDataTO> mList = new ArrayList<>();

        public ListAdapter(Context context) {
            // Assigns the enclosing activity's mContext field, since ListAdapter and BaseAdapter
            // declare none of their own.
            mContext = context;
        }

        @Override
        public int getCount() {
            return mList != null ? mList.size() : 0;
        }

        public List<CommonTradeDataTO> getList() {
            return mList;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        /**
         * Keeps the caller's list itself rather than a copy, so later addList calls append to that
         * same list object.
         */
        public void setList(List<CommonTradeDataTO> list) {
            mList = list;
            notifyDataSetChanged();
            notifyDataSetInvalidated();
        }

        /**
         * Falls back to setList when the current list is null, so appending after a null first
         * page still fills the adapter.
         */
        public void addList(List<CommonTradeDataTO> list) {
            if (mList != null) {
                mList.addAll(list);
                notifyDataSetChanged();
            } else {
                setList(list);
            }
        }

        @SuppressLint({"DefaultLocale", "SetTextI18n"})
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ListViewItem holderView;

            // A new row inflates item_trade_detail and stores its views in a ListViewItem set as
            // the row's tag. A recycled row reads that tag back instead of looking the views up
            // again.
            if (convertView == null) {
                convertView = View.inflate(getApplicationContext(), R.layout.item_trade_detail, null);
                holderView = new ListViewItem();
                holderView.img_type = convertView.findViewById(R.id.img_type);
                holderView.tv_name = convertView.findViewById(R.id.tv_name);
                holderView.tv_money = convertView.findViewById(R.id.tv_money);
                holderView.tv_time = convertView.findViewById(R.id.tv_time);
                convertView.setTag(holderView);
            } else {
                holderView = (ListViewItem) convertView.getTag();
            }

            final CommonTradeDataTO bean = mList.get(position);

            // type and type2 are parsed as ints here, while TradeDetailActivity compares them as
            // strings. A non-numeric value throws NumberFormatException.
            int type = Integer.parseInt(bean.getType());
            int type2 = Integer.parseInt(bean.getType2());

            // Uses the same sign and two-decimal format as the detail screen. Positive amounts are
            // drawn in yellow, while zero and negative amounts are black and unsigned; "0" shows
            // "0.00" in black.
            if (Float.parseFloat(bean.getMoney()) > 0) {
                holderView.tv_money.setText("+" + String.format("%.2f", Float.parseFloat(bean.getMoney())));
            } else {
                holderView.tv_money.setText(String.format("%.2f", Float.parseFloat(bean.getMoney())));
            }
            holderView.tv_time.setText(bean.getCreateTime());
            if (Float.parseFloat(bean.getMoney()) > 0) {
                holderView.tv_money.setTextColor(Color.parseColor("#EBC20B"));
            } else {
                holderView.tv_money.setTextColor(Color.parseColor("#000000"));
            }

            // Uses the same precedence as the detail screen: type2 values 11, 12 and 14 are
            // checked before type values 20 and 40.
            if (type2 == 11) {
                holderView.img_type.setBackgroundResource(R.drawable.lstu_1);
                holderView.tv_name.setText("充值");
            } else if (type2 == 12) {
                holderView.img_type.setBackgroundResource(R.drawable.lstu_1);
                holderView.tv_name.setText("提现");
            } else if (type2 == 14) {
                holderView.img_type.setBackgroundResource(R.drawable.lstu_2);
                holderView.tv_name.setText("乐转红包-退款");
            } else if (type == 20) {
                holderView.img_type.setBackgroundResource(R.drawable.lstu_2);
                Friend friend = SealUserInfoManager.getInstance().getFriendByID(bean.getSendUid());
                if (friend != null && friend.isDisplayName()) {
                    holderView.tv_name.setText("乐转红包-来自" + friend.getDisplayName());
                } else {
                    holderView.tv_name.setText("乐转红包-来自" + bean.getSendName());
                }
            } else if (type == 40) {
                holderView.img_type.setBackgroundResource(R.drawable.lstu_2);
                holderView.tv_name.setText("乐转红包-发红包");
            } else {
                // A recycled row would otherwise keep the previous row's name and icon.
                holderView.img_type.setBackgroundResource(0);
                holderView.tv_name.setText("");
            }

            // A new listener is set on each bind, so a recycled row opens the record now at its
            // position. bean is final so that this listener can use it.
            convertView.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(TradeRecordActivity.this, TradeDetailActivity.class);
                    // The record is passed serialized in the "data" extra, which
                    // TradeDetailActivity reads in onCreate.
                    intent.putExtra("data", bean);
                    startActivity(intent);
                }
            });

            return convertView;
        }
    }

    /**
     * View holder that getView stores as each row's tag.
     */
    public class ListViewItem {
        public TextView tv_name;
        public TextView tv_time;
        public TextView tv_money;
        public ImageView img_type;
    }

}
