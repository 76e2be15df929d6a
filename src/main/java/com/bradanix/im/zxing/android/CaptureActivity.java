/*
 * Runs a camera preview on a SurfaceView and decodes each preview frame for a QR code. The camera
 * is opened in onResume and released in onPause. surfaceCreated attaches it to the surface and
 * starts the preview. The first frame that decodes stops further frames, then opens the user's
 * detail screen or shows the text, and closes the activity.
 */
package com.bradanix.im.zxing.android;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.server.utils.NToast;
import com.bradanix.im.lezhuan.ui.activity.BaseActivity;
import com.bradanix.im.lezhuan.ui.activity.UserDetailActivity;

import java.io.IOException;

/**
 * 扫一扫: decodes the camera preview frames; a user's QR card opens that user's detail screen.
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * A user's QR card (what user_er_wei_ma answers) is this prefix followed by the user id.
     */
    public static final String USER_CARD = "lezhuan:user:";

    /**
     * Null between onPause and the next onResume.
     */
    private Camera camera;
    private SurfaceHolder holder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        setTitle("扫一扫");
        holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
        holder.addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        camera = Camera.open();
        // Rotates only the on-screen preview. Frame bytes keep the sensor's orientation, which QR
        // decoding does not need to match.
        camera.setDisplayOrientation(90);
        camera.setPreviewCallback(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The callback is cleared before release so that no frame arrives for a released camera.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Needs the camera from onResume. If it throws, the error is only printed and no
            // preview starts.
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The frame size comes from the camera parameters, so decodeFrame's width and height match
        // the data.
        Camera.Size size = camera.getParameters().getPreviewSize();
        decodeFrame(data, size.width, size.height);
    }

    /**
     * Decodes one NV21 preview frame and handles the text found; returns it, or null when the
     * frame holds no QR code.
     */
    public String decodeFrame(byte[] data, int width, int height) {
        // Uses the full frame. The first width×height bytes of NV21 are the luminance plane the
        // reader needs.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        String text;
        try {
            text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            return null;
        }
        // Stopping frames here makes one scan lead to one result and one finish().
        if (camera != null) {
            camera.setPreviewCallback(null);
        }
        if (text.startsWith(USER_CARD)) {
            Intent intent = new Intent(this, UserDetailActivity.class);
            // The id is the text after the 13-character prefix: "lezhuan:user:42" gives "42".
            intent.putExtra("userId", text.substring(USER_CARD.length()));
            startActivity(intent);
        } else {
            NToast.shortToast(mContext, "无法识别的二维码: " + text);
        }
        // Any recognised code, known or not, ends the scan.
        finish();
        return text;
    }
}
