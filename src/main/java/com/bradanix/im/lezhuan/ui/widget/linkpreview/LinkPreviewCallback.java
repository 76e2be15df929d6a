/*
 * A link preview callback: onPre runs before loading, and onPos receives the result and a flag.
 */
package com.bradanix.im.lezhuan.ui.widget.linkpreview;

/**
 * 链接地址预览回调接口
 */

public interface LinkPreviewCallback {

    void onPre();

    void onPos(SourceContent sourceContent, boolean isNull);
}
