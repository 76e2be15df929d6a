/*
 * Robolectric tests for the account tab of MainActivity, run against the local backend from
 * Server.use(). They cover the shown name, head image and version, the version check before and
 * after a newer release is published, the QR card decoded by a second user's scanner, the WeChat
 * pay-code upload from the album, and the more menu's add-friend and scan rows. Each test signs a
 * fresh user in through mine(), which must run before the activity is built so the tab loads that
 * user. popup() waits for the latest popup window, because the screens show their popups after
 * asynchronous work.
 */
package com.bradanix.im.lezhuan.account;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.Server;
import com.bradanix.im.lezhuan.ui.activity.AddFriendActivity;
import com.bradanix.im.lezhuan.ui.activity.MainActivity;
import com.bradanix.im.lezhuan.ui.activity.RongWebActivity;
import com.bradanix.im.lezhuan.ui.activity.UserDetailActivity;
import com.bradanix.im.zxing.android.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MineTest {
    private final Backend backend = Server.use();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Grants these up front so the rows that need the camera or storage go straight on without
        // prompting; the more-menu test denies the camera again on purpose.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private MainActivity mine(Backend.User user) {
        Server.login(user.phone);
        // setup() runs the activity through create, start and resume, so the tab has already
        // loaded by the time the test reads it.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private PopupWindow popup() {
        // Polls until some popup exists; returning at once could give null while the screen is
        // still building it.
        Server.await(() -> shadowOf(app).getLatestPopupWindow() != null);
        return shadowOf(app).getLatestPopupWindow();
    }

    @Test
    public void mineShowsTheAccountAndItsRows() {
        Backend.User user = backend.newUser(Steps.phone());
        user.name = "小明";
        // A served 7-by-5 image, so a width of 7 later can only come from the loaded head and
        // never from the default placeholder.
        user.head = Steps.image(7, 5);
        MainActivity main = mine(user);
        assertEquals("小明", ((TextView) main.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("版本 v1.0", ((TextView) main.findViewById(R.id.tv_version)).getText().toString());
        assertEquals(7, Steps.imageWidth(main.findViewById(R.id.img_head)));

        main.findViewById(R.id.ll_my_version).performClick();
        // With no newer version published yet, the version row only opens a dialog saying the app
        // is up to date.
        assertEquals("当前已是最新版本", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // a newer version is published; the app started again shows the red dot and 版本更新 opens its download
        String download = "http://127.0.0.1:" + backend.port() + "/lezhuan-1.1.apk";
        backend.settings.publishVersion("1.1", download);
        // The tab is built again because the red dot and the update link come from a check made
        // when the activity starts.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View dot = main.findViewById(R.id.img_version);
        // The dot turns visible only once the version answer arrives, so the test polls instead of
        // asserting at once.
        Server.await(() -> dot.getVisibility() == View.VISIBLE);
        main.findViewById(R.id.ll_my_version).performClick();
        // With an update available, the same row now starts an activity whose data URI is the
        // published download URL.
        assertEquals(download, shadowOf(main).getNextStartedActivity().getDataString());
        main.findViewById(R.id.ll_my_help).performClick();
        // The help row opens the in-app web screen with the backend's help page passed in the
        // "url" extra.
        assertEquals("http://127.0.0.1:" + backend.port() + "/help.html", Steps.next(main, RongWebActivity.class).getStringExtra("url"));
    }

    @Test
    public void myQrCardScannedByAnotherUserOpensMyProfile() {
        Backend.User me = backend.newUser(Steps.phone());
        MainActivity main = mine(me);
        main.findViewById(R.id.ll_my_qr_code).performClick();
        PopupWindow card = popup();
        assertEquals(me.name, ((TextView) card.getContentView().findViewById(R.id.tv_name)).getText().toString());
        // The code bitmap is kept so the same image can be fed to the second user's scanner.
        Bitmap code = ((BitmapDrawable) ((ImageView) card.getContentView().findViewById(R.id.img_code)).getDrawable()).getBitmap();

        // another user scans it from the tab's scan row
        MainActivity other = mine(backend.newUser(Steps.phone()));
        other.findViewById(R.id.ll_my_sao_yi_sao).performClick();
        // The scanner is built from the exact intent that the scan row started, so it receives
        // whatever extras the row sets.
        CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, Steps.next(other, CaptureActivity.class)).setup().get();
        int w = code.getWidth(), h = code.getHeight();
        int[] pixels = new int[w * h];
        code.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] frame = new byte[w * h * 3 / 2]; // NV21: the luminance plane, then the colour plane
        for (int i = 0; i < frame.length; i++) {
            // Each luminance byte is the lowest 8 bits of the ARGB pixel, which equal the grey
            // level of a black-or-white code pixel: 0xFF000000 gives 0 and 0xFFFFFFFF gives 255.
            // Every byte after the luminance plane is 128, the neutral colour value. For a
            // 200-by-200 code the frame holds 60000 bytes, of which the first 40000 are luminance.
            frame[i] = (byte) (i < pixels.length ? pixels[i] & 0xff : 128);
        }
        // The frame goes to the decoder as if it came from the camera, and the decoded card then
        // opens the owner's profile with their id.
        scanner.decodeFrame(frame, w, h);
        assertEquals(me.id, Steps.next(scanner, UserDetailActivity.class).getStringExtra("userId"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the start's mode: BitmapFactory.decodeFile needs java.io opened
    public void weChatPayCodeUploadIsShownFromTheServer() throws Exception {
        MainActivity main = mine(backend.newUser(Steps.phone()));
        main.findViewById(R.id.ll_my_wechat_code).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // A new account has no pay code stored, so the row asks for an upload instead of showing a
        // code.
        assertEquals("请先上传您的微信收款二维码", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until a dialog other than the prompt is the latest one, which is the photo-source
        // menu opened by the positive button.
        Server.await(() -> ShadowDialog.getLatestDialog() != ask);
        Dialog menu = ShadowDialog.getLatestDialog();
        menu.findViewById(R.id.btn_album).performClick();
        // Choosing the album starts a GET_CONTENT picker for a result, and its intent is kept so
        // the result can be delivered back to it.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        File photo = new File(app.getCacheDir(), "pay-code.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A blank 60-by-40 PNG written to the cache directory stands in for the user's chosen
            // photo.
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Delivers the photo's file URI as the picker's result, which starts the upload.
        shadowOf(main).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Steps.toast("二维码上传成功");
        // After the upload the app keeps the code's URL in the "config" preferences under
        // "wechatCode"; the default "" applies only if nothing was saved.
        String url = app.getSharedPreferences("config", 0).getString("wechatCode", "");

        // The second tap now finds a stored code, so it shows the popup with the image instead of
        // the upload prompt.
        main.findViewById(R.id.ll_my_wechat_code).performClick();
        ImageView shown = popup().getContentView().findViewById(R.id.img_code);
        assertEquals(40, Steps.imageWidth(shown));
        assertTrue(url.startsWith("http://127.0.0.1:" + backend.port() + "/"));
    }

    @Test
    public void moreMenuRowsOpenTheirScreens() {
        // Denies the camera so that the scan row has to ask for it first.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        MainActivity main = mine(backend.newUser(Steps.phone()));
        main.getHeadRightButton().performClick(); // its group rows: GroupCreateTest, SelectMemberListTest
        popup().getContentView().findViewById(R.id.rl_add_friend).performClick();
        Steps.next(main, AddFriendActivity.class);

        // the scan row asks for the camera first; once granted, MainActivity opens the scanner
        main.getHeadRightButton().performClick();
        popup().getContentView().findViewById(R.id.rl_qr_code).performClick();
        assertEquals(1000, shadowOf(main).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(main).getNextStartedActivity(); // the system's permission dialog
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Robolectric does not answer permission requests on its own, so the test grants the
        // camera and then calls the callback itself with a granted result.
        main.onRequestPermissionsResult(1000, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Steps.next(main, CaptureActivity.class);
    }
}
