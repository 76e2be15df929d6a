/*
 * Dispatches a launch from another app according to its extras. Share requests go to
 * ShareMainActivity, and authorization requests go to one of two authorization screens, chosen by
 * a per-package flag in the "config" preferences. Every path ends in finish(), so this screen only
 * forwards the request. The preferences must be opened in onCreate before awaken() reads them.
 */
package com.bradanix.im.lezhuan.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

public class LaunchActivity extends Activity {

    public SharedPreferences sp;
    public SharedPreferences.Editor editor;

    private String appId = "";
    private String packageName = "";
    private String shareType = "";

    @SuppressLint("CommitPrefEdits")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // awaken() reads sp, so it must be set up first.
        sp = getSharedPreferences("config", MODE_PRIVATE);
        editor = sp.edit();
        awaken();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    private void awaken() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            appId = bundle.getString("appId","");
            packageName = bundle.getString("third_packageName","");
            shareType = bundle.getString("share_type","");
            // The flag is keyed by the caller's package name and defaults to false; true chooses
            // Authorization2Activity.
            boolean isAuthorization = sp.getBoolean(packageName, false);
            // Any non-empty share_type takes the share flow before the caller check, and the whole
            // extras bundle is forwarded as "data".
            if (shareType.length()>0){
                Log.d("DANTA","LaunchActivity LaunchActivity");
                Intent intent = new Intent(this, ShareMainActivity.class);
                intent.putExtra("appid",appId);
                intent.putExtra("packageName",packageName);
                intent.putExtra("shareType",shareType);
                intent.putExtra("data",bundle);
                startActivity(intent);
                finish();
            }else if (!packageName.equals(getCallingPackage())){
                // an authorization goes only to the app that started this screen for a result
                finish();
            }else if (isAuthorization){
                Intent intent = new Intent(this, Authorization2Activity.class);
                intent.putExtra("appid",appId);
                intent.putExtra("packageName",packageName);
                startActivity(intent);
                finish();
            }else{
                Intent intent = new Intent(this, AuthorizationActivity.class);
                intent.putExtra("appid",appId);
                intent.putExtra("packageName",packageName);
                startActivity(intent);
                finish();
            }
        } else {
            // With no extras there is nothing to route, so the screen just closes.
            finish();
        }
    }
}
