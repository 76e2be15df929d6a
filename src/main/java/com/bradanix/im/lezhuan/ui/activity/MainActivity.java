package com.bradanix.im.lezhuan.ui.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;

import com.lljjcoder.style.citylist.Toast.ToastUtils;
import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.SealConst;
import com.bradanix.im.lezhuan.SealUserInfoManager;
import com.bradanix.im.lezhuan.server.broadcast.BroadcastManager;
import com.bradanix.im.lezhuan.ui.fragment.MineFragment;
import com.bradanix.im.lezhuan.ui.widget.PopMoreWindow;
import com.bradanix.im.zxing.android.CaptureActivity;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.UserInfo;

/**
 * 主页面: hosts the "mine" page, the "+" menu, and passes activity and permission results on.
 */
public class MainActivity extends BaseActivity {

    private PopMoreWindow popMoreWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setTitle("我的");
        getHeadLeftButton().setVisibility(View.GONE);
        Button btn_more = getHeadRightButton();
        btn_more.setVisibility(View.VISIBLE);
        btn_more.setText("+");
        btn_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popMoreWindow == null) {
                    popMoreWindow = new PopMoreWindow(MainActivity.this);
                }
                popMoreWindow.showPopupWindow(v);
            }
        });

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.main_content, new MineFragment()).commit();
        }

        // After a fresh login ("newApp") the login screen has already connected and opened the
        // database; a user forwarded by an earlier login gets the same here.
        if (!getIntent().getBooleanExtra(SealConst.SEALTALK_NEW_APP, false)) {
            connect();
        }
    }

    private void connect() {
        RongIM.connect(sp.getString("loginToken", ""), new RongIMClient.ConnectCallback() {
            @Override
            public void onTokenIncorrect() {

            }

            @Override
            public void onSuccess(String s) {
                RongIM.getInstance().refreshUserInfoCache(new UserInfo(sp.getString("loginid", ""),
                        sp.getString("loginName", ""), Uri.parse(sp.getString("loginHead", ""))));
                SealUserInfoManager.getInstance().openDB();
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // MineFragment reads the photo results from this broadcast and the Intent from SealConst.
        SealConst.intent = data;
        Intent intent = new Intent("photo_select");
        intent.putExtra("requestCode", requestCode);
        intent.putExtra("resultCode", resultCode);
        BroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 1000: the camera request of the scan rows (MineFragment, PopMoreWindow).
        if (requestCode == 1000) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (popMoreWindow != null) {
                    popMoreWindow.dismiss();
                }
                startActivity(new Intent(this, CaptureActivity.class));
            } else {
                ToastUtils.showLongToast(this, "相机权限已被禁止,请在设置中打开");
            }
        }
    }
}
