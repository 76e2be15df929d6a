/*
 * Lets the user tick friends and groups from the locally cached contact lists, filter them by
 * name, and share an image or link handed in by another app's intent into each ticked
 * conversation. onCreate builds the list through initView; if the device is online, initData reads
 * the intent extras and getData loads the source app's name and logo into from and icon. Tapping a
 * row flips its MemberInfo select flag, and onButtonClick keeps selectList in step with it. The
 * send button opens a preview dialog; for images it also starts doUploadImage, whose returned
 * address (urlData) the image message carries. Share sends one custom message per ticked chat
 * through RongIM, with an optional text note, and opens MainActivity after the last one succeeds.
 */
package com.bradanix.im.lezhuan.ui.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bradanix.im.lezhuan.App;
import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.SealUserInfoManager;
import com.bradanix.im.lezhuan.db.Friend;
import com.bradanix.im.lezhuan.db.Groups;
import com.bradanix.im.lezhuan.model.MemberInfo;
import com.bradanix.im.lezhuan.network.Api;
import com.bradanix.im.lezhuan.network.RequestManager;
import com.bradanix.im.lezhuan.network.TokenListener;
import com.bradanix.im.lezhuan.network.request.JsonRequest;
import com.bradanix.im.lezhuan.network.to.OtherAppDataTO;
import com.bradanix.im.lezhuan.network.to.QRCodeResultTO;
import com.bradanix.im.lezhuan.providershareimage.ShareImageMessage;
import com.bradanix.im.lezhuan.providersharelink.ShareLinkMessage;
import com.bradanix.im.lezhuan.server.utils.CommonUtils;
import com.bradanix.im.lezhuan.server.utils.NToast;
import com.bradanix.im.lezhuan.server.widget.LoadDialog;
import com.bradanix.im.lezhuan.server.widget.SelectableRoundedImageView;
import com.bradanix.im.lezhuan.ui.adapter.BaseAdapters;
import com.bradanix.im.lezhuan.utils.Base64BitmapUtil;
import com.bradanix.im.lezhuan.utils.BitmapUtils;
import com.bradanix.im.lezhuan.utils.MyToastUtil;

import io.rong.imageloader.core.ImageLoader;
import io.rong.imkit.RongIM;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分享图片或链接到聊天
 */

@SuppressLint("SetTextI18n")
public class ShareNewActivity extends BaseActivity implements View.OnClickListener {

    private ListView listView;
    private ListAdapter adapter;
    private EditText et_search;
    private LinearLayout ll_close;
    private LinearLayout ll_create_chat;
    private Button btn_send;
    /**
     * Full, unfiltered list built once in initView: friends first, then groups. Every search
     * filters from this list, so it must stay intact.
     */
    private List<MemberInfo> memberInfoList = new ArrayList<>();
    /**
     * Chats currently ticked, with no two entries sharing an id. The entries are the same
     * MemberInfo objects held in memberInfoList, so their select flag and this list describe the
     * same state.
     */
    private List<MemberInfo> selectList = new ArrayList<>();
    /**
     * Read from the "appid" extra and sent as the appid query value in getData.
     */
    private String appId;
    private String from;
    /**
     * from and icon stay null until the getData response arrives; both are then written into every
     * message JSON.
     */
    private String icon;
    private String imagePath;
    /**
     * "t_image" or "t_link". When sending, any value other than "t_image" builds a link message.
     */
    private String shareType;
    /**
     * Raw image bytes from the bundle. They are decoded for the preview, re-encoded as Base64 for
     * the upload, and used as the link logo.
     */
    private byte[] imageData;
    /**
     * Server address of the uploaded image, filled in by the doUploadImage response.
     */
    private String urlData;
    /**
     * Holds the image data plus the link title, description and URL read when sending.
     */
    private Bundle bundle;

    /*
    跳转ShareNewActivity
     */
    public static void actionActivity(Context context) {
        // No extras are set here, so initData finds no bundle or shareType, and the send button
        // then does nothing.
        Intent intent = new Intent();
        intent.setClass(context, ShareNewActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_new);
        setHeadVisibility(View.GONE);
        initView();
        // When offline the list is still built, but initData is skipped, so appId, shareType and
        // the share data all stay null.
        if (!CommonUtils.isNetworkConnected(mContext)) {
            NToast.shortToast(mContext, R.string.check_network);
            return;
        }
        initData();
    }

    protected void initView() {
        listView = findViewById(R.id.listView);
        ll_close = findViewById(R.id.ll_close);
        ll_create_chat = findViewById(R.id.ll_create_chat);
        btn_send = findViewById(R.id.btn_send);
        et_search = findViewById(R.id.et_search);
        adapter = new ListAdapter(this);
        listView.setAdapter(adapter);
        ll_close.setOnClickListener(this);
        ll_create_chat.setOnClickListener(this);
        btn_send.setOnClickListener(this);
        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filtering rebuilds the adapter's list on every keystroke, always starting from
                // memberInfoList rather than from the previous result.
                String val = s.toString();
                if (val.length() == 0) {
                    adapter.removeAll();
                    // An empty query restores the full list. The adapter receives the
                    // memberInfoList reference itself, not a copy.
                    adapter.updateListView(memberInfoList);
                    adapter.notifyDataSetChanged();
                } else {
                    // Case-insensitive substring match on either name. For example, "bo" matches
                    // "Bob" and "BOB". Groups have an empty display name, so only their name can
                    // match.
                    List<MemberInfo> tempList = new ArrayList<>();
                    for (MemberInfo item : memberInfoList) {
                        if (item.getName().toUpperCase().contains(val.toUpperCase()) || item.getDisplayName().toUpperCase().contains(val.toUpperCase())) {
                            tempList.add(item);
                        }
                    }
                    adapter.removeAll();
                    adapter.updateListView(tempList);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Every entry starts with select 0. Private chats and groups share one list and are told
        // apart only by their conversation type.
        List<Friend> friendList = SealUserInfoManager.getInstance().getFriends();
        for (Friend friend : friendList) {
            MemberInfo memberInfo = new MemberInfo(friend.getUserId(), friend.getName(), friend.getDisplayName(), friend.getHead(), 0, Conversation.ConversationType.PRIVATE);
            memberInfoList.add(memberInfo);
        }
        List<Groups> groupsList = SealUserInfoManager.getInstance().getGroups();
        for (Groups groups : groupsList) {
            MemberInfo memberInfo = new MemberInfo(groups.getGroupsId(), groups.getName(), "", groups.getPortraitUri(), 0, Conversation.ConversationType.GROUP);
            memberInfoList.add(memberInfo);
        }
        // Shows the whole list on first display, before any search text is entered.
        adapter.updateListView(memberInfoList);
    }

    private void initData() {
        // The extras are read only here, so every later use of bundle, imageData or shareType
        // depends on this having run.
        appId = getIntent().getStringExtra("appid");
        bundle = getIntent().getBundleExtra("data");
        shareType = getIntent().getStringExtra("shareType");
        if (bundle != null) {
            imagePath = bundle.getString("image_image_path");
            imageData = bundle.getByteArray("image_image_data");
        }
        // The request is sent even when no appid extra was supplied.
        getData(appId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /*
    适配器对象
     */
    public class ListAdapter extends BaseAdapters {

        private Context mContext;
        /**
         * Replaced wholesale by updateListView, so it may be the very list that the activity is
         * filtering from.
         */
        private List<MemberInfo> mList = new ArrayList<>();

        public ListAdapter(Context context) {
            super(context);
            mContext = context;
        }

        /**
         * Stores the given reference without copying it. Toggling a row therefore changes the
         * shared MemberInfo object.
         */
        public void updateListView(List<MemberInfo> list) {
            mList = list;
            notifyDataSetChanged();
        }

        @SuppressLint("DefaultLocale")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_share_main, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.img_select = convertView.findViewById(R.id.img_select_all);
                viewHolder.img_head = convertView.findViewById(R.id.img_head);
                viewHolder.tv_name = convertView.findViewById(R.id.tv_name);
                viewHolder.tv_count = convertView.findViewById(R.id.tv_count);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // The row's data is read fresh from mList on every bind, because the recycled view may
            // previously have shown another entry.
            final MemberInfo bean = mList.get(position);
            //聊天头像
            ImageLoader.getInstance().displayImage(bean.getHead(), viewHolder.img_head, App.getHeadOptions());
            //显示名字
            if (bean.isDisplayName()) {
                viewHolder.tv_name.setText(bean.getDisplayName());
            } else {
                viewHolder.tv_name.setText(bean.getName());
            }
            /**
             * 显示选中状态
             */
            if (bean.getSelect() == 0) {
                viewHolder.img_select.setBackgroundResource(R.drawable.gou_0);
            } else {
                viewHolder.img_select.setBackgroundResource(R.drawable.gou_1);
            }
            //点击事件
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (bean.getSelect() == 0) {
                        bean.setSelect(1);
                        viewHolder.img_select.setBackgroundResource(R.drawable.gou_1);
                    } else {
                        bean.setSelect(0);
                        viewHolder.img_select.setBackgroundResource(R.drawable.gou_0);
                    }
                    onButtonClick(position, bean);
                }
            });
            return convertView;
        }

        @Override
        public int getCount() {
            // A null list counts as empty, so the ListView shows no rows.
            if (mList != null) {
                return mList.size();
            } else {
                return 0;
            }
        }

        @Override
        public Object getItem(int position) {
            // Returns null instead of throwing, both when there is no list and when the position
            // is past its end.
            if (mList == null) {
                return null;
            } else if (position >= mList.size()) {
                return null;
            } else {
                return mList.get(position);
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    public class ViewHolder {
        public SelectableRoundedImageView img_head;//聊天对象头像
        public TextView tv_name; //聊天对象名字
        public TextView tv_count;//未阅读消息计数
        public ImageView img_select;//选中状态
    }

    /**
     * Adds the entry when it has just been ticked, unless an entry with the same id is already
     * present. Removes the first entry with that id when it has been unticked. For example,
     * tapping chat A twice adds it and then removes it. Both paths return false.
     */
    public boolean onButtonClick(final int position, MemberInfo selectInfo) {
        if (selectInfo.getSelect() == 1) {
            boolean exists = false;
            for (int i = 0; i < selectList.size(); i++) {
                MemberInfo item = selectList.get(i);
                if (item.getId().equals(selectInfo.getId())) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                selectList.add(selectInfo);
            }
            return false;
        } else {
            for (int i = 0; i < selectList.size(); i++) {
                MemberInfo item = selectList.get(i);
                if (item.getId().equals(selectInfo.getId())) {
                    selectList.remove(i);
                    break;
                }
            }
            return false;
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id for the close button, the create-chat row and the send button.
        // Only close and send have a case here.
        switch (v.getId()) {
            case R.id.ll_close: {
                finish();
                break;
            }
            case R.id.btn_send: {
                // Nothing happens until at least one chat is selected, nor without a share type
                // (opened offline or with no extras).
                if (selectList.size() == 0 || shareType == null) {
                    return;
                }
                // More than eight ticked chats only shows an alert; one to eight go on to the
                // preview dialog.
                if (selectList.size() > 8) {
                    AlertDialog alertDialog = new AlertDialog.Builder(mContext)
                            .setTitle("系统提示")
                            .setMessage("最多选择9个聊天")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .create();
                    alertDialog.show();
                } else {
                    // The dialog is shown before its content is set. The focus flags are then
                    // cleared so that the EditText inside it can take focus and bring up the
                    // keyboard.
                    final AlertDialog dlg = new AlertDialog.Builder(mContext).create();
                    dlg.show();
                    dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                    dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

                    Window window = dlg.getWindow();
                    window.setContentView(R.layout.dialog_share);
                    LinearLayout ll_single = window.findViewById(R.id.ll_single);
                    LinearLayout ll_multiple = window.findViewById(R.id.ll_multiple);
                    LinearLayout ll_link = window.findViewById(R.id.ll_link);
                    LinearLayout ll_img = window.findViewById(R.id.ll_img);
                    TextView tv_content = window.findViewById(R.id.tv_content);
                    final EditText et_message = window.findViewById(R.id.et_message);
                    Button btn_cancel = window.findViewById(R.id.btn_cancel);
                    Button btn_share = window.findViewById(R.id.btn_share);

                    // One chat shows a single avatar and name; several show an avatar grid
                    // instead.
                    if (selectList.size() == 1) {
                        ll_single.setVisibility(View.VISIBLE);
                        ImageView img_head = window.findViewById(R.id.img_head);
                        ImageLoader.getInstance().displayImage(selectList.get(0).getHead(), img_head, App.getHeadOptions());
                        TextView tv_name = window.findViewById(R.id.tv_name);
                        tv_name.setText(selectList.get(0).isDisplayName() ? selectList.get(0).getDisplayName() : selectList.get(0).getName());
                    } else {
                        ll_multiple.setVisibility(View.VISIBLE);
                        // Ten avatar slots exist, but the limit above allows at most eight to be
                        // made visible and filled.
                        ImageView[] imageViews = new ImageView[10];
                        imageViews[0] = window.findViewById(R.id.img_head_all_1);
                        imageViews[1] = window.findViewById(R.id.img_head_all_2);
                        imageViews[2] = window.findViewById(R.id.img_head_all_3);
                        imageViews[3] = window.findViewById(R.id.img_head_all_4);
                        imageViews[4] = window.findViewById(R.id.img_head_all_5);
                        imageViews[5] = window.findViewById(R.id.img_head_all_6);
                        imageViews[6] = window.findViewById(R.id.img_head_all_7);
                        imageViews[7] = window.findViewById(R.id.img_head_all_8);
                        imageViews[8] = window.findViewById(R.id.img_head_all_9);
                        imageViews[9] = window.findViewById(R.id.img_head_all_10);
                        for (int i = 0; i < selectList.size(); i++) {
                            imageViews[i].setVisibility(View.VISIBLE);
                            ImageLoader.getInstance().displayImage(selectList.get(i).getHead(), imageViews[i], App.getHeadOptions());
                        }
                    }
                    // For images, the preview is decoded from imageData and the upload starts as
                    // soon as the dialog opens. urlData is set only when that upload answers, and
                    // the image message reads it later, when Share is tapped.
                    if (shareType.equals("t_image")) {
                        ll_img.setVisibility(View.VISIBLE);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                        ImageView img_content = window.findViewById(R.id.img_content);
                        img_content.setImageBitmap(bitmap);
                        doUploadImage(Base64BitmapUtil.bitmapToBase64(BitmapUtils.Bytes2Bimap(imageData)));
                    } else if (shareType.equals("t_link")) {
                        ll_link.setVisibility(View.VISIBLE);
                        // The link preview shows only the title from the bundle, prefixed with a
                        // link tag.
                        tv_content.setText("[链接]" + bundle.getString("lz_object_title"));
                    }
                    btn_cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dlg.dismiss();
                        }
                    });
                    btn_share.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The note is read when Share is tapped, so edits made up to that
                            // moment are included.
                            final String content = et_message.getText().toString();
                            if (selectList.size() == 0) {
                                return;
                            }
                            LoadDialog.show(mContext);
                            // One message is built and sent for each ticked chat, addressed by
                            // that chat's id and conversation type.
                            for (int i = 0; i < selectList.size(); i++) {
                                final MemberInfo item = selectList.get(i);
                                final Message message;
                                if (shareType.equals("t_image")) {
                                    // The image message carries the source app's name and logo
                                    // plus the uploaded image address, as a JSON string.
                                    JSONObject jsonObject = new JSONObject();
                                    try {
                                        jsonObject.put("from", from);
                                        jsonObject.put("icon", icon);
                                        jsonObject.put("imageUri", urlData);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // The JSON text is converted to bytes with the platform
                                    // default charset and handed to the custom message
                                    // constructor.
                                    byte[] b = jsonObject.toString().getBytes();
                                    ShareImageMessage shareImageMessage = new ShareImageMessage(b);
                                    message = Message.obtain(item.getId(), item.getType(), shareImageMessage);
                                } else {
                                    JSONObject jsonObject = new JSONObject();
                                    try {
                                        jsonObject.put("title", bundle.getString("lz_object_title"));
                                        jsonObject.put("description", bundle.getString("lz_object_desc"));
                                        jsonObject.put("link", bundle.getString("link_url_path"));
                                        // The link logo is the shared image itself, re-encoded as
                                        // Base64.
                                        jsonObject.put("logo", Base64BitmapUtil.bitmapToBase64(BitmapUtils.Bytes2Bimap(imageData)));
                                        jsonObject.put("from", from);
                                        jsonObject.put("icon", icon);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    byte[] b = jsonObject.toString().getBytes();
                                    ShareLinkMessage shareLinkMessage = new ShareLinkMessage(b);
                                    message = Message.obtain(item.getId(), item.getType(), shareLinkMessage);
                                }
                                // Copied into a final local so the asynchronous callbacks can tell
                                // which selection they belong to.
                                final int finalI = i;
                                // The second argument is the push text for the recipient; the
                                // third, push data, is left null.
                                RongIM.getInstance().sendMessage(message, shareType.equals("t_image") ? "[分享图片]" : "[分享链接]", null, new IRongCallback.ISendMessageCallback() {
                                    @Override
                                    public void onAttached(Message message) {
                                    }

                                    @Override
                                    public void onSuccess(Message message) {
                                        // A non-empty note is sent afterward as a separate text
                                        // message to the same chat, only after the share itself
                                        // succeeds.
                                        if (content.length() > 0) {
                                            Message noteMessage = Message.obtain(item.getId(), item.getType(), TextMessage.obtain(content));
                                            RongIM.getInstance().sendMessage(noteMessage, null, null, new IRongCallback.ISendMessageCallback() {
                                                @Override
                                                public void onAttached(Message message) {
                                                }

                                                @Override
                                                public void onSuccess(Message message) {
                                                    // Only the callback for the last selection index
                                                    // closes the loading dialog and opens MainActivity.
                                                    // Callbacks for earlier indexes do nothing more.
                                                    if (finalI == selectList.size() - 1) {
                                                        LoadDialog.dismiss(mContext);
                                                        Intent intent = new Intent(ShareNewActivity.this, MainActivity.class);
                                                        startActivity(intent);
                                                    }
                                                }

                                                @Override
                                                public void onError(Message message, RongIMClient.ErrorCode errorCode) {
                                                    // A failed note closes the loading dialog but leaves
                                                    // the user on this screen.
                                                    LoadDialog.dismiss(mContext);
                                                }
                                            });
                                        } else {
                                            // With no note, the share's own success completes the
                                            // flow, using the same last-index check.
                                            if (finalI == selectList.size() - 1) {
                                                LoadDialog.dismiss(mContext);
                                                Intent intent = new Intent(ShareNewActivity.this, MainActivity.class);
                                                startActivity(intent);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onError(Message message, RongIMClient.ErrorCode errorCode) {
                                        // A failed share only closes the loading dialog; no later
                                        // step runs for that chat.
                                        LoadDialog.dismiss(mContext);
                                    }
                                });
                            }
                        }
                    });
                }

            }
            break;
        }
    }

    private void getData(String appId) {
        // Builds a GET URL by replacing "app?" with "sns?" in the base URI and appending the
        // query. For example, a base ending in "app?" becomes
        // "...sns?grant_type=authorization_app&appid=X". The JSON body is left empty.
        LoadDialog.show(mContext);
        JSONObject jsonParams = new JSONObject();
        String query = "grant_type=authorization_app&appid=" + appId;
        JsonRequest<OtherAppDataTO> request = new JsonRequest<OtherAppDataTO>(Request.Method.GET,
                Api.BASE_URI.replace("app?", "sns?") + query, new Response.Listener<OtherAppDataTO>() {
            @Override
            public void onResponse(OtherAppDataTO result) {
                LoadDialog.dismiss(mContext);
                //来源应用的名称和图标
                from = result.getData().getName();
                icon = result.getData().getLogo();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LoadDialog.dismiss(mContext);
                // Shows Volley's error message; from and icon then stay null.
                Toast.makeText(ShareNewActivity.this, volleyError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, new TokenListener() {
            @Override
            public void token() {
                // An expired login shows a notice and opens the login screen.
                MyToastUtil.show(mContext, "登录已过期，请重新登录");
                LoginActivity.actionActivity(mContext);
            }
        }, jsonParams, OtherAppDataTO.class);
        RequestManager.startRequest(getApplicationContext(), request);
    }

    /**
     * 上传分享的图片，图片消息带上它的地址 urlData
     */
    private void doUploadImage(String bitmapToBase64) {
        // POSTs the image as a JPEG data URI, together with the message type and the saved login
        // token (an empty string if none is stored).
        LoadDialog.show(mContext);
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("msg_type", "user_upload_image");
            jsonParams.put("token", sp.getString("loginToken", ""));
            jsonParams.put("image", "data:image/jpeg;base64," + bitmapToBase64);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestManager.startRequest(mContext, new JsonRequest<QRCodeResultTO>(Request.Method.POST, Api.BASE_URI,
                new Response.Listener<QRCodeResultTO>() {
            @Override
            public void onResponse(QRCodeResultTO to) {
                LoadDialog.dismiss(mContext);
                // The returned data string is stored as the image address that the image messages
                // carry.
                urlData = to.getData();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LoadDialog.dismiss(mContext);
                // On failure urlData keeps its previous value, which is null on first use.
                Toast.makeText(mContext, volleyError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, new TokenListener() {
            @Override
            public void token() {
                // An expired token shows a notice and opens the login screen, as in getData.
                NToast.longToast(mContext, "登陆状态过期,请重新登陆");
                LoginActivity.actionActivity(mContext);
            }
        }, jsonParams, QRCodeResultTO.class));
    }
}
