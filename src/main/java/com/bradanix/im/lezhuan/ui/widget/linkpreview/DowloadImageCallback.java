/*
 * A callback that hands a downloaded bitmap back together with its target image view and source
 * URL.
 */
package com.bradanix.im.lezhuan.ui.widget.linkpreview;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * 图片加载回调接口
 */

public interface DowloadImageCallback {
    void onLoaded(ImageView imgView, Bitmap bitmap, String url);
}
