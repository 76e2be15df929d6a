/*
 * Decodes image bytes to a Bitmap, returning null for null, empty or undecodable data.
 */
package com.bradanix.im.lezhuan.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtils {

    public static Bitmap Bytes2Bimap(byte[] b) {
        if (b == null || b.length == 0) {
            return null;
        }
        return BitmapFactory.decodeByteArray(b, 0, b.length);
    }
}
