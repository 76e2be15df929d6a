/*
 * Enables fingerprint payment: on API 23 and later it asks the platform FingerprintManager to
 * authenticate a finger, and on success it stores zhiPwd as ok and closes. The activity passes
 * itself as the FingerListener, and those methods here are empty, so visible feedback comes only
 * from the success toast. zhiwen gathers the system services and builds the callback before
 * startListening runs its permission and readiness checks. onDestroy cancels any pending scan
 * through the shared CancellationSignal.
 */
package com.bradanix.im.lezhuan.ui.activity.wallet;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;

import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.finger.FingerListener;
import com.bradanix.im.lezhuan.server.utils.CommonUtils;
import com.bradanix.im.lezhuan.server.utils.NLog;
import com.bradanix.im.lezhuan.server.utils.NToast;
import com.bradanix.im.lezhuan.ui.activity.BaseActivity;

public class ValidateZhiPwdActivity extends BaseActivity implements FingerListener {

    /**
     * Created in zhiwen and used both to start authentication and to cancel it. It stays null
     * below API 23 or without a network, and then cancelListening does nothing.
     */
    private CancellationSignal mCancellationSignal;
    private FingerprintManager.AuthenticationCallback mAuthenticationCallback;
    /**
     * Set by startListening, and each framework callback forwards to it.
     */
    private FingerListener listener;
    private FingerprintManager manager;
    private KeyguardManager mKeyManager;

    public static void actionActivity(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, ValidateZhiPwdActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me_validate_zhi_pwd);
        setTitle("开通指纹支付");
        if (!CommonUtils.isNetworkConnected(mContext)) {
            NToast.shortToast(mContext, R.string.check_network);
            return;
        }
        zhiwen();
    }

    @Override
    protected void onDestroy() {
        cancelListening();
        super.onDestroy();
    }

    private void zhiwen() {
        // Below API 23 the framework fingerprint API does not exist, so nothing starts and the
        // screen just shows its layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            manager = (FingerprintManager) mContext.getSystemService(Context.FINGERPRINT_SERVICE);
            mKeyManager = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
            mCancellationSignal = new CancellationSignal();
            // The callback must exist before startListening hands it to authenticate.
            initAuthenticationCallback();
            startListening(this);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void initAuthenticationCallback() {
        mAuthenticationCallback = new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // An error ends this scan, and nothing here starts a new one.
                listener.onAuthenticationError(errorCode, errString);
                NLog.d("DANTA", "onAuthenticationError");
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                listener.onAuthenticationHelp(helpCode, helpString);
                NLog.d("DANTA", "onAuthenticationHelp");
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                listener.onSuccess(result);
                NLog.d("DANTA", "onAuthenticationSucceeded");

                // The flag is committed before the toast and finish, so it is stored by the time
                // the screen closes.
                editor.putString("zhiPwd", "ok");
                editor.commit();
                NToast.longToast(mContext, "指纹支付开通成功");
                finish();
            }

            @Override
            public void onAuthenticationFailed() {
                // A non-matching finger only reports a failure while the scan keeps running, so
                // the user can try again without a restart.
                listener.onFail(true, "识别失败");
                NLog.d("DANTA", "onAuthenticationFailed");
            }

        };

    }

    /**
     * These listener methods do nothing, so forwarded events have no effect beyond the logging in
     * the callback.
     */
    @Override
    public void onStartListening() {
    }

    @Override
    public void onStopListening() {
    }

    @Override
    public void onSuccess(FingerprintManager.AuthenticationResult result) {
    }

    @Override
    public void onFail(boolean isNormal, String info) {
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
    }

    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public void startListening(FingerListener listener) {
        this.listener = listener;
        // 这个权限还是要处理的
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            listener.onFail(false, "未开启权限");
            return;
        }
        // 有相关的权限后，判断是否有指纹可用
        String finger = isFinger();
        if (finger == null) {
            // 添加回调,此方法是当识别到指纹时回调
            listener.onStartListening();
            // Authenticates with no CryptoObject and no Handler, so callbacks arrive on the main
            // looper and success is not tied to any key.
            manager.authenticate(null, mCancellationSignal, 0, mAuthenticationCallback, null);
        } else {
            // Reports the readiness message from isFinger, for example the no-enrolled-fingerprint
            // text when the hardware and secure lock screen exist but no finger is registered.
            listener.onFail(false, isFinger());
        }
    }


    /**
     * Called from onDestroy. Cancelling the signal stops a pending authenticate call before
     * listener.onStopListening runs.
     */
    public void cancelListening() {
        if (mCancellationSignal != null) {
            // 注销
            mCancellationSignal.cancel();
            listener.onStopListening();
        }
    }

    //判断用户是否设置了相应认证
    @RequiresApi(api = Build.VERSION_CODES.M)
    public String isFinger() {
        // Returns null when authentication can start; otherwise it returns the message for the
        // first unmet condition, in the order permission, hardware, secure lock screen, then
        // enrolled fingers.
        if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.USE_FINGERPRINT) != PackageManager
                .PERMISSION_GRANTED) {
            return "没有指纹识别权限";
        } else if (manager == null || !manager.isHardwareDetected()) {
            return "没有指纹识别模块";
        } else if (!mKeyManager.isKeyguardSecure()) {
            return "没有开启锁屏密码";
        } else if (!manager.hasEnrolledFingerprints()) {
            return "没有录入指纹";

        }
        return null;
    }
}
