/*
 * Builds a full-width popup as tall as its content from popup_window_head. It closes on a tap on
 * the content, through the click listener, or on a tap outside, through outside-touch handling.
 */
package com.bradanix.im.lezhuan.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.bradanix.im.lezhuan.R;

/**
 * Bottom popup showing a user's avatar large. A tap on it or outside closes it.
 */
public class PopHeadWindow extends PopupWindow {

    public View view;

    @SuppressLint("InflateParams")
    public PopHeadWindow(Context context) {
        // Inflated with no parent, so the layout root's own layout params are ignored, and the
        // width and height set below decide the size.
        view = LayoutInflater.from(context).inflate(R.layout.popup_window_head, null);
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        // A background is set so that, with outside touch on, a tap outside dismisses the window.
        // 0x000000 has zero alpha, so nothing is drawn.
        setBackgroundDrawable(new ColorDrawable(0x000000));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
