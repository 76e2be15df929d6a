/*
 * Lets the user pick up to eight recent chats and forward content shared in from another app to
 * them as custom Rong IM messages. The chat list is built from the Rong conversation list, with
 * each entry resolved to a group or a friend. It is shown through the inner ListAdapter and
 * filtered by the search box; tapping a row flips the MemberInfo select flag, and onButtonClick
 * mirrors that into selectList. Intent extras read in initData decide the share type and content,
 * while two network calls fill shared fields: getData sets from and icon, and doUploadImage sets
 * urlData for image shares. The send button opens a confirmation dialog whose share button sends
 * one message per selected chat, optionally followed by a text note, and returns to MainActivity
 * once the last index succeeds.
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
import android.util.Log;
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
 * Screen for choosing share targets; it is its own click listener for the close, create-chat and
 * send controls bound in initView.
 */
@SuppressLint("SetTextI18n")
public class ShareMainActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Every chat resolved from the conversation list, in conversation order. It is the unfiltered
	 * source that the search box filters and restores from.
	 */
	private List<MemberInfo> memberInfoList = new ArrayList<>();
    private EditText et_search;
    private LinearLayout ll_close;
    private ListView listView;
    private LinearLayout ll_create_chat;
    private ListAdapter adapter;
    private Button btn_send;
    /**
     * Chats currently ticked, kept unique by id through onButtonClick; its size decides which
     * dialog layout is used and whether sending is allowed.
     */
    private List<MemberInfo>selectList=new ArrayList<>();
    /**
     * Raw image bytes from the "data" bundle; they feed the preview bitmap, the upload and the
     * link logo.
     */
    private byte[] imageData;
    private String imagePath;
    private Bundle bundle;
    /**
     * Value returned by the image upload in doUploadImage; it stays null until that response
     * arrives and is written into image share payloads as imageUri.
     */
    private String urlData;
    private String appId;
    /**
     * from and icon are filled only by getData's success response, with the name and logo of the
     * app identified by appid, and go into every share payload.
     */
    private String from;
    private String icon;
    /**
     * Either "t_image" or "t_link" selects the dialog content and message class; any other
     * non-null value is treated like a link when sending.
     */
    private String shareType;
    /**
     * Starts the screen without extras, so appid, shareType and the data bundle are all null and
     * sending is refused in onClick.
     */
    public static void actionActivity(Context ctx) {
        Intent intent = new Intent();
        intent.setClass(ctx, ShareMainActivity.class);
        ctx.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_main);
        setHeadVisibility(View.GONE);
        initView();
        // initView has already run, so the chat list still loads when offline, but initData and
        // the header button listeners are skipped and shareType stays null.
        if (!CommonUtils.isNetworkConnected(mContext)) {
            NToast.shortToast(mContext, R.string.check_network);
            return;
        }
        initData();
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

    /**
     * Binds views, wires the search filter and asynchronously builds memberInfoList from the Rong
     * conversation list.
     */
    protected void initView() {
        Log.d("DANTA","ShareMainActivity ShareMainActivity");
        listView=findViewById(R.id.listView);
        ll_close=findViewById(R.id.ll_close);
        ll_create_chat=findViewById(R.id.ll_create_chat);
        btn_send=findViewById(R.id.btn_send);
        et_search=findViewById(R.id.et_search);
        adapter=new ListAdapter(ShareMainActivity.this);
        listView.setAdapter(adapter);
        ll_close.setOnClickListener(this);
        ll_create_chat.setOnClickListener(this);
        btn_send.setOnClickListener(this);
        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Filters on every keystroke with a case-insensitive substring match on either name or
            // display name; for example "an" matches the name "Dan". An empty box shows the full
            // list again. Because the filtered list holds the same MemberInfo objects, tick marks
            // survive filtering.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String val =s.toString();
                if(val.length()==0){
                    adapter.removeAll();
                    adapter.updateListView(memberInfoList);
                    adapter.notifyDataSetChanged();
                }else {
                    List<MemberInfo>tempList = new ArrayList<>();
                    for (MemberInfo item : memberInfoList) {
                        if(item.getName().toUpperCase().contains(val.toUpperCase())||item.getDisplayName().toUpperCase().contains(val.toUpperCase())){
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
        // Rong returns conversations asynchronously, and the list view stays empty until onSuccess
        // hands memberInfoList to the adapter.
        RongIM.getInstance().getConversationList(new RongIMClient.ResultCallback<List<Conversation>>() {
            @Override
            public void onSuccess(List<Conversation> conversations) {
                if (conversations == null) {
                    return;
                }
                // Ids already added; a group or friend appearing in several conversations is
                // listed once.
                List<String> lastList = new ArrayList<>();
                for (Conversation item : conversations) {
                    if (item.getTargetId().equals("群消息")) {
                        // group notice conversation is not a share target
                    } else if (item.getTargetId().contains("group")) {
                        Groups groups = SealUserInfoManager.getInstance().getGroupsByID(item.getTargetId());
                        if (groups != null && !lastList.contains(groups.getGroupsId())) {
                            // Groups get an empty display name and start unselected; the type
                            // stored here is what Message.obtain later uses to route the share.
                            MemberInfo memberInfo = new MemberInfo(groups.getGroupsId(), groups.getName(), "", groups.getPortraitUri(), 0, Conversation.ConversationType.GROUP);
                            memberInfoList.add(memberInfo);
                            lastList.add(memberInfo.getId());
                        }
                    } else {
                        Friend friend = SealUserInfoManager.getInstance().getFriendByID(item.getTargetId());
                        if (friend != null && !lastList.contains(friend.getUserId())) {
                            MemberInfo memberInfo = new MemberInfo(friend.getUserId(), friend.getName(), friend.getDisplayName(), friend.getHead(), 0, Conversation.ConversationType.PRIVATE);
                            memberInfoList.add(memberInfo);
                            lastList.add(memberInfo.getId());
                        }
                    }
                }
                // The adapter now holds the same list instance as memberInfoList rather than a
                // copy.
                adapter.updateListView(memberInfoList);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                NToast.shortToast(mContext, "获取好友列表失败,请重新打开乐转");
                Log.d("DANTA",errorCode.getMessage());
            }
        });
    }

    /**
     * Reads the share request extras and then starts the lookup of the sharing app's name and
     * logo.
     */
    private void initData() {
        appId=getIntent().getStringExtra("appid");
        bundle = getIntent().getBundleExtra("data");
        shareType = getIntent().getStringExtra("shareType");
        // The "data" bundle carries the shared image path and bytes. The link keys
        // lz_object_title, lz_object_desc and link_url_path are read from it later. actionActivity
        // gives no bundle.
        if (bundle != null) {
            imagePath = bundle.getString("image_image_path");
            imageData = bundle.getByteArray("image_image_data");
        }
        getData(appId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Row view references cached on each recycled row through setTag.
     */
    public class ViewHolder {
        public ImageView img_select;
        public SelectableRoundedImageView img_head;
        public TextView tv_name;
        public TextView tv_count;
    }
    /**
     * Adapter over a MemberInfo list that is replaced wholesale by updateListView; it draws each
     * row's avatar, name and tick state.
     */
    public class ListAdapter extends BaseAdapters {

        private Context mContext;
        private List<MemberInfo> mList=new ArrayList<>();
        public ListAdapter(Context context) {
            super(context);
            this.mContext = context;
        }

        /**
         * Stores the given list reference, not a copy, and redraws.
         */
        public void updateListView(List<MemberInfo> list){
            this.mList = list;
            notifyDataSetChanged();
        }
        @Override
        public int getCount() {
            if (mList != null) {
                return mList.size();
            }
            return 0;
        }

        /**
         * Returns null instead of throwing for an index past the end.
         */
        @Override
        public Object getItem(int position) {
            if (mList == null) {
                return null;
            } else if (position >= mList.size()) {
                return null;
            }
            return mList.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }


        /**
         * Reuses the holder from a recycled view when there is one. A new click listener is
         * attached on every bind, so it always captures the MemberInfo currently shown in that
         * row.
         */
        @Override
        @SuppressLint("DefaultLocale")
        public View getView(int position, View view, ViewGroup viewGroup) {
            final ViewHolder viewHolder;
            if(view ==null){
                view = this.mInflater.inflate(R.layout.item_share_main, viewGroup, false);
                viewHolder = new ViewHolder();
                viewHolder.img_select = view.findViewById(R.id.img_select_all);
                viewHolder.img_head =view.findViewById(R.id.img_head);
                viewHolder.tv_name =view.findViewById(R.id.tv_name);
                viewHolder.tv_count=view.findViewById(R.id.tv_count);
                view.setTag(viewHolder);
            }else {
                viewHolder =(ViewHolder)view.getTag();
            }
            final MemberInfo bean = mList.get(position);
            ImageLoader.getInstance().displayImage(bean.getHead(), viewHolder.img_head, App.getHeadOptions());
            // isDisplayName on MemberInfo chooses between the display name and the plain name, the
            // same rule the dialog uses for a single target.
            if(bean.isDisplayName()){
                viewHolder.tv_name.setText(bean.getDisplayName());
            }else{
                viewHolder.tv_name.setText(bean.getName());
            }
            if(bean.getSelect()==0){
                //未选中
                viewHolder.img_select.setBackgroundResource(R.drawable.gou_0);
            }else{
                //选中
                viewHolder.img_select.setBackgroundResource(R.drawable.gou_1);
            }
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The select flag lives on the MemberInfo itself, so the toggle persists
                    // across scrolling and filtering; selectList is then updated to match it.
                    if(bean.getSelect()==0){
                        bean.setSelect(1);
                        //选中
                        viewHolder.img_select.setBackgroundResource(R.drawable.gou_1);
                    }else{
                        bean.setSelect(0);
                        viewHolder.img_select.setBackgroundResource(R.drawable.gou_0);
                    }
                    onButtonClick(position,bean);
                }
            });
            return view;
        }
    }


    /**
     * Keeps selectList in step with a row's select flag: a flag of 1 adds the item unless its id
     * is already present, and 0 removes the first entry with that id. The position argument is
     * unused and the result is always false.
     */
    public boolean onButtonClick(int position, MemberInfo selectInfo) {
        if(selectInfo.getSelect()==1){
            boolean exists=false;
            for (int i = 0; i < selectList.size(); i++) {
                MemberInfo item = selectList.get(i);
                if(item.getId().equals(selectInfo.getId())) {
                    exists=true;
                    break;
                }
            }
            if(!exists)selectList.add(selectInfo);
        }else{
            for (int i = 0; i < selectList.size(); i++) {
                MemberInfo item = selectList.get(i);
                if(item.getId().equals(selectInfo.getId())) {
                    selectList.remove(i);
                    break;
                }
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_close:
                finish();
                break;
            // Hands the same appid, shareType and data bundle to ShareNewActivity so it can share
            // the same content.
            case R.id.ll_create_chat:
                Intent intent = new Intent(ShareMainActivity.this,ShareNewActivity.class);
                intent.putExtra("appid",appId);
                intent.putExtra("shareType",shareType);
                intent.putExtra("data",bundle);
                startActivity(intent);
                break;
            case R.id.btn_send:
                // Without a share type (opened offline or with no extras) there is nothing to send.
                if(selectList.size()==0||shareType==null)return;
                // More than eight selections stop here, so the dialog always gets between one and
                // eight targets.
                if(selectList.size()>8){
                    AlertDialog alertDialog = new AlertDialog.Builder(mContext)
                            .setTitle("系统提示")//标题
                            .setMessage("最多选择9个聊天")//内容
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            }).create();//创建对话框
                    alertDialog.show();
                    return;
                }
                // The dialog's content view is set only after show(), because the window's layout
                // must exist before the flags and the custom view are applied.
                final AlertDialog dlg = new AlertDialog.Builder(mContext).create();
                dlg.show();
                // let the dialog's EditText receive focus and show the soft keyboard
                dlg.getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                dlg.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                Window window = dlg.getWindow();
                window.setContentView(R.layout.dialog_share);
                LinearLayout ll_single=window.findViewById(R.id.ll_single);
                LinearLayout ll_multiple=window.findViewById(R.id.ll_multiple);
                LinearLayout ll_link=window.findViewById(R.id.ll_link);
                LinearLayout ll_img=window.findViewById(R.id.ll_img);
                final TextView tv_content=window.findViewById(R.id.tv_content);
                final EditText et_message=window.findViewById(R.id.et_message);
                Button btn_cancel=window.findViewById(R.id.btn_cancel);
                Button btn_share=window.findViewById(R.id.btn_share);
                // One target shows a single avatar and name; two or more show a row of avatars,
                // one per selection, in slots that fit the eight-target cap.
                if(selectList.size()==1){
                    ll_single.setVisibility(View.VISIBLE);
                    ImageView img_head = window.findViewById(R.id.img_head);
                    ImageLoader.getInstance().displayImage(selectList.get(0).getHead(), img_head, App.getHeadOptions());
                    TextView tv_name=window.findViewById(R.id.tv_name);
                    tv_name.setText(selectList.get(0).isDisplayName()?selectList.get(0).getDisplayName():selectList.get(0).getName());
                }else{
                    ll_multiple.setVisibility(View.VISIBLE);
                    ImageView[] imageViews = new ImageView[10];
                    imageViews[0]=window.findViewById(R.id.img_head_all_1);
                    imageViews[1]=window.findViewById(R.id.img_head_all_2);
                    imageViews[2]=window.findViewById(R.id.img_head_all_3);
                    imageViews[3]=window.findViewById(R.id.img_head_all_4);
                    imageViews[4]=window.findViewById(R.id.img_head_all_5);
                    imageViews[5]=window.findViewById(R.id.img_head_all_6);
                    imageViews[6]=window.findViewById(R.id.img_head_all_7);
                    imageViews[7]=window.findViewById(R.id.img_head_all_8);
                    imageViews[8]=window.findViewById(R.id.img_head_all_9);
                    imageViews[9]=window.findViewById(R.id.img_head_all_10);
                    for (int i = 0; i < selectList.size(); i++) {
                        imageViews[i].setVisibility(View.VISIBLE);
                        ImageLoader.getInstance().displayImage(selectList.get(i).getHead(), imageViews[i], App.getHeadOptions());
                    }
                }
                // For images, the upload starts as soon as the dialog opens, so urlData may still
                // be null until doUploadImage's response arrives.
                if(shareType.equals("t_image")){
                    ll_img.setVisibility(View.VISIBLE);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                    ImageView img_content=window.findViewById(R.id.img_content);
                    img_content.setImageBitmap(bitmap);
                    doUploadImage(Base64BitmapUtil.bitmapToBase64(BitmapUtils.Bytes2Bimap(imageData)));
                }else if(shareType.equals("t_link")){
                    ll_link.setVisibility(View.VISIBLE);
                    // Link shares preview only the title from the bundle, prefixed with a fixed
                    // tag.
                    tv_content.setText("[链接]"+bundle.getString("lz_object_title"));
                }
                btn_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dlg.dismiss();
                    }
                });
                // Sends one message per selected chat. The note text and the base64 logo are
                // captured once, before the loop.
                btn_share.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final String content = et_message.getText().toString();
                        final String data = Base64BitmapUtil.bitmapToBase64(BitmapUtils.Bytes2Bimap(imageData));
                        if(selectList.size()==0)return;
                        LoadDialog.show(mContext);
                        for (int i =0 ; i < selectList.size(); i++) {
                            final int finalI = i;
                            final MemberInfo item = selectList.get(i);
                            Message message;
                            // Image payload: the sharing app's name and icon plus the uploaded
                            // image address, serialized to JSON bytes for ShareImageMessage.
                            if(shareType.equals("t_image")){
                                JSONObject jsonObject = new JSONObject();
                                try {
                                    jsonObject.put("from",from);
                                    jsonObject.put("icon",icon);
                                    jsonObject.put("imageUri",urlData);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // getBytes uses the platform default charset, which is UTF-8 on
                                // Android.
                                byte[] b = jsonObject.toString().getBytes();
                                ShareImageMessage shareImageMessage=new ShareImageMessage(b);
                                message = Message.obtain(item.getId(), item.getType(), shareImageMessage);
                            }else{
                                // Link payload: title, description and URL from the bundle, the
                                // shared image bytes as a base64 logo, and the sharing app's name
                                // and icon.
                                JSONObject jsonObject = new JSONObject();
                                try {
                                    jsonObject.put("title",bundle.getString("lz_object_title"));
                                    jsonObject.put("description",bundle.getString("lz_object_desc"));
                                    jsonObject.put("link",bundle.getString("link_url_path"));
                                    jsonObject.put("logo",data);
                                    jsonObject.put("from",from);
                                    jsonObject.put("icon",icon);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                byte[] b = jsonObject.toString().getBytes();
                                ShareLinkMessage shareLinkMessage=new ShareLinkMessage(b);
                                message = Message.obtain(item.getId(), item.getType(), shareLinkMessage);
                            }
                            // The second argument is the push content shown for the message,
                            // chosen by share type.
                            RongIM.getInstance().sendMessage(message,
                            	shareType.equals("t_image") ? "[分享图片]" : "[分享链接]",
                            	null, new IRongCallback.ISendMessageCallback() {
                                    @Override
                                    public void onAttached(Message message) {

                                    }
                                    @Override
                                    public void onSuccess(Message message) {
                                        // A non-empty note is sent as a separate TextMessage only
                                        // after the share message succeeds, so it follows the
                                        // share in that chat.
                                        if(content.length()>0){
                                            TextMessage textMessage=TextMessage.obtain(content);
                                            Message noteMessage = Message.obtain(item.getId(), item.getType(), textMessage);
                                            RongIM.getInstance().sendMessage(noteMessage,null,null, new IRongCallback.ISendMessageCallback() {
                                                @Override
                                                public void onAttached(Message message) {

                                                }

                                                @Override
                                                public void onSuccess(Message message) {
                                                    // Only the callback for the last selected index
                                                    // closes the loading dialog and returns to
                                                    // MainActivity; callbacks for earlier indices do
                                                    // nothing on success.
                                                    if(finalI==selectList.size()-1){
                                                        LoadDialog.dismiss(mContext);
                                                        Intent intent = new Intent(ShareMainActivity.this,MainActivity.class);
                                                        startActivity(intent);
                                                    }
                                                }

                                                @Override
                                                public void onError(Message message, RongIMClient.ErrorCode errorCode) {
                                                    // Any failure, for the note or the share, dismisses
                                                    // the shared loading dialog.
                                                    LoadDialog.dismiss(mContext);
                                                }
                                            });
                                        }else{
                                            if(finalI==selectList.size()-1) {
                                                LoadDialog.dismiss(mContext);
                                                Intent intent = new Intent(ShareMainActivity.this,MainActivity.class);
                                                startActivity(intent);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onError(Message message, RongIMClient.ErrorCode errorCode) {
                                        LoadDialog.dismiss(mContext);
                                    }
                                });
                        }
                    }
                });
                break;
            default:
                break;
        }
    }


    /**
     * GETs the sharing app's details for appId. Every "app?" in Api.BASE_URI is replaced with
     * "sns?" and the query is appended; for appid "abc" the URL ends in
     * "sns?grant_type=authorization_app&appid=abc".
     */
    private void getData(String appId) {
        LoadDialog.show(mContext);
        JSONObject jsonParams =new JSONObject();
        final String query ="grant_type=authorization_app&appid="+appId;
        JsonRequest<OtherAppDataTO> request=new JsonRequest<>(Request.Method.GET, Api.BASE_URI.replace("app?","sns?")+query,
                new Response.Listener<OtherAppDataTO>() {
                    @Override
                    public void onResponse(OtherAppDataTO to) {
                        LoadDialog.dismiss(mContext);
                        // The response's data name and logo become the from and icon fields
                        // written into every share payload.
                        from=to.getData().getName();
                        icon=to.getData().getLogo();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LoadDialog.dismiss(mContext);
                Toast.makeText(ShareMainActivity.this,volleyError.getMessage(),Toast.LENGTH_SHORT).show();
            }
        },new TokenListener(){
            // Called when the request is rejected for an expired login; the user is sent to
            // LoginActivity.
            @Override
            public void token() {
                MyToastUtil.show(mContext,"登录已过期，请重新登录");
                LoginActivity.actionActivity(mContext);
            }
        },jsonParams,OtherAppDataTO.class);
        RequestManager.startRequest(getApplicationContext(),request);
    }

    /**
     * POSTs the shared image, as a JPEG data URI, together with the stored login token, and keeps
     * the returned data string as urlData for the image share payload.
     */
    private void doUploadImage(String bitmapToBase64) {
        LoadDialog.show(mContext);
        final String token = sp.getString("loginToken", "");
        // The "data:image/jpeg;base64," prefix turns the raw base64 into a data URI; the same
        // prefix is used whatever format BitmapUtils produced.
        String base64 = "data:image/jpeg;base64," + bitmapToBase64;
        JSONObject jsonParams =new JSONObject();
        try {
            jsonParams.put("msg_type","user_upload_image");
            jsonParams.put("token",token);
            jsonParams.put("image",base64);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final JsonRequest<QRCodeResultTO> request = new JsonRequest<>(Request.Method.POST, Api.BASE_URI,
                new Response.Listener<QRCodeResultTO>() {
                    @Override
                    public void onResponse(QRCodeResultTO to) {
                        LoadDialog.dismiss(mContext);
                        // urlData is only ever set here, so image messages sent before this
                        // response carry no imageUri value.
                        urlData=to.getData();

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError volleyError) {
                LoadDialog.dismiss(mContext);
                Toast.makeText(mContext, volleyError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, new TokenListener(){
            // Same expired-login handling as getData: a toast, then the login screen.
            @Override
            public void token() {
                NToast.longToast(mContext, "登陆状态过期,请重新登陆");
                LoginActivity.actionActivity(mContext);
            }
        }, jsonParams, QRCodeResultTO.class);
        RequestManager.startRequest(mContext, request);
    }


}
