/*
 * Handles launches from other apps by reading appId, third_packageName and share_type from the
 * extras. A non-empty share type goes to ShareMainActivity. Otherwise, only a caller whose
 * getCallingPackage() matches the named package reaches one of two authorization screens, chosen
 * by a stored boolean for that package; any other caller just finishes.
 */
package com.bradanix.im.lezhuan.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * 外部唤醒
 */
public class OtherAwakenActivity extends BaseActivity {
    private String appId = "";
    private String packageName = "";
    /**
     * Only read inside the bundle branch, where it is always set and defaults to "".
     */
    private String shareType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //隐藏标题
        setHeadVisibility(View.GONE);
        initData();

    }

    private void initData() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            appId = bundle.getString("appId", "");
            packageName = bundle.getString("third_packageName", "");
            shareType = bundle.getString("share_type", "");
            // A package that has never been stored reads as false and is sent to
            // AuthorizationActivity.
            boolean isFirst = sp.getBoolean(packageName, false);
            // Sharing is checked before the caller check, so a share request does not need a
            // matching calling package.
            if (shareType.length() > 0) {
                Intent intent = new Intent(this, ShareMainActivity.class);
                intent.putExtra("appid", appId);
                intent.putExtra("packageName", packageName);
                intent.putExtra("shareType", shareType);
                intent.putExtra("data", bundle);
                startActivity(intent);

            } else if (!packageName.equals(getCallingPackage())) {
                // an authorization goes only to the app that started this screen for a result
                finish();
            } else {
                // getCallingPackage() is null unless this screen was started for a result, so only
                // such launches reach here.
                if (isFirst) {
                    Intent intent = new Intent(this, Authorization2Activity.class);
                    intent.putExtra("appid", appId);
                    intent.putExtra("packageName", packageName);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(this, AuthorizationActivity.class);
                    intent.putExtra("appid", appId);
                    intent.putExtra("packageName", packageName);
                    startActivity(intent);
                }
            }

        }
    }

}
