/*
 * Builds the user's "mine" tab, which shows the stored login name, avatar and app version and
 * sends taps on its rows to profile, settings, wallet, scanner, help, update and two QR-code
 * popups. Name, avatar, token and the uploaded payment-code image are read from the "config"
 * SharedPreferences, which the display, popup and network methods all share. The personal QR code
 * is fetched by doQRCode and cached in qrCode, so later taps reuse it. A payment-code upload runs
 * from showPhotoDialog through PhotoUtils and a "photo_select" broadcast carrying the activity
 * result, then doUploadPhoto posts a Base64 JPEG and saves the returned value under "wechatCode".
 */
package com.bradanix.im.lezhuan.ui.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lljjcoder.style.citylist.Toast.ToastUtils;
import com.umeng.analytics.MobclickAgent;
import com.bradanix.im.lezhuan.App;
import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.SealConst;
import com.bradanix.im.lezhuan.network.Api;
import com.bradanix.im.lezhuan.network.RequestManager;
import com.bradanix.im.lezhuan.network.TokenListener;
import com.bradanix.im.lezhuan.network.request.JsonRequest;
import com.bradanix.im.lezhuan.network.to.QRCodeResultTO;
import com.bradanix.im.lezhuan.server.broadcast.BroadcastManager;
import com.bradanix.im.lezhuan.server.utils.NLog;
import com.bradanix.im.lezhuan.server.utils.NToast;
import com.bradanix.im.lezhuan.server.utils.photo.PhotoUtils;
import com.bradanix.im.lezhuan.server.widget.BottomMenuDialog;
import com.bradanix.im.lezhuan.server.widget.LoadDialog;
import com.bradanix.im.lezhuan.server.widget.SelectableRoundedImageView;
import com.bradanix.im.lezhuan.ui.activity.LoginActivity;
import com.bradanix.im.lezhuan.ui.activity.MeAccountSettingActivity;
import com.bradanix.im.lezhuan.ui.activity.MeInfoActivity;
import com.bradanix.im.lezhuan.ui.activity.MeWalletActivity;
import com.bradanix.im.lezhuan.ui.activity.RongWebActivity;
import com.bradanix.im.lezhuan.ui.widget.PopCodeWindow;
import com.bradanix.im.lezhuan.ui.widget.PopWeChatCodeWindow;
import com.bradanix.im.lezhuan.utils.Base64BitmapUtil;
import com.bradanix.im.lezhuan.utils.QRCodeUtil;
import com.bradanix.im.lezhuan.utils.Utils;
import com.bradanix.im.zxing.android.CaptureActivity;

import io.rong.imageloader.core.ImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetTextI18n")
public class MineFragment extends Fragment implements View.OnClickListener {

    /**
     * Request code sent with the storage permission request that initView makes through the host
     * activity.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Both storage permissions are requested together whenever write access is found missing.
     */
    private static String[] PERMISSIONS_STORAGE = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"};
    /**
     * Shared "config" preferences; the editor is used to save the "wechatCode" value after an
     * upload succeeds.
     */
    public SharedPreferences sp;
    public SharedPreferences.Editor editor;
    private SelectableRoundedImageView img_head;
    private ImageView img_version;
    private TextView tv_name;
    private TextView tv_version;
    /**
     * Created in setPortraitChangeListener; it must exist before the photo menu or a
     * "photo_select" broadcast uses it.
     */
    private PhotoUtils photoUtils;
    /**
     * Root view kept by initView; both popups anchor to its ll_bottom child.
     */
    private View mView;
    /**
     * The bottom menu currently tracked; showPhotoDialog dismisses a showing one before replacing
     * it, so only one is held at a time.
     */
    private BottomMenuDialog dialog;


    /**
     * Request code for camera access asked from the photo menu's camera action; the scanner row
     * uses 1000 instead.
     */
    public static final int REQUEST_CODE_ASK_PERMISSIONS = 101;

    /**
     * Data string from the QR-code request; while it is null or empty, a tap on the QR row fetches
     * it instead of showing the popup.
     */
    private String qrCode;

    /**
     * The host activity's window attributes, dimmed to alpha 0.9 while a popup is open and set
     * back to 1 when it is dismissed.
     */
    private WindowManager.LayoutParams params;

    /**
     * Set only by the "mine_red" broadcast and never cleared here; once true, the version row
     * opens the download link instead of the up-to-date dialog.
     */
    private boolean newVersion = false;

    private BroadcastReceiver changeInfoReceiver, mineRedReceiver, photoSelectReceiver;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Preferences are opened before initView and initData because initData reads the login
        // name and avatar from them.
        sp = getContext().getSharedPreferences("config", Context.MODE_PRIVATE);
        editor = sp.edit();
        View mView = inflater.inflate(R.layout.activity_fragment_mine, container, false);
        // Order matters: initView binds the views that initData writes to, and
        // setPortraitChangeListener creates photoUtils before the "photo_select" receiver can call
        // it.
        initView(mView);
        initData();
        setPortraitChangeListener();
        // These receivers are registered each time the view is created and dropped in onDestroy.
        // "change_info" refreshes the name and avatar shown here.
        BroadcastManager.getInstance(getContext()).addAction("change_info", changeInfoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                initData();
            }
        });
        // An update notice shows the red dot on the version row and arms the download branch in
        // onClick.
        BroadcastManager.getInstance(getContext()).addAction("mine_red", mineRedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                img_version.setVisibility(View.VISIBLE);
                newVersion = true;
            }
        });
        // Relays an activity result to photoUtils; request codes 2, 3 and 4 are forwarded and any
        // other code, including the default 0 when the extra is absent, is ignored.
        BroadcastManager.getInstance(getContext()).addAction("photo_select", photoSelectReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int requestCode = intent.getIntExtra("requestCode", 0);
                int resultCode = intent.getIntExtra("resultCode", 0);
                switch (requestCode) {
                    case 2:
                    case 3:
                    case 4:
                        // The result data is taken from the static SealConst.intent, not from this
                        // broadcast, so the sender must store it there before broadcasting.
                        photoUtils.onActivityResult(getActivity(), requestCode, resultCode, SealConst.intent);
                        break;
                    default:
                        break;
                }
            }
        });
        return mView;
    }

    private void initView(View mView) {
        try {
            // Only write access is checked; if it is missing, read and write are both requested.
            // Any exception is only logged, so view setup still continues.
            int permission = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                // We don't have permission so prompt the user
                ActivityCompat.requestPermissions(getActivity(), PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Kept so the popups can find their anchor view later.
        this.mView = mView;

        LinearLayout ll_start_user_profile = mView.findViewById(R.id.ll_start_user_profile);
        LinearLayout ll_mine_setting = mView.findViewById(R.id.ll_mine_setting);
        LinearLayout ll_my_wallet = mView.findViewById(R.id.ll_my_wallet);
        LinearLayout ll_my_sao_yi_sao = mView.findViewById(R.id.ll_my_sao_yi_sao);
        LinearLayout ll_my_qr_code = mView.findViewById(R.id.ll_my_qr_code);
        LinearLayout ll_my_wechat_code = mView.findViewById(R.id.ll_my_wechat_code);
        LinearLayout ll_my_version = mView.findViewById(R.id.ll_my_version);
        LinearLayout ll_my_help = mView.findViewById(R.id.ll_my_help);

        img_head = mView.findViewById(R.id.img_head);
        img_version = mView.findViewById(R.id.img_version);
        tv_name = mView.findViewById(R.id.tv_name);
        tv_version = mView.findViewById(R.id.tv_version);

        // All eight rows share this fragment's onClick, which switches on the view id.
        ll_start_user_profile.setOnClickListener(this);
        ll_mine_setting.setOnClickListener(this);
        ll_my_wallet.setOnClickListener(this);
        ll_my_sao_yi_sao.setOnClickListener(this);
        ll_my_qr_code.setOnClickListener(this);
        ll_my_wechat_code.setOnClickListener(this);
        ll_my_version.setOnClickListener(this);
        ll_my_help.setOnClickListener(this);
    }

    private void initData() {
        String userName = sp.getString("loginName", "");
        String userHead = sp.getString("loginHead", "");

        // The version label is rebuilt on every call, and initData runs again from onResume and on
        // "change_info".
        tv_version.setText("版本 v" + Utils.getVerName(getActivity()));
        tv_name.setText(userName);
        ImageLoader.getInstance().displayImage(userHead, img_head, App.getHeadOptions());


    }

    private void setPortraitChangeListener() {
        photoUtils = new PhotoUtils(new PhotoUtils.OnPhotoResultListener() {

            @Override
            public void onPhotoResult(Uri uri) {

                // Only checks that the returned URI has a non-empty path; the upload then reads
                // crop_file.jpg at the external storage root, whatever that URI names.
                if (!TextUtils.isEmpty(uri.getPath())) {
                    String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/crop_file.jpg";
                    doUploadPhoto(path);
                }
            }

            @Override
            public void onPhotoCancel() {
                NLog.d("DANTA", "onPhotoCancel");
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void showPhotoDialog() {

        // Closes any menu still showing before a new one is built, so two menus are never left
        // open.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new BottomMenuDialog(getContext());

        // Confirm action takes a photo; on API 23 and above camera permission is checked first.
        dialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int hasCameraPermission = getContext().checkSelfPermission(Manifest.permission.CAMERA);
                    if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
                        // If a rationale is due, access is asked again directly; otherwise an
                        // alert sends the user to settings and its confirm button asks again. Both
                        // branches return without taking a picture, so the user must tap again
                        // once access is granted.
                        if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_ASK_PERMISSIONS);
                        } else {
                            new AlertDialog.Builder(getContext()).setMessage("您需要在设置里打开相机权限。").setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    requestPermissions(
                                            new String[]{Manifest.permission.CAMERA},
                                            REQUEST_CODE_ASK_PERMISSIONS);
                                }
                            }).setNegativeButton("取消", null).create().show();
                        }
                        return;
                    }
                }
                photoUtils.takePicture(getActivity());
            }
        });
        // Middle action picks an existing picture, with no permission check here.
        dialog.setMiddleListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                photoUtils.selectPicture(getActivity());
            }
        });
        dialog.show();
    }

    /**
     * Expects qrCode to be set: it is reached only from doQRCode's success callback or from
     * onClick when qrCode is non-empty. The code is drawn as a 480 by 480 bitmap.
     */
    private void showPopFormBottom() {
        final PopCodeWindow popWin = new PopCodeWindow(getContext());
        ImageView img_head = (ImageView) popWin.view.findViewById(R.id.img_head);
        ImageView img_code = (ImageView) popWin.view.findViewById(R.id.img_code);
        TextView tv_name = (TextView) popWin.view.findViewById(R.id.tv_name);

        String name = sp.getString("loginName", "");
        String headUrl = sp.getString("loginHead", "");

        tv_name.setText(name);
        ImageLoader.getInstance().displayImage(headUrl, img_head, App.getHeadOptions());

        Bitmap mBitmap = QRCodeUtil.createQRCodeBitmap(qrCode, 480, 480);
        img_code.setImageBitmap(mBitmap);

        // Shown at the bottom centre, anchored to ll_bottom, before the window is dimmed.
        popWin.showAtLocation((View) mView.findViewById(R.id.ll_bottom), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        popWin.setBackgroundDrawable(null);

        // Dims the activity to 0.9 alpha while the popup is open; the dismiss listener restores 1.
        params = getActivity().getWindow().getAttributes();
        params.alpha = 0.9f;
        getActivity().getWindow().setAttributes(params);
        popWin.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                params = getActivity().getWindow().getAttributes();
                params.alpha = 1f;
                getActivity().getWindow().setAttributes(params);
            }
        });
    }

    /**
     * Shows the saved payment-code image from "wechatCode"; the update row closes this popup and
     * opens the photo menu so a new image can replace it.
     */
    private void showWeChatCodePop() {
        final PopWeChatCodeWindow popWin = new PopWeChatCodeWindow(getContext());
        ImageView img_code = (ImageView) popWin.view.findViewById(R.id.img_code);
        LinearLayout ll_update = (LinearLayout) popWin.view.findViewById(R.id.ll_update);

        String wechatCode = sp.getString("wechatCode", "");
        ImageLoader.getInstance().displayImage(wechatCode, img_code, App.getHeadOptions());

        ll_update.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popWin.dismiss();
                showPhotoDialog();
            }
        });

        popWin.showAtLocation((View) mView.findViewById(R.id.ll_bottom), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        popWin.setBackgroundDrawable(null);

        params = getActivity().getWindow().getAttributes();
        params.alpha = 0.9f;
        getActivity().getWindow().setAttributes(params);
        popWin.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                params = getActivity().getWindow().getAttributes();
                params.alpha = 1f;
                getActivity().getWindow().setAttributes(params);
            }
        });
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.ll_start_user_profile://个人信息

                startActivity(new Intent(getActivity(), MeInfoActivity.class));
                break;
            case R.id.ll_mine_setting://账户设置

                startActivity(new Intent(getActivity(), MeAccountSettingActivity.class));
                break;
            case R.id.ll_my_wallet://我的钱包

                MeWalletActivity.actionActivity(getActivity());
                break;
            case R.id.ll_my_sao_yi_sao://扫一扫

                // Without camera access the request goes out with code 1000, and
                // onRequestPermissionsResult opens the scanner if the user grants it.
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, 1000);
                } else {
                    startActivity(new Intent(getActivity(), CaptureActivity.class));
                }
                break;
            case R.id.ll_my_qr_code://二维码

                // First tap fetches the code, and the popup opens from the response callback;
                // later taps show the cached value at once.
                if (TextUtils.isEmpty(qrCode)) {
                    doQRCode();
                } else {
                    showPopFormBottom();
                }
                break;
            case R.id.ll_my_wechat_code://微信收款二维码

                // With no saved payment code, the user is prompted, and confirming opens the photo
                // menu to upload one.
                String wechatCode = sp.getString("wechatCode", "");
                if (!TextUtils.isEmpty(wechatCode)) {
                    showWeChatCodePop();
                } else {

                    AlertDialog.Builder normalDialog = new AlertDialog.Builder(getContext());
                    normalDialog.setTitle("系统提示");
                    normalDialog.setMessage("请先上传您的微信收款二维码");
                    normalDialog.setPositiveButton("确定",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showPhotoDialog();
                                }
                            });
                    normalDialog.setNegativeButton("关闭",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    normalDialog.show();
                }
                break;
            case R.id.ll_my_version://版本更新

                // With an update flagged, Api.DOWN_URL is opened through an ACTION_VIEW intent;
                // otherwise an info dialog says the app is current.
                if (newVersion) {
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    Uri content_url = Uri.parse(Api.DOWN_URL);
                    intent.setData(content_url);
                    startActivity(intent);
                } else {
                    AlertDialog.Builder normalDialog = new AlertDialog.Builder(getContext());
                    normalDialog.setTitle("系统提示");
                    normalDialog.setMessage("当前已是最新版本");
                    normalDialog.show();
                }
                break;
            case R.id.ll_my_help://帮助

                RongWebActivity.actionActivity(getContext());
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the scanner's code 1000 is acted on here; an empty result array, as on a cancelled
        // request, falls to the denial toast.
        if (requestCode == 1000) {
            // 如果请求被取消，grantResults数组为空
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 申请成功，可以拍照
                startActivity(new Intent(getActivity(), CaptureActivity.class));
            } else {
                // 申请失败，可以继续向用户解释。
                ToastUtils.showLongToast(getContext(), "相机权限已被禁止,请在设置中打开");
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the same action names and receiver objects that onCreateView registered.
        BroadcastManager.getInstance(getContext()).destroy("change_info", changeInfoReceiver);
        BroadcastManager.getInstance(getContext()).destroy("mine_red", mineRedReceiver);
        BroadcastManager.getInstance(getContext()).destroy("photo_select", photoSelectReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes name, avatar and version each time the tab resumes, such as after returning
        // from an activity it launched.
        initData();

        // Paired with onPageEnd in onPause so each visit is recorded as one analytics page view.
        MobclickAgent.onPageStart("MineFragment");
    }

    @Override
    public void onPause() {
        super.onPause();

        MobclickAgent.onPageEnd("MineFragment");
    }

    private void doQRCode() {
        // A missing token is sent as an empty string; a JSONException is only logged and the
        // request is still sent.
        String loginToken = sp.getString("loginToken", "");

        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("msg_type", "user_er_wei_ma");
            jsonParams.put("token", loginToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonRequest<QRCodeResultTO> request = new JsonRequest<>(Request.Method.POST, Api.BASE_URI, new Response.Listener<QRCodeResultTO>() {

            @Override
            public void onResponse(QRCodeResultTO result) {

                // Caching the data here lets later taps skip the network call.
                qrCode = result.getData();
                showPopFormBottom();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(getContext(), volleyError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, new TokenListener() {
            // Called for an expired login: shows a toast and opens the login screen.
            @Override
            public void token() {
                NToast.longToast(getContext(), "登陆状态过期,请重新登陆");
                LoginActivity.actionActivity(getContext());
            }
        }, jsonParams, QRCodeResultTO.class);

        RequestManager.startRequest(getContext(), request);
    }

    private void doUploadPhoto(String path) {

        // The load dialog opens first, so every exit below (decode failure, success, error,
        // expired login) must dismiss it.
        LoadDialog.show(getContext());

        String loginToken = sp.getString("loginToken", "");

        // decodeFile returns null when the file is missing or unreadable; the method then closes
        // the dialog and stops without any message.
        Bitmap headBitmap = BitmapFactory.decodeFile(path);
        if (headBitmap == null) {
            LoadDialog.dismiss(getContext());
            return;
        }
        // Sent as a data URI: the JPEG MIME prefix followed by the Base64 text. The bitmap is
        // recycled right after encoding because only the string is needed.
        String headBase64 = "data:image/jpeg;base64," + Base64BitmapUtil.bitmapToBase64(headBitmap);
        headBitmap.recycle();

        JSONObject jsonParams = new JSONObject();
        try {
            // Request body carries the message type, the login token and the encoded image under
            // "skImg".
            jsonParams.put("msg_type", "user_bind_skimg");
            jsonParams.put("token", loginToken);
            jsonParams.put("skImg", headBase64);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonRequest<QRCodeResultTO> request = new JsonRequest<>(Request.Method.POST, Api.BASE_URI, new Response.Listener<QRCodeResultTO>() {

            @Override
            public void onResponse(QRCodeResultTO result) {

                // The load dialog opened at the start of doUploadPhoto is closed on the success
                // path here and on the error and expired-login paths below.
                LoadDialog.dismiss(getContext());

                // The returned data is stored as "wechatCode". showWeChatCodePop loads it as an
                // image, and onClick checks it to decide whether to show the popup or ask for an
                // upload.
                editor.putString("wechatCode", result.getData());
                editor.commit();
                NToast.shortToast(getContext(), "二维码上传成功");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                // Error path closes the load dialog before showing Volley's message.
                LoadDialog.dismiss(getContext());

                Toast.makeText(getContext(), volleyError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, new TokenListener() {
            @Override
            public void token() {
                // Expired login also closes the load dialog before sending the user to log in.
                LoadDialog.dismiss(getContext());
                NToast.longToast(getContext(), "登陆状态过期,请重新登陆");
                LoginActivity.actionActivity(getContext());
            }
        }, jsonParams, QRCodeResultTO.class);

        RequestManager.startRequest(getContext(), request);
    }
}
