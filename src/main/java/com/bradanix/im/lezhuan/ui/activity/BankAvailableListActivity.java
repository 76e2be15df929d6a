/*
 * Shows the bank cards the server returns for the logged-in user in a list, or an empty-state
 * label when there are none. onCreate binds the views and adapter first. Then, only if a network
 * connection is present, it starts a single POST request whose result replaces the adapter's
 * contents.
 */
package com.bradanix.im.lezhuan.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.network.Api;
import com.bradanix.im.lezhuan.network.RequestManager;
import com.bradanix.im.lezhuan.network.TokenListener;
import com.bradanix.im.lezhuan.network.request.JsonRequest;
import com.bradanix.im.lezhuan.network.to.BankCurrListResultTO;
import com.bradanix.im.lezhuan.server.utils.CommonUtils;
import com.bradanix.im.lezhuan.server.utils.NToast;
import com.bradanix.im.lezhuan.server.widget.LoadDialog;
import com.bradanix.im.lezhuan.ui.adapter.BankCurrListAdapter;
import com.bradanix.im.lezhuan.utils.MyToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class BankAvailableListActivity extends BaseActivity {

    private ListView listView;
    private TextView isData;
    private BankCurrListAdapter adapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank_available_list);
        setTitle("银行卡列表");
        initView();
        // Without a network the screen stays with an empty list and sends no request; the
        // empty-state label is not shown on this path.
        if (!CommonUtils.isNetworkConnected(mContext)) {
            NToast.shortToast(mContext, R.string.check_network);
            return;
        }
        getData();

    }

    protected void initView() {
        listView = findViewById(R.id.listView);
        isData = findViewById(R.id.isData);
        adapter = new BankCurrListAdapter(mContext);
        listView.setAdapter(adapter);

    }

    @Override
    protected void onDestroy() {
        // Clearing the field makes a response that arrives after destruction skip the adapter
        // update, because onResponse checks for null.
        if (adapter != null) {
            adapter = null;
        }
        super.onDestroy();
    }

    private void getData() {
        LoadDialog.show(mContext);
        // Reads the token from the "config" preferences directly; an empty token is still sent if
        // none is stored.
        String loginToken = getSharedPreferences("config", MODE_PRIVATE).getString("loginToken", "");
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("msg_type", "user_get_bank_list");
            jsonParams.put("token", loginToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonRequest<BankCurrListResultTO> request = new JsonRequest<>(Request.Method.POST, Api.BASE_URI, new Response.Listener<BankCurrListResultTO>() {
            @Override
            public void onResponse(BankCurrListResultTO result) {
                LoadDialog.dismiss(mContext);
                // An empty list only reveals the label and leaves the adapter untouched; a
                // non-empty list replaces all rows.
                if (result.getData().size() == 0) {
                    isData.setVisibility(View.VISIBLE);
                    LoadDialog.dismiss(mContext);
                } else if (adapter != null) {
                    // Calling removeAll before addData keeps rows from doubling if this request
                    // runs again.
                    adapter.removeAll();
                    adapter.addData(result.getData());
                    adapter.notifyDataSetChanged();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LoadDialog.dismiss(mContext);
                // A failure only dismisses the dialog and shows the error message; the list stays
                // as it was.
                Toast.makeText(BankAvailableListActivity.this, volleyError.getMessage(), Toast.LENGTH_SHORT).show();
            }

        }, new TokenListener() {
            @Override
            public void token() {
                // On the token callback the user is told the login expired and is sent to log in
                // again.
                MyToastUtil.show(mContext, "登录已过期，请重新登录");
                LoginActivity.actionActivity(mContext);
            }
        }, jsonParams, BankCurrListResultTO.class);
        RequestManager.startRequest(getApplicationContext(), request);

    }

}
