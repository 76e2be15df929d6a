/*
 * Shows a modal loading dialog with the WinDialog style and the ui_dialog_loading layout, with an
 * optional message. The constructor looks up the platform message view once. Both setText
 * overloads write into that view and make it visible. onTouchEvent swallows press-down events so
 * they never reach the base Dialog touch handling.
 */
package com.bradanix.im.lezhuan.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.bradanix.im.lezhuan.R;

public class LoadingDialog extends Dialog {

    private TextView tv_message;

    public LoadingDialog(Context context) {
        super(context, R.style.WinDialog);
        setContentView(R.layout.ui_dialog_loading);
        // Stays null if the layout has no view with the platform message id, which is why both
        // setText overloads check it first.
        tv_message = findViewById(android.R.id.message);
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * Sets the view visible along with the text, so it appears even if the layout started it
     * hidden; with no message view this does nothing.
     */
    public void setText(String text) {
        if (tv_message != null) {
            tv_message.setText(text);
            tv_message.setVisibility(View.VISIBLE);
        }
    }

    public void setText(int resId) {
        if (tv_message != null) {
            tv_message.setText(resId);
            tv_message.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the down action is intercepted; move, up and other actions still go through the
        // base Dialog handling.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // 在进度条上按下不关闭当前的Dialog
            return false;
        }
        return super.onTouchEvent(event);
    }
}
