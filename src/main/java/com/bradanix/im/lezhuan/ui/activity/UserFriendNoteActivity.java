/*
 * Lets the user set or clear a personal note (display name) for one friend, saves it on the
 * server, then copies it into the local friend store and the RongIM user-info cache. onCreate
 * takes the friend from the intent, reloads it by id from SealUserInfoManager, and closes if that
 * lookup returns null. initView turns the header's right-hand text into the submit button, and
 * initData fills in the current note. onClick checks the length and hands off to doDisplayName,
 * whose success callback works out the final name and its spelling, updates both stores and
 * finishes.
 */
package com.bradanix.im.lezhuan.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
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
import com.bradanix.im.lezhuan.network.to.BaseTO;
import com.bradanix.im.lezhuan.server.pinyin.CharacterParser;
import com.bradanix.im.lezhuan.server.utils.CommonUtils;
import com.bradanix.im.lezhuan.server.utils.NToast;
import com.bradanix.im.lezhuan.server.widget.LoadDialog;
import com.bradanix.im.lezhuan.utils.MyToastUtil;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.UserInfo;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class UserFriendNoteActivity extends BaseActivity implements View.OnClickListener {

    private EditText et_note;
    private Friend mFriend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The launching intent must carry a Friend under "friend", because its user id is read on
        // the next line to reload the record.
        mFriend= getIntent().getParcelableExtra("friend");

        // 重新拉取id对应的好友
        mFriend= SealUserInfoManager.getInstance().getFriendByID(mFriend.getUserId());

        // If the store has no friend for that id, the activity closes before any layout is set.
        if(mFriend == null){
            finish();
            return;
        }

        setContentView(R.layout.activity_user_friend_note);
        setTitle("备注信息");

        initView();
        // Offline, only the prefill is skipped: the header button was already wired in initView,
        // so the user can still submit.
        if (!CommonUtils.isNetworkConnected(mContext)) {
            NToast.shortToast(mContext, R.string.check_network);
            return;
        }
        initData();
    }

    private void initView() {
        mHeadRightText.setText("完成");
        mHeadRightText.setVisibility(View.VISIBLE);
        et_note = findViewById(R.id.et_note);
        mHeadRightText.setOnClickListener(this);
    }

    private void initData(){

        // A display name equal to the real name counts as no note, so the field starts empty. For
        // example, "Li" with display name "Li" shows "", while display name "Boss" shows "Boss".
        if (mFriend.getDisplayName().equals(mFriend.getName())){
            et_note.setText("");
        }else {
            et_note.setText(mFriend.getDisplayName());
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.text_right:
                // Only the upper bound is enforced, so 11 or more characters is refused. An empty
                // note passes and is handled in onResponse as clearing the note.
                if (et_note.getText().length() > 10){
                    Toast.makeText(this, "昵称长度为2-10个字", Toast.LENGTH_SHORT).show();
                    return;
                }
                doDisplayName(mFriend.getUserId(),et_note.getText().toString());
                break;
        }
    }

    private void doDisplayName(final String friendId, final String displayName) {
        LoadDialog.show(mContext);

        // The session token comes from the inherited preferences and defaults to an empty string.
        String loginToken = sp.getString("loginToken", "");
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("msg_type", "friend_set_displayname");
            jsonParams.put("token", loginToken);
            jsonParams.put("friendId", friendId);
            // The name is URL-encoded with the platform default charset before it goes into the
            // JSON, so "a b" is sent as "a+b".
            jsonParams.put("displayName", URLEncoder.encode(displayName));
        } catch (JSONException e) {
            // If building the JSON fails, the request is still sent with whatever fields were
            // added.
            e.printStackTrace();
        }
        JsonRequest<BaseTO> jsonRequest = new JsonRequest<BaseTO>(Request.Method.POST, Api.BASE_URI, new Response.Listener<BaseTO>() {
            @Override
            public void onResponse(BaseTO baseTO) {

                LoadDialog.dismiss(mContext);
                String name ="";
                String nameSpelling ="";
                // The field is read again at response time and trimmed, so "  Bob " is stored as
                // "Bob".
                name = et_note.getText().toString().trim();
                // A blank note falls back to the real name, and the spelling is then taken from
                // the real name's first character.
                if (TextUtils.isEmpty(name)) {
                    nameSpelling = CharacterParser.getInstance().getSpelling(mFriend.getName().substring(0, 1));
                    name = mFriend.getName();
                    RongIM.getInstance().refreshUserInfoCache(new UserInfo(mFriend.getUserId(), mFriend.getName(), mFriend.getPortraitUri()));
                } else {
                    nameSpelling = CharacterParser.getInstance().getSpelling(name.substring(0, 1));
                    RongIM.getInstance().refreshUserInfoCache(new UserInfo(mFriend.getUserId(), name, mFriend.getPortraitUri()));
                }
                // The real name, the chosen display name and its first-character spelling are
                // written to the local store, so lists built from it match the RongIM cache
                // refreshed above.
                SealUserInfoManager.getInstance().updateFriendName(friendId, mFriend.getName(), name, nameSpelling, "");
                finish();

            }

        }, new Response.ErrorListener() {


            @Override
            public void onErrorResponse(VolleyError error) {
                LoadDialog.dismiss(mContext);
                Toast.makeText(UserFriendNoteActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, new TokenListener() {
            @Override
            public void token() {
                // An expired session shows a notice and opens the login screen. This activity is
                // not finished here.
                MyToastUtil.show(mContext, "登录已过期，请重新登录");
                LoginActivity.actionActivity(mContext);
            }
        }, jsonParams, BaseTO.class);

        RequestManager.startRequest(getApplicationContext(), jsonRequest);
    }

}
