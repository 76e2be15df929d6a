/*
 * Shows the logged-in user's red-packet history for one year, either received or sent, in a
 * ListView with a summary header and a load-more footer. initView builds the header and footer,
 * reads the login name and head image from sp, fills the year spinner and fetches page 1 of
 * received records for the current year. getData posts a JSON request with the token, type, year
 * and page, and its response fills the summary, then replaces or appends rows in ListAdapter and
 * advances mPage. The menu dialog switches mType and resets the page and year, the spinner
 * refetches on a year change, and loadMore requests mPage again. mType is shared by the request
 * code and by ListAdapter.getView, which labels each row from it.
 */
package com.bradanix.im.lezhuan.redpackage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bradanix.im.lezhuan.App;
import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.network.Api;
import com.bradanix.im.lezhuan.network.RequestManager;
import com.bradanix.im.lezhuan.network.TokenListener;
import com.bradanix.im.lezhuan.network.request.JsonRequest;
import com.bradanix.im.lezhuan.network.to.CommonTradeDataTO;
import com.bradanix.im.lezhuan.network.to.CommonTradeResultTO;
import com.bradanix.im.lezhuan.server.widget.LoadDialog;
import com.bradanix.im.lezhuan.server.widget.RedpackageMenuDialog;
import com.bradanix.im.lezhuan.server.widget.SelectableRoundedImageView;
import com.bradanix.im.lezhuan.ui.activity.BaseActivity;
import com.bradanix.im.lezhuan.ui.activity.LoginActivity;
import com.bradanix.im.lezhuan.utils.MyToastUtil;

import io.rong.imageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RedPackageRecordActivity extends BaseActivity implements View.OnClickListener {
    /**
     * TYPE_RECEIVE and TYPE_SEND pick the request's msg_type ("trade_redpackage_in" or
     * "trade_redpackage_out"), the header texts and the row labels in getView.
     */
    private static final int TYPE_RECEIVE = 1;
    private static final int TYPE_SEND = 2;

    private LinearLayout ll_receiveInfo;
    private LinearLayout ll_sendInfo;
    private Spinner spinner_year;

    private String headUrl;
    private String userName;

    private String mYear;
    /**
     * The next page to request: it starts at 1, becomes page + 1 after a full response, and only
     * the receive/send switches set it back to 1.
     */
    private int mPage = 1;
    /**
     * getView reads this when each row is drawn, so rows are labelled by the current type, not by
     * the type they were fetched with.
     */
    private int mType = TYPE_RECEIVE;
    private Date nowDate;

    /**
     * Holds the "yyyy" strings shown by the spinner; index 0 is the year the type switches reset
     * to.
     */
    private ArrayList<String> spinnerList;

    private SimpleDateFormat simpleDateFormat;

    private RedpackageMenuDialog dialog;
    private TextView tv_title;
    private TextView tv_name;
    private TextView tv_totalMoney;
    private TextView tv_receiveCount;
    private TextView tv_receiveBestCount;
    private TextView tv_sendTotalCount;

    private SelectableRoundedImageView img_head;
    private ImageView img_more;
    private ImageView img_back;

    private ListView listView;

    private Button loadMoreBtn;

    private ListAdapter mListAdapter;

    private View headView;
    /**
     * Footer holding btn_loading; getData shows it only after a full page and hides it otherwise.
     */
    private View loadMoreView;

    /**
     * Opens the record screen with no extras, so it always starts on received records for the
     * current year.
     */
    public static void actionRedPackageRecordAct(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, RedPackageRecordActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_red_package_record);
        // Hides the base activity's head bar; the layout supplies its own tv_title, img_back and
        // img_more.
        setHeadVisibility(View.GONE);
        initView();
    }
    @SuppressLint("SimpleDateFormat")
    private void initView() {
        // The header is inflated separately, so its views are looked up on headView rather than on
        // the activity.
        headView = LayoutInflater.from(this).inflate(R.layout.activity_red_package_record_list_header, null);
        listView = findViewById(R.id.listView);
        img_back = findViewById(R.id.img_back);

        img_more = findViewById(R.id.img_more);

        ll_receiveInfo = headView.findViewById(R.id.ll_receiveInfo);
        ll_sendInfo = headView.findViewById(R.id.ll_sendInfo);
        tv_title = findViewById(R.id.tv_title);
        tv_name = headView.findViewById(R.id.tv_name);
        tv_totalMoney = headView.findViewById(R.id.tv_totalMoney);
        tv_receiveCount = headView.findViewById(R.id.tv_receiveCount);
        tv_receiveBestCount = headView.findViewById(R.id.tv_receiveBestCount);
        tv_sendTotalCount = headView.findViewById(R.id.tv_sendTotalCount);
        img_head = headView.findViewById(R.id.img_head);
        spinner_year = headView.findViewById(R.id.spinner_year);

        loadMoreView = LayoutInflater.from(this).inflate(R.layout.activity_red_package_record_list_footer, null);
        loadMoreBtn = loadMoreView.findViewById(R.id.btn_loading);

        // Header and footer are added before setAdapter, which older ListView versions require for
        // header views.
        listView.addHeaderView(headView);
        listView.addFooterView(loadMoreView);

        mListAdapter = new ListAdapter(this);
        listView.setAdapter(mListAdapter);

        img_back.setOnClickListener(this);
        img_more.setOnClickListener(this);

        // Missing keys give empty strings; the name prefixes the "共收到" label and an empty head URL
        // skips the image load.
        userName = sp.getString("loginName", "");
        headUrl = sp.getString("loginHead","");
        tv_name.setText(userName + "共收到");
        if(!TextUtils.isEmpty(headUrl)){
            ImageLoader.getInstance().displayImage(headUrl,img_head,App.getHeadOptions());
        }
        spinnerList = new ArrayList<>();

        simpleDateFormat = new SimpleDateFormat("yyyy");
        // The year list offers the current year. mYear is first taken from the current date below.
        // The spinner fetches again only when its selection picks another year.
        spinnerList.add(simpleDateFormat.format(new Date()));

        ArrayAdapter adapter = new ArrayAdapter<>(this,
                R.layout.item_redpackage_record_spinner,R.id.tv_item, spinnerList);
        spinner_year.setAdapter(adapter);
        //添加事件Spinner事件监听
        spinner_year.setOnItemSelectedListener(new RedPackageRecordActivity.spinnerListener());

        nowDate = new Date();
        mYear = simpleDateFormat.format(nowDate);
        getData(mType, mYear, mPage);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back:
                finish();
                break;
            case R.id.img_more:
                showChangeStateDialog();
                break;

            default:
                break;
        }

    }

    /**
     * Builds a new dialog on each call and dismisses any open one first, so only one menu is shown
     * at a time.
     */
    private void showChangeStateDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        final String userName = sp.getString("loginName", "");
        dialog = new RedpackageMenuDialog(mContext);

        dialog.setReceiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // Picking the active type does nothing. Otherwise mYear is set before
                // setSelection(0), so the spinner callback sees an unchanged year and skips a
                // second request, and page 1 makes the response replace the list.
                if (mType != TYPE_RECEIVE) {
                    mType = TYPE_RECEIVE;
                    mPage = 1;
                    mYear = spinnerList.get(0);
                    spinner_year.setSelection(0);
                    getData(mType, mYear, mPage);
                    tv_title.setText("收到的红包");
                    tv_name.setText(userName + "共收到");
                    // INVISIBLE rather than GONE keeps the header's layout space while the other
                    // info block is shown.
                    ll_sendInfo.setVisibility(View.INVISIBLE);
                    ll_receiveInfo.setVisibility(View.VISIBLE);
                }

            }
        });

        dialog.setSendListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (mType != TYPE_SEND) {
                    mType = TYPE_SEND;
                    mPage = 1;
                    mYear = spinnerList.get(0);
                    spinner_year.setSelection(0);
                    getData(mType, mYear, mPage);
                    tv_title.setText("发出的红包");
                    tv_name.setText(userName + "共发出");
                    ll_sendInfo.setVisibility(View.VISIBLE);
                    ll_receiveInfo.setVisibility(View.INVISIBLE);
                }
            }
        });

        dialog.show();
    }


    /**
     * Requests mPage, which a full response has already advanced. After a short page the footer is
     * GONE, so its button can't be tapped.
     */
    public void loadMore(View bt) {
        getData(mType, mYear, mPage);
    }
    /**
     * The response reads the page it asked for to decide between replacing and appending.
     */
    private void getData(final int type, String year, final int page) {
        // The loading dialog is dismissed in both the response and the error listener.
        LoadDialog.show(mContext);

        String loginToken = sp.getString("loginToken", "");
        JSONObject jsonParams = new JSONObject();
        try {
            // Any type other than TYPE_RECEIVE is sent as outgoing.
            if (type == TYPE_RECEIVE) {
                jsonParams.put("msg_type", "trade_redpackage_in");
            } else {
                jsonParams.put("msg_type", "trade_redpackage_out");
            }
            jsonParams.put("token", loginToken);
            jsonParams.put("year", year);
            jsonParams.put("page", page);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The request is a POST to Api.BASE_URI with jsonParams as its body. Its response is
        // parsed into CommonTradeResultTO, and the third listener shows a login-expired message
        // and opens LoginActivity.
        JsonRequest<CommonTradeResultTO> request = new JsonRequest<>(Request.Method.POST, Api.BASE_URI, new Response.Listener<CommonTradeResultTO>() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onResponse(CommonTradeResultTO result) {
                LoadDialog.dismiss(mContext);

                // Uses the type captured when the request was built, not the current mType.
                // Receive fills the total, the count and the best count, and send fills the total
                // and the send count.
                if (type == TYPE_RECEIVE) {
                    tv_name.setText(userName + "共收到");
                    tv_totalMoney.setText(result.getMoneyTotal());
                    tv_receiveCount.setText(result.getRecordTotal());
                    tv_receiveBestCount.setText(result.getMaxCount());
                } else {
                    tv_name.setText(userName + "共发出");
                    tv_totalMoney.setText(result.getMoneyTotal());
                    tv_sendTotalCount.setText(result.getRecordTotal());
                }

                ArrayList<CommonTradeDataTO> dataList = result.getData();
                if (dataList != null && dataList.size() != 0) {
                    if (page == 1) {
                        mListAdapter.setList(dataList);
                    } else {
                        mListAdapter.addList(dataList);
                    }
                    // A page of 50 or more rows is treated as full, so mPage moves past it and the
                    // footer is shown. Example: page 1 returns 50 rows, mPage becomes 2 and the
                    // footer appears. If page 2 then returns 12 rows, the footer hides and mPage
                    // stays 2.
                    if (dataList.size() >= 50) {
                        mPage = page + 1;
                        loadMoreView.setVisibility(View.VISIBLE);
                    } else {
                        loadMoreView.setVisibility(View.GONE);
                    }
                } else {
                    // An empty page leaves mPage unchanged. On page 1 the adapter's list becomes
                    // null and getCount gives 0. On a later page nothing is appended but the
                    // adapter is still notified.
                    if (page == 1) {
                        mListAdapter.setList(null);
                    } else {
                        mListAdapter.addList(null);
                    }
                    loadMoreView.setVisibility(View.GONE);
                }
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
        }, jsonParams, CommonTradeResultTO.class);
        RequestManager.startRequest(getApplicationContext(), request);

    }
    /**
     * Rows are CommonTradeDataTO records. setList keeps the caller's list object itself, and later
     * addList calls append to that same list.
     */
    public class ListAdapter extends BaseAdapter {
        private Context mContext;
        private List<CommonTradeDataTO> mList = new ArrayList<>();

        public ListAdapter(Context ctx) {
            this.mContext = ctx;
        }

        public List<CommonTradeDataTO> getList() {
            return mList;
        }

        @Override
        public int getCount() {
            // A null list counts as empty, so getItem and getView are never reached for it.
            return mList == null ? 0 : mList.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        public void setList(List<CommonTradeDataTO> list) {
            mList = list;

            notifyDataSetChanged();
            notifyDataSetInvalidated();
        }

        public void addList(List<CommonTradeDataTO> list) {
            // When the list is null after an empty first page, the new list becomes the contents
            // through setList.
            if (mList != null) {
                if (list != null) {
                    mList.addAll(list);
                }
                notifyDataSetChanged();
            } else {
                setList(list);
            }
        }

        @SuppressLint("SetTextI18n")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListViewItem holderView;
            // Rows are inflated once and their views are cached in the tag. Recycled rows keep old
            // state, so every branch below sets both text and icon visibility.
            if (convertView == null) {
                convertView = View.inflate(getApplicationContext(), R.layout.item_redpackage_record, null);
                holderView = new ListViewItem();
                holderView.img_type = convertView.findViewById(R.id.img_type);
                holderView.tv_name = convertView.findViewById(R.id.tv_name);
                holderView.tv_money = convertView.findViewById(R.id.tv_money);
                holderView.tv_time = convertView.findViewById(R.id.tv_time);
                convertView.setTag(holderView);
            } else {
                holderView = (ListViewItem) convertView.getTag();
            }
            // getType and getType2 are parsed as ints; a null or non-numeric value throws
            // NumberFormatException while the row is drawn.
            Integer.parseInt(mList.get(position).getType());
            int type2 = Integer.parseInt(mList.get(position).getType2());
            holderView.tv_money.setText(mList.get(position).getMoney() + "元");
            holderView.tv_time.setText(mList.get(position).getCreateTime());
            // type2 values 22 and 23 each show an icon and any other value hides it. In the send
            // branch they also pick the row title, and any other value reads "普通红包".
            if (mType == TYPE_RECEIVE) {
                holderView.tv_name.setText(mList.get(position).getName());

                if (type2 == 22) {
                    holderView.img_type.setBackgroundResource(R.drawable.ic_pin);
                    holderView.img_type.setVisibility(View.VISIBLE);
                } else if (type2 == 23) {
                    holderView.img_type.setBackgroundResource(R.drawable.ic_zhuan);
                    holderView.img_type.setVisibility(View.VISIBLE);
                } else {
                    holderView.img_type.setVisibility(View.GONE);
                }
            } else {
                if (type2 == 22) {
                    holderView.img_type.setBackgroundResource(R.drawable.ic_pin);
                    holderView.img_type.setVisibility(View.VISIBLE);
                    holderView.tv_name.setText("拼手气红包");
                } else if (type2 == 23) {
                    holderView.img_type.setBackgroundResource(R.drawable.ic_zhuan);
                    holderView.img_type.setVisibility(View.VISIBLE);
                    holderView.tv_name.setText("专属红包");
                } else {
                    holderView.tv_name.setText("普通红包");
                    holderView.img_type.setVisibility(View.GONE);
                }
            }



            return convertView;
        }

    }
    /**
     * View holder stored in each row's tag by getView.
     */
    public class ListViewItem {
        public ImageView img_type;
        public TextView tv_name;
        public TextView tv_time;
        public TextView tv_money;
    }
    /**
     * Refetches when another year is picked, using the current mPage. Only the receive/send
     * switches reset mPage to 1.
     */
    class spinnerListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The year is compared as a string. Re-selecting the current year, or the
            // setSelection(0) a type switch makes, does not refetch.
            String year = parent.getItemAtPosition(position).toString();
            if (!year.equals(mYear)) {
                mYear = year;
                getData(mType, mYear, mPage);
            }
        }


        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Only logs; mYear and the list are left as they are.
            System.out.println("nothingSelect");
        }

    }

}
