/*
 * JPEG byte conversion of a bitmap, plus an all-digits check; empty strings fail the check.
 */
package com.bradanix.im.lezhuan.wxapi;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class Utils {

    /**
     * 图片压成 JPEG 字节（微信分享缩略图）
     */
    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 80, output);
        if (needRecycle) {
            // The bitmap is recycled after compressing, so the caller must not use it again when
            // needRecycle is true.
            bmp.recycle();
        }
        return output.toByteArray();
    }

    /**
     * 全是数字
     */
    public static boolean isNumer(String str) {
        return str.matches("\\d+");
    }
}
