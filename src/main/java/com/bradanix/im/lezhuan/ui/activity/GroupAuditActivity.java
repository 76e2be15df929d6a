/*
 * Shows one group-invite request, identified by the "id" extra, and lets the viewer approve it.
 * When there is no network, onCreate stops early. Otherwise getData posts group_invite_detail,
 * keeps the reply in groupAuditDataTO and fills the header, message and invitee views from it. One
 * to three invitees are shown in fixed rows; more go to a grid adapter. The confirm button appears
 * only when nobody has agreed yet, and doConfirm posts group_agree_invite with the same id, then
 * closes the screen on success. Invitee names prefer a local friend's display name over the name
 * the server sends.
 */
package com.bradanix.im.lezhuan.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.bradanix.im.lezhuan.network.to.BaseTO;
import com.bradanix.im.lezhuan.network.to.GroupAuditDataTO;
import com.bradanix.im.lezhuan.network.to.GroupAuditResultTO;
import com.bradanix.im.lezhuan.network.to.GroupAuditUserDataTO;
import com.bradanix.im.lezhuan.server.pinyin.CharacterParser;
import com.bradanix.im.lezhuan.server.utils.CommonUtils;
import com.bradanix.im.lezhuan.server.utils.NToast;
import com.bradanix.im.lezhuan.server.widget.LoadDialog;
import com.bradanix.im.lezhuan.server.widget.SelectableRoundedImageView;
import com.bradanix.im.lezhuan.ui.widget.DemoGridView;
import com.bradanix.im.lezhuan.utils.MyToastUtil;

import io.rong.imageloader.core.ImageLoader;
import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupAuditActivity extends BaseActivity implements View.OnClickListener {

    private DemoGridView gridView;

    private LinearLayout ll_user;
    private LinearLayout ll_user2;
    private LinearLayout ll_user3;

    private ImageView img_head;
    private ImageView img_user_head;
    private ImageView img_user_head2;
    private ImageView img_user_head3;

    private TextView tv_name;
    private TextView tv_content;
    private TextView tv_group_name;
    private TextView tv_message;
    private TextView tv_user_name;
    private TextView tv_user_name2;
    private TextView tv_user_name3;
    private TextView tv_confirm;

    private Button btn_confirm;

    /**
     * Last reply from getData; it stays null until the detail request succeeds.
     */
    private GroupAuditDataTO groupAuditDataTO;

    /**
     * Invite id read from the launching intent, 0 when absent. Both getData and doConfirm send it
     * unchanged.
     */
    private int id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        id = getIntent().getIntExtra("id", 0);
        setContentView(R.layout.activity_group_audit);
        setTitle("邀请详情");

        // Without a network the method returns before initTitle, initView and getData run. No
        // views are bound, no request is made, and the layout stays as inflated.
        if (!CommonUtils.isNetworkConnected(mContext)) {
            NToast.shortToast(mContext, R.string.check_network);
            return;
        }

        initTitle();
        initView();
        getData();
    }

    private void initTitle() {
        // The left header button closes the screen; the right one gets a listener that does
        // nothing.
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

    private void initView() {
        gridView = findViewById(R.id.gridView);
        ll_user = findViewById(R.id.ll_user);
        ll_user2 = findViewById(R.id.ll_user2);
        ll_user3 = findViewById(R.id.ll_user3);
        img_head = findViewById(R.id.img_head);
        img_user_head = findViewById(R.id.img_user_head);
        img_user_head2 = findViewById(R.id.img_user_head2);
        img_user_head3 = findViewById(R.id.img_user_head3);
        tv_name = findViewById(R.id.tv_name);
        tv_user_name = findViewById(R.id.tv_user_name);
        tv_user_name2 = findViewById(R.id.tv_user_name2);
        tv_user_name3 = findViewById(R.id.tv_user_name3);
        tv_confirm = findViewById(R.id.tv_confirm);
        tv_content = findViewById(R.id.tv_content);
        tv_message = findViewById(R.id.tv_message);
        tv_group_name = findViewById(R.id.tv_group_name);
        btn_confirm = findViewById(R.id.btn_confirm);
        btn_confirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm:
                doConfirm();
                break;
            default:
                break;
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any options item, whatever its id, calls hintKbTwo and closes the screen before the
        // default handling runs.
        hintKbTwo();
        finish();
        return super.onOptionsItemSelected(item);
    }

    private void getData() {
        LoadDialog.show(mContext);
        // The login token defaults to the empty string when none is stored.
        String loginToken = sp.getString("loginToken", "");
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("msg_type", "group_invite_detail");
            jsonParams.put("token", loginToken);
            jsonParams.put("id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonRequest<GroupAuditResultTO> request = new JsonRequest<GroupAuditResultTO>(Request.Method.POST, Api.BASE_URI, new Response.Listener<GroupAuditResultTO>() {
            @SuppressLint("DefaultLocale")
            @Override
            public void onResponse(GroupAuditResultTO result) {
                LoadDialog.dismiss(mContext);
                // An error code of 1 closes the screen at once, with no message and none of the
                // views filled.
                if (result.getErrorCode() == 1) {
                    finish();
                    return;
                }
                groupAuditDataTO = result.getData();
                ImageLoader.getInstance().displayImage(groupAuditDataTO.getFromHead(), img_head, App.getHeadOptions());

                // The inviter's name comes from the local friend record when one exists and its
                // isDisplayName is true; otherwise the server's name is used.
                Friend friend = SealUserInfoManager.getInstance().getFriendByID(groupAuditDataTO.getFromId());
                if (friend != null && friend.isDisplayName()) {
                    tv_name.setText(friend.getDisplayName());
                } else {
                    tv_name.setText(groupAuditDataTO.getFromName());
                }

                // The count is the number of invitees in the reply; for example, three invitees
                // give "邀请3位朋友加入群聊".
                tv_content.setText(String.format("邀请%d位朋友加入群聊", groupAuditDataTO.getAimUserList().size()));
                tv_group_name.setText(groupAuditDataTO.getGroupId());
                tv_message.setText(groupAuditDataTO.getMessage());

                // A positive agreeId means another admin has already agreed, so a status line
                // stands in for the confirm button. Only the chosen one of the two is made visible
                // here.
                if (groupAuditDataTO.getAgreeId() > 0) {
                    tv_confirm.setText("已被其他管理员同意");
                    tv_confirm.setVisibility(View.VISIBLE);
                } else {
                    btn_confirm.setVisibility(View.VISIBLE);
                }

                // Each invitee becomes a MemberInfo holding its numeric id as a string, its name
                // twice and its head URL. The rows and the grid can then read the same type.
                List<MemberInfo> list = new ArrayList<>();
                for (GroupAuditUserDataTO item : groupAuditDataTO.getAimUserList()) {
                    MemberInfo memberInfo = new MemberInfo("" + item.getId(), item.getName(), item.getName(), item.getHead(), "", 0, 0);
                    list.add(memberInfo);
                }

                // One to three invitees fill the fixed rows in order, and each block is guarded by
                // its index and by size < 4. With two invitees, the first two rows are filled and
                // shown while the third row and the grid are left alone. With four or more
                // invitees, no row is filled.
                if (list.size() > 0 && list.size() < 4) {
                    ImageLoader.getInstance().displayImage(list.get(0).getHead(), img_user_head, App.getHeadOptions());

                    friend = SealUserInfoManager.getInstance().getFriendByID(list.get(0).getId());
                    if (friend != null && friend.isDisplayName()) {
                        tv_user_name.setText(friend.getDisplayName());
                    } else {
                        tv_user_name.setText(list.get(0).getName());
                    }

                    ll_user.setVisibility(View.VISIBLE);
                }

                if (list.size() > 1 && list.size() < 4) {
                    ImageLoader.getInstance().displayImage(list.get(1).getHead(), img_user_head2, App.getHeadOptions());
                    friend = SealUserInfoManager.getInstance().getFriendByID(list.get(1).getId());
                    if (friend != null && friend.isDisplayName()) {
                        tv_user_name2.setText(friend.getDisplayName());
                    } else {
                        tv_user_name2.setText(list.get(1).getName());
                    }

                    ll_user2.setVisibility(View.VISIBLE);
                }

                if (list.size() > 2 && list.size() < 4) {
                    ImageLoader.getInstance().displayImage(list.get(2).getHead(), img_user_head3, App.getHeadOptions());
                    friend = SealUserInfoManager.getInstance().getFriendByID(list.get(2).getId());
                    if (friend != null && friend.isDisplayName()) {
                        tv_user_name3.setText(friend.getDisplayName());
                    } else {
                        tv_user_name3.setText(list.get(2).getName());
                    }

                    ll_user3.setVisibility(View.VISIBLE);
                }

                // Four or more invitees go to the grid instead; for example, five invitees appear
                // as five grid cells.
                if (list.size() > 3) {
                    gridView.setVisibility(View.VISIBLE);
                    gridView.setAdapter(new GridAdapter(mContext, list));
                }


            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LoadDialog.dismiss(mContext);
                Toast.makeText(GroupAuditActivity.this, volleyError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, new TokenListener() {
            @Override
            public void token() {
                MyToastUtil.show(mContext, "登录已过期，请重新登录");
                LoginActivity.actionActivity(mContext);
            }
        }, jsonParams, GroupAuditResultTO.class);
        RequestManager.startRequest(getApplicationContext(), request);
    }


    private void doConfirm() {
        LoadDialog.show(mContext);
        String loginToken = sp.getString("loginToken", "");
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("msg_type", "group_agree_invite");
            jsonParams.put("token", loginToken);
            jsonParams.put("id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Success is taken from this listener firing; the reply is not read before the toast and
        // finish.
        JsonRequest<BaseTO> request = new JsonRequest<BaseTO>(Request.Method.POST, Api.BASE_URI, new Response.Listener<BaseTO>() {
            @Override
            public void onResponse(BaseTO result) {
                LoadDialog.dismiss(mContext);
                NToast.shortToast(mContext, "确认成功");
                finish();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LoadDialog.dismiss(mContext);
                Toast.makeText(GroupAuditActivity.this, volleyError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, new TokenListener() {
            @Override
            public void token() {
                MyToastUtil.show(mContext, "登录已过期，请重新登录");
                LoginActivity.actionActivity(mContext);
            }
        }, jsonParams, BaseTO.class);
        RequestManager.startRequest(getApplicationContext(), request);
    }

    /**
     * Grid adapter over MemberInfo entries. Each cell shows an avatar and a name, and tapping the
     * avatar opens that member's detail screen.
     */
    private class GridAdapter extends BaseAdapter {

        private List<MemberInfo> list;
        Context context;

        public GridAdapter(Context context, List<MemberInfo> list) {
            // A list of 31 or more entries is cut to its first 30, so at most 30 cells are shown;
            // a list of exactly 30 is kept whole.
            if (list.size() >= 31) {
                this.list = list.subList(0, 30);
            } else {
                this.list = list;
            }
            this.context = context;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A recycled cell is reused when one is given, and item_group_audit is inflated only
            // otherwise. The child views are looked up again on every call.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.item_group_audit, viewGroup, false);
            }
            final SelectableRoundedImageView iv_avatar = view.findViewById(R.id.iv_avatar);
            final TextView tv_username = view.findViewById(R.id.tv_username);
            final MemberInfo bean = list.get(i);

            Friend friend = SealUserInfoManager.getInstance().getFriendByID(bean.getId());
            // Unlike the fixed rows, the grid uses the friend's display name whenever it is
            // non-empty, without checking isDisplayName.
            if (friend != null && !TextUtils.isEmpty(friend.getDisplayName())) {
                tv_username.setText(friend.getDisplayName());
            } else {
                tv_username.setText(bean.getName());
            }

            ImageLoader.getInstance().displayImage(bean.getHead(), iv_avatar, App.getHeadOptions());

            iv_avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds a UserInfo from the member and passes the user id produced by
                    // CharacterParser's generateFriendFromUserInfo to UserDetailActivity as
                    // "userId". The activity is started from the adapter's context, which here is
                    // mContext.
                    UserInfo userInfo = new UserInfo(bean.getId(), bean.getName(), Uri.parse(bean.getHead()));
                    Intent intent = new Intent(context, UserDetailActivity.class);
                    intent.putExtra("userId", CharacterParser.getInstance().generateFriendFromUserInfo(userInfo).getUserId());
                    context.startActivity(intent);
                }
            });

            return view;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int i) {
            return list.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The item id is just the position.
            return i;
        }

        /**
         * Replaces the backing list with the given one, without the 30-entry cut the constructor
         * applies, and redraws the grid.
         */
        public void updateListView(List<MemberInfo> list) {
            this.list = list;
            notifyDataSetChanged();
        }

    }

}
