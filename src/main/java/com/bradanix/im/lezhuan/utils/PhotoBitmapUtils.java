/*
 * Returns a path to an upright copy of a photo, using its EXIF orientation tag.
 */
package com.bradanix.im.lezhuan.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PhotoBitmapUtils {

    /**
     * 按照 EXIF 方向把照片转正，另存一份并返回其路径；无需旋转时返回原路径
     */
    public static String amendRotatePhoto(String originpath, Context context) throws IOException {
        int orientation = new ExifInterface(originpath).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);
        int degree = 0;
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            degree = 90;
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            degree = 180;
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            degree = 270;
        }
        // Normal, missing and mirrored orientations all count as 0 and keep the original file.
        if (degree == 0) {
            return originpath;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(originpath);
        if (bitmap == null) {
            // An empty path means the file could not be decoded as an image.
            return "";
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // The timestamp keeps each copy's name distinct in the cache directory.
        File file = new File(context.getCacheDir(), "rotate_" + System.currentTimeMillis() + ".jpg");
        FileOutputStream out = new FileOutputStream(file);
        // The copy is written without EXIF data, so its pixels are already upright and it is not
        // rotated again. IOException from reading the tag or writing the file reaches the caller.
        rotated.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file.getAbsolutePath();
    }
}
