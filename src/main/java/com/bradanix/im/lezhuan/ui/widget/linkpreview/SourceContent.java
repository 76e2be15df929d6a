package com.bradanix.im.lezhuan.ui.widget.linkpreview;

/**
 * The result of a link preview, handed to LinkPreviewCallback.onPos.
 */
public class SourceContent {
}
