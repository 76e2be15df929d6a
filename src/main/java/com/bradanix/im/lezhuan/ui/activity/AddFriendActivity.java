/*
 * Lets the user find and add friends. Typing an 11-character mobile number starts a server search
 * by phone and shows the matching user, who can be opened in UserDetailActivity. The same screen
 * offers a contact-list match, QR-code scanning, SMS-style invitation from contacts and a WeChat
 * invitation. The four entry rows are hidden while text is edited and come back only when the
 * search box is emptied. Contact-based entries first ask for READ_CONTACTS, and
 * onRequestPermissionsResult continues the chosen action using request code 201 or 202.
 */
package com.bradanix.im.lezhuan.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.bradanix.im.lezhuan.App;
import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.SealAppContext;
import com.bradanix.im.lezhuan.SealUserInfoManager;
import com.bradanix.im.lezhuan.network.Api;
import com.bradanix.im.lezhuan.network.RequestManager;
import com.bradanix.im.lezhuan.network.TokenListener;
import com.bradanix.im.lezhuan.network.request.JsonRequest;
import com.bradanix.im.lezhuan.network.to.SearchFriendResultTO;
import com.bradanix.im.lezhuan.server.utils.AMUtils;
import com.bradanix.im.lezhuan.server.utils.CommonUtils;
import com.bradanix.im.lezhuan.server.utils.NToast;
import com.bradanix.im.lezhuan.server.widget.LoadDialog;
import com.bradanix.im.lezhuan.server.widget.SelectableRoundedImageView;
import com.bradanix.im.lezhuan.utils.MyToastUtil;
import com.bradanix.im.lezhuan.wxapi.Utils;
import com.bradanix.im.zxing.android.CaptureActivity;

import io.rong.imageloader.core.ImageLoader;
import io.rong.imlib.model.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class AddFriendActivity extends BaseActivity {

    private EditText et_search;
    private LinearLayout ll_search_phone;
    private LinearLayout ll_qr_code;
    private LinearLayout ll_invitation_phone;
    private LinearLayout ll_invitation_wechat;
    /**
     * Last 11-character input that was checked and searched.
     */
    private String mPhone;
    private LinearLayout searchItem;
    private SelectableRoundedImageView img_search_header;
    private TextView tv_search_name;
    /**
     * Id of the user found by the last successful search; the result row's click handler reads it
     * when tapped.
     */
    private String mFriendId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_friend);
        setTitle("添加好友");
        initView();
        // With no network only a toast is shown; the views are already wired, so the screen stays
        // usable.
        if (!CommonUtils.isNetworkConnected(mContext)) {
            NToast.shortToast(mContext, R.string.check_network);
            return;
        }
    }

    private void initView() {

        searchItem = findViewById(R.id.ll_search_result);
        ll_search_phone = findViewById(R.id.ll_search_phone);
        ll_qr_code = findViewById(R.id.ll_qr_code);
        ll_invitation_phone = findViewById(R.id.ll_invitation_phone);
        ll_invitation_wechat = findViewById(R.id.ll_invitation_wechat);
        et_search = findViewById(R.id.et_search);
        tv_search_name = findViewById(R.id.tv_search_name);
        img_search_header = findViewById(R.id.img_search_header);
        // The header back button hides the keyboard before closing so it does not stay up over the
        // previous screen.
        getHeadLeftButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hintKbTwo();
                finish();
            }
        });
        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Runs on every edit, so the entry rows disappear as soon as the user starts
                // typing.
                ll_search_phone.setVisibility(View.GONE);
                ll_qr_code.setVisibility(View.GONE);
                ll_invitation_phone.setVisibility(View.GONE);
                ll_invitation_wechat.setVisibility(View.GONE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The search fires only at exactly 11 characters; for example, typing the 11th
                // digit triggers it, and deleting one digit back to 10 hides the previous result
                // row.
                if (s.length() == 11) {
                    mPhone = s.toString().trim();
                    // An 11-character string that fails the mobile check only shows a toast and
                    // skips the search. The empty-text block below cannot apply then, since the
                    // length is 11.
                    if (!AMUtils.isMobile(mPhone)) {
                        NToast.shortToast(mContext, "非法手机号");
                        return;
                    }
                    hintKbTwo();
                    doSearchFriend(mPhone);
                }else{
                    searchItem.setVisibility(View.GONE);
                }
                // Entry rows are restored only when the box is fully cleared, because
                // beforeTextChanged hid them.
                if (s.length() == 0) {
                    ll_search_phone.setVisibility(View.VISIBLE);
                    ll_qr_code.setVisibility(View.VISIBLE);
                    ll_invitation_phone.setVisibility(View.VISIBLE);
                    ll_invitation_wechat.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        ll_search_phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without contact permission, the request is made with code 201, and the contact
                // list is opened later from onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(AddFriendActivity.this,
                        Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(AddFriendActivity.this,
                            new String[]{Manifest.permission.READ_CONTACTS}, 201);
                    return;
                } else {
                    Intent intent = new Intent(AddFriendActivity.this, PhoneContactListActivity.class);
                    startActivity(intent);
                }
            }
        });
        ll_qr_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddFriendActivity.this, CaptureActivity.class);
                startActivity(intent);
            }
        });
        ll_invitation_phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same permission flow as the contact match, but with code 202, which
                // onRequestPermissionsResult maps to the invitation list.
                if (ContextCompat.checkSelfPermission(AddFriendActivity.this,
                        Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(AddFriendActivity.this,
                            new String[]{Manifest.permission.READ_CONTACTS}, 202);
                    return;
                } else {
                    Intent intent = new Intent(AddFriendActivity.this, PhoneInvitationListActivity.class);
                    startActivity(intent);
                }
            }
        });
        ll_invitation_wechat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bar_back drawable is decoded to serve as the share thumbnail.
                Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.bar_back);
                WXWebpageObject wxWebpageObject = new WXWebpageObject();
                // The shared link carries a fixed fid=1 query parameter on Api.SHARE_URL.
                wxWebpageObject.webpageUrl = Api.SHARE_URL + "?fid=1";

                WXMediaMessage msg = new WXMediaMessage(wxWebpageObject);
                msg.title = "邀请你使用乐转";
                msg.description = "我正在使用乐转,一款为有共同兴趣爱好用户打造的聊天交友工具。";
                msg.thumbData = Utils.bmpToByteArray(bmp, true);

                // 构造一个Req
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.message = msg;
                // WXSceneSession sends the card to a WeChat chat rather than to Moments.
                req.scene = SendMessageToWX.Req.WXSceneSession;
                App.mWXApi.sendReq(req);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denied or empty grant shows a hint to enable contacts in system settings, whichever
        // request it answers.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            NToast.shortToast(mContext, "要打开手机通讯录匹配请前去系统设置--乐转--允许通讯录");
        } else if (requestCode == 201) {
            Intent intent = new Intent(this, PhoneContactListActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, PhoneInvitationListActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, not only home, hides the keyboard and closes the screen.
        hintKbTwo();
        finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts a friend_query_by_phone request with the stored login token and the phone number to
     * Api.BASE_URI. The loading dialog shown here is dismissed on both the response and the error
     * path. A null data field is treated as "no user found". Otherwise the result row is filled
     * with the portrait and name and made clickable. An expired token shows a message and sends
     * the user to LoginActivity.
     */
    private void doSearchFriend(String phone) {
        LoadDialog.show(mContext);
        // An absent token falls back to an empty string and is still sent.
        String loginToken = sp.getString("loginToken", "");

        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("msg_type", "friend_query_by_phone");
            jsonParams.put("token", loginToken);
            jsonParams.put("phone", phone);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonRequest<SearchFriendResultTO> request = new JsonRequest<SearchFriendResultTO>(Request.Method.POST, Api.BASE_URI,
                new Response.Listener<SearchFriendResultTO>() {
                    @Override
                    public void onResponse(SearchFriendResultTO result) {
                        LoadDialog.dismiss(mContext);
                        if (result.getData() == null) {
                            Toast.makeText(AddFriendActivity.this, "没有搜索到指定的用户", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Saved in a field so the click handler opens the user from this search.
                        mFriendId = result.getData().getId();
                        searchItem.setVisibility(View.VISIBLE);
                        String headUrl = null;
                        if (result.getData() != null) {
                            UserInfo userInfo = new UserInfo(result.getData().getId(), result.getData().getName(), Uri.parse(result.getData().getHead()));
                            // The portrait URL is resolved through SealUserInfoManager from a
                            // UserInfo built out of the returned id, name and head.
                            headUrl = SealUserInfoManager.getInstance().getPortraitUri(userInfo);
                        }
                        ImageLoader.getInstance().displayImage(headUrl, img_search_header, App.getHeadOptions());
                        tv_search_name.setText(result.getData().getName());
                        searchItem.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(AddFriendActivity.this, UserDetailActivity.class);
                                intent.putExtra("userId", mFriendId);
                                startActivity(intent);
                                // This screen is registered with SealAppContext after
                                // UserDetailActivity is started, so it can be tracked from there.
                                SealAppContext.getInstance().pushActivity(AddFriendActivity.this);
                            }
                        });
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                LoadDialog.dismiss(mContext);
                Toast.makeText(AddFriendActivity.this, volleyError.getMessage(), Toast.LENGTH_SHORT).show();

            }
        }, new TokenListener() {
            @Override
            public void token() {
                MyToastUtil.show(AddFriendActivity.this.mContext, "登录已过期，请重新登录");
                LoginActivity.actionActivity(mContext);
            }
        }, jsonParams, SearchFriendResultTO.class);

        RequestManager.startRequest(getApplicationContext(), request);
    }
}
