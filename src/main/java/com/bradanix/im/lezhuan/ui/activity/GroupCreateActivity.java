/*
 * Checks a group name typed by the user, joins the member ids passed in the launching intent into
 * a comma list, and posts a group-creation request. On success it caches the new group through
 * SealUserInfoManager. After a short delay it opens the group chat in RongIM and closes. A failure
 * hides the loading dialog and shows the error, and an expired token sends the user to the login
 * screen. The submit handler relies on initView having run and on groupIds having been filled from
 * the intent in onCreate.
 */
package com.bradanix.im.lezhuan.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.SealUserInfoManager;
import com.bradanix.im.lezhuan.db.Groups;
import com.bradanix.im.lezhuan.network.Api;
import com.bradanix.im.lezhuan.network.RequestManager;
import com.bradanix.im.lezhuan.network.TokenListener;
import com.bradanix.im.lezhuan.network.request.JsonRequest;
import com.bradanix.im.lezhuan.network.to.CreateGroupResultTO;
import com.bradanix.im.lezhuan.server.utils.CommonUtils;
import com.bradanix.im.lezhuan.server.utils.NToast;
import com.bradanix.im.lezhuan.server.widget.ClearWriteEditText;
import com.bradanix.im.lezhuan.server.widget.LoadDialog;
import com.bradanix.im.lezhuan.utils.MyToastUtil;

import io.rong.imkit.RongIM;
import io.rong.imkit.emoticon.AndroidEmoji;
import io.rong.imlib.model.Conversation;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupCreateActivity extends BaseActivity implements View.OnClickListener {


    private ClearWriteEditText et_group_name;
    private Button btn_submit;
    /**
     * Member ids to invite. onCreate replaces this list with the "GroupMember" intent extra, read
     * as a list of strings.
     */
    private List<String> groupIds = new ArrayList<>();
    /**
     * mGroupName is set on each submit click and is read again by the request and the success
     * callback; mGroupId holds the id returned by the server.
     */
    private String mGroupName, mGroupId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_group);
        setTitle(R.string.rc_item_create_group);

        // With no network the screen keeps its layout but skips initTitle and initView, so the
        // submit button gets no listener.
        if (!CommonUtils.isNetworkConnected(mContext)) {
            NToast.shortToast(mContext, R.string.check_network);
            return;
        }
        groupIds = (List<String>) getIntent().getSerializableExtra("GroupMember");
        initTitle();
        initView();
    }

    private void initView() {
        et_group_name = findViewById(R.id.et_group_name);
        btn_submit = findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(this);
    }


    private void initTitle() {

        Button btn_left = getHeadLeftButton();
        Button btn_right = getHeadRightButton();

        btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btn_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }


    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (id == R.id.btn_submit) {
            // Trimming means leading and trailing spaces are neither counted toward the length
            // limits nor sent to the server.
            mGroupName = et_group_name.getText().toString().trim();

            if (TextUtils.isEmpty(mGroupName)) {
                NToast.shortToast(mContext, "群名称不能为空");
            } else if (mGroupName.length() == 1) {
                NToast.shortToast(mContext, "群名称不少于2个字");
                return;
            } else if (mGroupName.length() > 20) {
                NToast.shortToast(mContext, "群名称不大于20个字");
                return;
            } else if (AndroidEmoji.isEmoji(mGroupName) && mGroupName.length() <= 1) {
                NToast.shortToast(mContext, "群名称过短");
                return;
            } else {
                // With an empty member list the click does nothing: no toast and no request.
                if (groupIds.size() > 0) {
                    // Member ids joined with commas
                    StringBuffer strBuffer = new StringBuffer();
                    // For example ["a","b","c"] becomes "a,b,c", with commas only between items.
                    for (int i = 0; i < groupIds.size(); i++) {
                        strBuffer.append(groupIds.get(i));
                        if (i < groupIds.size() - 1) {
                            strBuffer.append(",");
                        }
                    }
                    doCreateGroup(strBuffer.toString());
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item hides the keyboard and then closes the screen.
        hintKbTwo();
        finish();
        return super.onOptionsItemSelected(item);
    }

    private void doCreateGroup(String ids) {
        LoadDialog.show(mContext);
        // Token and login id come from the inherited preferences "sp" and default to an empty
        // string when absent.
        String token = sp.getString("loginToken", "");

        String loginid = sp.getString("loginid", "");

        // Request body: message type, token, encoded name and member ids. For example, ids "a,b"
        // and login id "u" are sent as "a,b,u".
        JSONObject params = new JSONObject();
        try {
            params.put("msg_type", "group_create");
            params.put("token", token);
            // The name is URL-encoded before it goes into the JSON, so the server receives
            // percent-encoded text.
            params.put("groupName", URLEncoder.encode(mGroupName));
            // The current user is added to the member list
            params.put("ids", ids + "," + loginid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonRequest<CreateGroupResultTO> jsonRequest = new JsonRequest<>(Request.Method.POST, Api.BASE_URI, new Response.Listener<CreateGroupResultTO>() {
            @Override
            public void onResponse(CreateGroupResultTO response) {

                // The response data is the new group id. The group is cached locally with the
                // typed name, an empty string and "0" as its other fields, before the chat opens.
                mGroupId = response.getData();
                SealUserInfoManager.getInstance().addGroup(new Groups(mGroupId, mGroupName, "", String.valueOf(0)));
                // The loading dialog stays up another 800 ms before the toast, the group
                // conversation and finish().
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LoadDialog.dismiss(mContext);
                        NToast.shortToast(mContext, "群组创建成功");
                        RongIM.getInstance().startConversation(mContext, Conversation.ConversationType.GROUP, mGroupId, mGroupName);
                        finish();
                    }

                }, 800);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Dismissing the dialog lets the user edit the name and submit again; the
                // VolleyError message is shown as-is.
                LoadDialog.dismiss(mContext);
                Toast.makeText(GroupCreateActivity.this,volleyError.getMessage(),Toast.LENGTH_SHORT).show();
            }
        }, new TokenListener() {
            @Override
            public void token() {
                // Runs when the request reports an expired login: shows a toast and opens the
                // login screen.
                MyToastUtil.show(mContext,"登录已过期，请重新登录");
                LoginActivity.actionActivity(mContext);
            }
        },params, CreateGroupResultTO.class);

        // The request is started with the application context, not this activity.
        RequestManager.startRequest(getApplicationContext(), jsonRequest);
    }
}
