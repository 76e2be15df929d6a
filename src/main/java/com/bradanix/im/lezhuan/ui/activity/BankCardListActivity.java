/*
 * Shows the signed-in user's bound bank cards and lets the user unbind one. Each time the screen
 * resumes, it posts a "user_list_bank_card" request with the stored login token. The returned
 * cards replace the adapter's list, and the "bankNo" preference is set to empty or non-empty
 * depending on whether any card came back. A row's unbind area asks for confirmation, then posts
 * "user_delete_bank_card" and reloads the list on success. Both requests show a loading dialog
 * that their callbacks dismiss, and an expired token sends the user to the login screen.
 */
package com.bradanix.im.lezhuan.ui.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jrmf360.rylib.common.util.ToastUtil;
import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.network.Api;
import com.bradanix.im.lezhuan.network.RequestManager;
import com.bradanix.im.lezhuan.network.TokenListener;
import com.bradanix.im.lezhuan.network.request.JsonRequest;
import com.bradanix.im.lezhuan.network.to.BankCardListDataTO;
import com.bradanix.im.lezhuan.network.to.BankCardListResultTO;
import com.bradanix.im.lezhuan.server.utils.CommonUtils;
import com.bradanix.im.lezhuan.server.utils.NToast;
import com.bradanix.im.lezhuan.server.widget.LoadDialog;
import com.bradanix.im.lezhuan.utils.BankRes;
import com.bradanix.im.lezhuan.utils.MyToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BankCardListActivity extends BaseActivity implements View.OnClickListener {

    private ListView listView;

    /**
     * Created once in initView and kept for the activity's life; each list response swaps its data
     * rather than creating a new adapter.
     */
    private ListAdapter mListAdapter;
    private ImageView img_back;
    private ImageView img_add;

    /**
     * The intent carries no extras, so everything shown comes from the network request made in
     * onResume.
     */
    public static void actionActivity(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, BankCardListActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank_card_list);
        setHeadVisibility(View.GONE);
        initView();
        // The connectivity check only warns; the list request is still sent from onResume, which
        // always follows onCreate.
        if (!CommonUtils.isNetworkConnected(mContext)) {
            NToast.shortToast(mContext, R.string.check_network);
            return;
        }
    }

    private void initView() {
        listView = findViewById(R.id.listView);
        img_back = findViewById(R.id.img_back);
        img_add = findViewById(R.id.img_add);
        img_back.setOnClickListener(this);
        img_add.setOnClickListener(this);
        mListAdapter = new ListAdapter(this);
        listView.setAdapter(mListAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetching here rather than in onCreate refreshes the list whenever the screen returns to
        // the front, for example after BankCardAddActivity finishes, so a newly added card
        // appears.
        doGetBankCardList();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_add:
                BankCardAddActivity.actionActivity(this);
                break;
            case R.id.img_back:
                finish();
                break;
        }
    }

    /**
     * 获取银行卡列表
     */
    private void doGetBankCardList() {
        LoadDialog.show(mContext);
        // A missing token defaults to an empty string, and the request is still sent with it.
        String loginToken = sp.getString("loginToken", "");
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("msg_type", "user_list_bank_card");
            jsonParams.put("token", loginToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonRequest<BankCardListResultTO> request = new JsonRequest<BankCardListResultTO>(Request.Method.POST, Api.BASE_URI, new Response.Listener<BankCardListResultTO>() {
            @Override
            public void onResponse(BankCardListResultTO result) {
                LoadDialog.dismiss(mContext);
                // The preference records only whether at least one card exists: an empty list
                // stores an empty string, and any card stores the same fixed non-empty value
                // regardless of the cards themselves.
                ArrayList<BankCardListDataTO> dataList = result.getData();
                if(dataList.size() == 0){
                    editor.putString("bankNo","");
                    editor.commit();
                }else{
                    editor.putString("bankNo","abc");
                    editor.commit();
                }
                // The adapter keeps this list reference as its data rather than copying it.
                mListAdapter.setList(dataList);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // The dialog is dismissed before the toast so a failed request does not leave the
                // loading dialog open.
                LoadDialog.dismiss(mContext);
                Toast.makeText(mContext,volleyError.getMessage(),Toast.LENGTH_SHORT).show();
            }
        }, new TokenListener() {
            @Override
            public void token() {
                // Same token-expiry handling as the unbind request: show a message, then open the
                // login screen.
                MyToastUtil.show(mContext,"登录已过期，请重新登录");
                LoginActivity.actionActivity(mContext);
            }
        }, jsonParams, BankCardListResultTO.class);
        RequestManager.startRequest(getApplicationContext(), request);
    }

    /**
     * 银行卡解绑
     */
    private void doUnbindBankCard(String bankCard) {
        LoadDialog.show(mContext);
        String loginToken = sp.getString("loginToken", "");
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("msg_type", "user_delete_bank_card");
            jsonParams.put("token", loginToken);
            // The full card number captured in getView is sent here, not the four-digit text shown
            // in the row.
            jsonParams.put("bankCard", bankCard);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonRequest<BankCardListResultTO> request = new JsonRequest<BankCardListResultTO>(Request.Method.POST, Api.BASE_URI, new Response.Listener<BankCardListResultTO>() {
            @Override
            public void onResponse(BankCardListResultTO result) {
                LoadDialog.dismiss(mContext);
                ToastUtil.showToast(mContext, "解绑成功");
                // The list is reloaded from the server instead of removing the row locally, so the
                // shown cards and the "bankNo" preference are recomputed from the server's answer.
                doGetBankCardList();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LoadDialog.dismiss(mContext);
                Toast.makeText(mContext,volleyError.getMessage(),Toast.LENGTH_SHORT).show();
            }
        }, new TokenListener() {
            @Override
            public void token() {
                MyToastUtil.show(mContext,"登录已过期，请重新登录");
                LoginActivity.actionActivity(mContext);
            }
        }, jsonParams, BankCardListResultTO.class);
        RequestManager.startRequest(getApplicationContext(), request);
    }

    /**
     * Binds card entries to rows, using ListViewItem as a view holder stored in each row's tag.
     */
    public class ListAdapter extends BaseAdapter {

        private Context mContext;
        private List<BankCardListDataTO> mList = new ArrayList<>();

        public ListAdapter(Context context) {
            this.mContext = context;
        }

        public int getCount() {
            int size = 0;
            // Guards against setList having been given null, in which case the list shows no rows.
            if (mList != null) {
                size = mList.size();
            }
            return size;
        }

        public List<BankCardListDataTO> getList() {
            return mList;
        }

        public long getItemId(int position) {
            return position;
        }

        public Object getItem(int position) {
            return mList.get(position);
        }

        /**
         * Both notifications are sent so the ListView rebinds its rows from the new list.
         */
        public void setList(List<BankCardListDataTO> list) {
            mList = list;
            this.notifyDataSetChanged();
            this.notifyDataSetInvalidated();
        }

        @SuppressLint("SetTextI18n")
        public View getView(final int position, View convertView, ViewGroup parent) {
            ListViewItem holderView;
            // Inflates and looks up child views only for new rows; recycled rows reuse the holder
            // saved in their tag.
            if (convertView == null) {
                convertView = View.inflate(getApplicationContext(), R.layout.item_bank_cark_list, null);
                holderView = new ListViewItem();
                holderView.img_bank_logo = convertView.findViewById(R.id.img_bank_logo);
                holderView.tv_bank_name = convertView.findViewById(R.id.tv_bank_name);
                holderView.tv_bank_number = convertView.findViewById(R.id.tv_bank_number);
                holderView.ll_unbind = convertView.findViewById(R.id.ll_unbind);
                holderView.ll_item = convertView.findViewById(R.id.ll_item);
                convertView.setTag(holderView);
            } else {
                holderView = (ListViewItem) convertView.getTag();
            }
            BankCardListDataTO bean = mList.get(position);
            // The bank code arrives as a string and must parse as an integer; BankRes maps it to
            // the row background and the logo drawable.
            int bankNo = Integer.parseInt(bean.getBankNo());
            // Declared final so the click listeners below capture this row's card number.
            final String bankCardNO = bean.getBankCard();
            holderView.ll_item.setBackgroundResource(BankRes.getBg(bankNo));
            holderView.img_bank_logo.setBackgroundResource(BankRes.getId(bankNo));
            holderView.tv_bank_name.setText(mList.get(position).getBankInfo());
            // Shows only the last four characters, e.g. "6222021234567890" displays "7890"; the
            // card number must have at least four characters.
            holderView.tv_bank_number.setText(bankCardNO.substring(bankCardNO.length() - 4));
            // The listener is replaced on every bind, so a recycled row always unbinds the card at
            // its current position.
            holderView.ll_unbind.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(BankCardListActivity.this);
                    builder.setIcon(R.drawable.tsl_1);
                    builder.setTitle("提示");
                    builder.setMessage("确定要解绑这张银行卡吗？");
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the positive button triggers the unbind request; the negative
                            // button does nothing beyond closing the dialog.
                            doUnbindBankCard(bankCardNO);
                        }
                    });
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.show();
                }
            });
            return convertView;
        }
    }

    /**
     * Holds one row's child views so getView can skip repeated findViewById calls on recycled
     * rows.
     */
    public class ListViewItem {
        public ImageView img_bank_logo;
        public TextView tv_bank_name;
        public TextView tv_bank_number;
        public LinearLayout ll_unbind;
        public LinearLayout ll_item;
    }

}
