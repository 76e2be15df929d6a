/*
 * Lets a screen take a photo or pick an image, then downsamples it, crops the centred square and
 * writes it as JPEG to crop_file.jpg on external storage, reporting the file Uri or a cancel
 * through OnPhotoResultListener. The caller starts takePicture or selectPicture and must forward
 * its own onActivityResult here with the same request code. The camera writes its full photo to
 * that same file, which the crop then overwrites.
 */
package com.bradanix.im.lezhuan.server.utils.photo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import io.rong.imkit.RongExtension;
import io.rong.imkit.plugin.IPluginModule;

/**
 * 拍照或从相册选图，裁成居中的正方形写到外部存储的 crop_file.jpg
 */
public class PhotoUtils {
    private static final int INTENT_TAKE = 2;
    private static final int INTENT_SELECT = 3;
    private static final int MAX_SIZE = 480;

    private OnPhotoResultListener onPhotoResultListener;

    public PhotoUtils(OnPhotoResultListener onPhotoResultListener) {
        this.onPhotoResultListener = onPhotoResultListener;
    }

    public void takePicture(Activity activity) {
        activity.startActivityForResult(captureIntent(activity), INTENT_TAKE);
    }

    /**
     * 经会话扩展栏拍照，结果交给该插件的 onActivityResult（照片在 crop_file.jpg）
     */
    public void takePicture(Activity activity, RongExtension extension, IPluginModule plugin) {
        extension.startActivityForPluginResult(captureIntent(activity), INTENT_TAKE, plugin);
    }

    public void selectPicture(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(intent, INTENT_SELECT);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Any non-OK result cancels; a gallery pick also cancels without a data Uri, while a
        // camera result needs no data because the photo is already on disk.
        if (resultCode != Activity.RESULT_OK || (requestCode == INTENT_SELECT && (data == null || data.getData() == null))) {
            onPhotoResultListener.onPhotoCancel();
            return;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // This first pass only fills outWidth and outHeight and returns no bitmap.
            decode(activity, requestCode, data, options);
            // Example: a 3000×4000 photo gives 3000 / 480 = 6, so the decoder keeps roughly one
            // pixel in six per side; an image shorter than 480 on its short side gives 0, raised
            // to 1.
            options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / MAX_SIZE);
            options.inJustDecodeBounds = false;
            Bitmap bitmap = decode(activity, requestCode, data, options);
            if (bitmap == null) {
                onPhotoResultListener.onPhotoCancel();
                return;
            }
            int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
            // Example: a 640×480 bitmap gives size 480 and a crop starting at x 80, y 0.
            Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);
            FileOutputStream out = new FileOutputStream(cropFile());
            square.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            // The Uri always names the same fixed file, so a later photo replaces this one.
            onPhotoResultListener.onPhotoResult(Uri.fromFile(cropFile()));
        } catch (IOException e) {
            onPhotoResultListener.onPhotoCancel();
        }
    }

    private Bitmap decode(Activity activity, int requestCode, Intent data, BitmapFactory.Options options) throws IOException {
        // Any request code other than INTENT_SELECT reads crop_file.jpg.
        InputStream in = requestCode == INTENT_SELECT ? activity.getContentResolver().openInputStream(data.getData())
                : new FileInputStream(cropFile());
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
        in.close();
        return bitmap;
    }

    private static File cropFile() {
        return new File(Environment.getExternalStorageDirectory(), "crop_file.jpg");
    }

    /**
     * 相机把照片直接写到 crop_file.jpg（经 FileProvider 交出）
     */
    private static Intent captureIntent(Context context) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The authority is the package name plus ".fileprovider"; getUriForFile needs a
        // FileProvider declared under it whose paths cover this file.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", cropFile());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // Lets the camera app write into the content Uri.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }

    public interface OnPhotoResultListener {
        void onPhotoResult(Uri uri);

        void onPhotoCancel();
    }
}
