/*
 * Builds a per-friend dropdown whose one entry adds the friend to the blacklist or removes them
 * from it. The label and the action both come from the blacklist status passed in at construction.
 * Adding first asks for confirmation in a prompt dialog; removing does not. The change is sent as
 * a JSON POST carrying the saved login token. On success, the local SealUserInfoManager blacklist
 * is updated to match. An expired login sends the user to the login screen.
 */
package com.bradanix.im.lezhuan.ui.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jrmf360.rylib.wallet.JrmfWalletClient;
import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.SealUserInfoManager;
import com.bradanix.im.lezhuan.db.BlackList;
import com.bradanix.im.lezhuan.db.Friend;
import com.bradanix.im.lezhuan.network.Api;
import com.bradanix.im.lezhuan.network.RequestManager;
import com.bradanix.im.lezhuan.network.TokenListener;
import com.bradanix.im.lezhuan.network.request.JsonRequest;
import com.bradanix.im.lezhuan.network.to.BaseTO;
import com.bradanix.im.lezhuan.server.utils.NToast;
import com.bradanix.im.lezhuan.server.widget.LoadDialog;
import com.bradanix.im.lezhuan.ui.activity.LoginActivity;
import com.bradanix.im.lezhuan.utils.MyToastUtil;

import io.rong.imkit.utilities.PromptPopupDialog;
import io.rong.imlib.RongIMClient;

import org.json.JSONException;
import org.json.JSONObject;

public class PopSingleWindow extends PopupWindow {
    private static final int ADDBLACKLIST = 167;
    private static final int REMOVEBLACKLIST = 168;
    private View conentView;
    /**
     * Kept so the asynchronous request callbacks can show and hide the loading dialog and toasts
     * after the constructor has returned.
     */
    private Context mContext;

    /**
     * The status is read once, so the label and the click action stay consistent with each other
     * but are not refreshed by a later change. Reopening the menu with the new status needs a new
     * instance.
     */
    @SuppressLint("InflateParams")
    public PopSingleWindow(final Activity context, final Friend friend, final RongIMClient.BlacklistStatus blacklistStatus) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
        conentView = inflater.inflate(R.layout.popup_window_more, null);
        setContentView(conentView);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        // 刷新状态
        update();
        // 实例化一个ColorDrawable颜色为透明
        ColorDrawable dw = new ColorDrawable(0x000000);
        // 设置弹出窗体的背景
        setBackgroundDrawable(dw);
        // 设置弹出窗体显示时的动画
        setAnimationStyle(R.style.AnimationPreview);


        RelativeLayout blacklistStatusRL = conentView.findViewById(R.id.blacklist_status);
        TextView blacklistText = conentView.findViewById(R.id.blacklist_text_status);
        if (blacklistStatus == RongIMClient.BlacklistStatus.IN_BLACK_LIST) {
            blacklistText.setText("移除黑名单");
        } else {
            blacklistText.setText("加入黑名单");
        }

        blacklistStatusRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same captured status as the label above, so "移除黑名单" always triggers
                // removal and "加入黑名单" always triggers the add flow.
                if (blacklistStatus == RongIMClient.BlacklistStatus.IN_BLACK_LIST) {
                    //移除黑名单
                    doAddOrRemoveToBlackList(friend.getUserId(), false);
                } else {
                    // For adding, the request is sent only from the prompt's positive button;
                    // dismissing the prompt sends nothing.
                    PromptPopupDialog.newInstance(
                            context,
                            "加入黑名单",
                            "你将不再收到对方的消息")
                            .setPromptButtonClickedListener(new PromptPopupDialog.OnPromptButtonClickedListener() {
                                @Override
                                public void onPositiveButtonClicked() {
                                    doAddOrRemoveToBlackList(friend.getUserId(), true);
                                }
                            }).show();
                }
                // Runs right after the prompt is shown or the removal request is queued, so the
                // popup closes before any result arrives.
                dismiss();
            }
        });
    }

    /**
     * 显示popupWindow
     */
    public void showPopupWindow(View parent) {
        if (!this.isShowing()) {
            // 以下拉方式显示popupwindow
            this.showAsDropDown(parent, 0, 0);
        } else {
            this.dismiss();
        }
    }

    /**
     * 添加或移除黑名单
     *
     * @param friendId      朋友id
     * @param isAddToBlack true表示添加黑名单，false表示移除黑名单
     */
    private void doAddOrRemoveToBlackList(final String friendId, final boolean isAddToBlack) {
        // The loading dialog opens before the request is built; the success and error callbacks
        // each close it.
        LoadDialog.show(mContext);
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("config", Context.MODE_PRIVATE);
        // The token comes from the "config" preferences. If none is saved, an empty string is sent
        // and the server decides the outcome.
        String loginToken = sharedPreferences.getString("loginToken", "");
        JSONObject jsonParams = new JSONObject();
        try {
            if (isAddToBlack) {
                jsonParams.put("msg_type", "blacklist_add");
            } else {
                jsonParams.put("msg_type", "blacklist_delete");
            }
            jsonParams.put("token", loginToken);
            jsonParams.put("blackId", friendId);
        } catch (JSONException e) {
            // A failed put is only logged, and the request is still sent with whatever fields were
            // added before the failure.
            e.printStackTrace();
        }

        // The action is chosen by msg_type in the body: every call posts to the same base URI and
        // is parsed into a BaseTO.
        JsonRequest<BaseTO> request = new JsonRequest<>(Request.Method.POST, Api.BASE_URI,
                new Response.Listener<BaseTO>() {
                    @Override
                    public void onResponse(BaseTO result) {
                        // Any parsed response is treated as success; no field of result is
                        // inspected before the local list is changed.
                        LoadDialog.dismiss(mContext);
                        if (isAddToBlack) {
                            // The local entry has only the friend id; its other two fields are
                            // null.
                            SealUserInfoManager.getInstance().addBlackList(new BlackList(friendId, null, null));
                            NToast.shortToast(mContext, "加入成功");
                        } else {
                            SealUserInfoManager.getInstance().deleteBlackList(friendId);
                            NToast.shortToast(mContext, "移除成功");
                        }
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LoadDialog.dismiss(mContext);
                // Shows the Volley error message as is, which may be null for some failures.
                Toast.makeText(mContext, volleyError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, new TokenListener() {
            @Override
            public void token() {
                // On this path the user is warned that the login has expired and the login screen
                // is opened.
                MyToastUtil.show(mContext, "登录已过期，请重新登录");
                LoginActivity.actionActivity(mContext);
            }
        },
                jsonParams, BaseTO.class);

        // The request is queued with the wallet client's application context rather than mContext.
        RequestManager.startRequest(JrmfWalletClient.getApplicationContext(), request);
    }
}
