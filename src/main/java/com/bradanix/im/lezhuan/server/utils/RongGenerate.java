/*
 * Draws a 120×120 PNG avatar with the first character of a name in white on one of five background
 * colours chosen from the user id, writes it to the app's files directory and returns its file Uri
 * as a string. An existing file is reused, so each avatar is drawn once per user id and first
 * character.
 */
package com.bradanix.im.lezhuan.server.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.text.TextUtils;

import com.bradanix.im.lezhuan.SealAppContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 默认头像：名字的第一个字写在按用户 id 选出的底色上
 */
public class RongGenerate {
    private static final int[] COLORS = {0xFFE97FFB, 0xFF00B8D4, 0xFF82B2FF, 0xFFF3DB73, 0xFFF0857C};

    public static String generateDefaultAvatar(String name, String userId) {
        String text = TextUtils.isEmpty(name) ? "" : name.substring(0, 1);
        // The name joins the user id and the hash of the first character, so a name with a
        // different first character gets a new file while the old one stays.
        File file = new File(SealAppContext.getInstance().getContext().getFilesDir(),
                "avatar_" + userId + "_" + text.hashCode() + ".png");
        if (!file.exists()) {
            Bitmap bitmap = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // String.valueOf keeps a null id usable; the remainder lies in -4..4 and Math.abs maps
            // it to 0..4. Example: id "1" has hash 49, and 49 % 5 = 4 picks the last colour.
            canvas.drawColor(COLORS[Math.abs(String.valueOf(userId).hashCode() % COLORS.length)]);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            paint.setTextSize(60);
            paint.setTextAlign(Paint.Align.CENTER);
            // ascent is negative, so subtracting half of descent + ascent moves the baseline down
            // until the glyph sits centred on y = 60.
            canvas.drawText(text, 60, 60 - (paint.descent() + paint.ascent()) / 2, paint);
            try {
                FileOutputStream out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
            } catch (IOException e) {
                // A write failure returns an empty string instead of a Uri.
                return "";
            }
        }
        return Uri.fromFile(file).toString();
    }
}
