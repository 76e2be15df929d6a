/*
 * Shows the members of one group in a list: the group id arrives as the "targetId" extra, a Volley
 * POST asks the server for the member list, and the response replaces the adapter's data. A
 * loading dialog covers the request and is closed on success or error. Tapping a row opens
 * UserDetailActivity with that member's id, and an expired login sends the user to LoginActivity.
 */
package com.bradanix.im.lezhuan.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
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
import com.bradanix.im.lezhuan.network.to.GroupMemberListDataTO;
import com.bradanix.im.lezhuan.network.to.GroupMemberListResultTO;
import com.bradanix.im.lezhuan.server.widget.LoadDialog;
import com.bradanix.im.lezhuan.server.widget.SelectableRoundedImageView;
import com.bradanix.im.lezhuan.ui.adapter.BaseAdapters;
import com.bradanix.im.lezhuan.utils.MyToastUtil;

import io.rong.imageloader.core.ImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群成员: every member of the group; a tap opens the member's detail screen.
 */
public class GroupMemberListActivity extends BaseActivity {

    /**
     * A field so the row click handler and the response listener work on the same data.
     */
    private GroupMemberAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to follow super.onCreate, which prepares the container this layout is inflated into.
        setContentView(R.layout.activity_group_member_list);
        setTitle("群成员");

        ListView listView = (ListView) findViewById(R.id.listView);
        adapter = new GroupMemberAdapter(mContext);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem returns the entry at this row, cast to the member type the adapter is
                // filled with.
                GroupMemberListDataTO bean = (GroupMemberListDataTO) adapter.getItem(position);
                Intent intent = new Intent(mContext, UserDetailActivity.class);
                intent.putExtra("userId", bean.getId());
                startActivity(intent);
            }
        });
        // A missing extra gives a null groupId; JSONObject.put with a null value removes the key,
        // so the request then goes out without groupId.
        getData(getIntent().getStringExtra("targetId"));
    }

    private void getData(String groupId) {
        LoadDialog.show(mContext);
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("msg_type", "group_userlist");
            // Login token from the "config" preferences; an empty string is sent when none is
            // stored.
            jsonParams.put("token", sp.getString("loginToken", ""));
            jsonParams.put("groupId", groupId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonRequest<GroupMemberListResultTO> request = new JsonRequest<GroupMemberListResultTO>(Request.Method.POST, Api.BASE_URI,
                new Response.Listener<GroupMemberListResultTO>() {
                    @Override
                    public void onResponse(GroupMemberListResultTO result) {
                        LoadDialog.dismiss(mContext);
                        // Clearing first makes a repeated load replace the rows instead of
                        // appending to them.
                        adapter.removeAll();
                        adapter.addData(result.getData());
                        adapter.notifyDataSetChanged();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LoadDialog.dismiss(mContext);
                Toast.makeText(GroupMemberListActivity.this, volleyError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, new TokenListener() {
            @Override
            public void token() {
                MyToastUtil.show(mContext, "登录已过期，请重新登录");
                // A rejected token sends the user to log in again and leaves the list as it was.
                LoginActivity.actionActivity(mContext);
            }
        }, jsonParams, GroupMemberListResultTO.class);
        RequestManager.startRequest(getApplicationContext(), request);
    }

    class GroupMemberAdapter extends BaseAdapters {

        public GroupMemberAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows are inflated only when no recycled view is offered; a reused row is looked
                // up and filled again below.
                convertView = mInflater.inflate(R.layout.item_group_member, parent, false);
            }
            GroupMemberListDataTO bean = (GroupMemberListDataTO) dataSet.get(position);
            SelectableRoundedImageView img_head = (SelectableRoundedImageView) convertView.findViewById(R.id.img_head);
            TextView tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            tv_name.setText(bean.getName());
            // Loads the avatar URL asynchronously into the view with the shared head options from
            // App.
            ImageLoader.getInstance().displayImage(bean.getHead(), img_head, App.getHeadOptions());
            return convertView;
        }
    }
}
