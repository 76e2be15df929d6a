/*
 * Full-width dialog pinned to the bottom of the screen; the cancel button only dismisses it, and
 * callers attach their own handlers to the photograph and album buttons.
 */
package com.bradanix.im.lezhuan.server.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.bradanix.im.lezhuan.R;

/**
 * Bottom menu for a photo: take one, pick one from the album, or cancel.
 */
public class BottomMenuDialog extends Dialog {

    public BottomMenuDialog(Context context) {
        super(context);
        // Must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_bottom_menu);
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setConfirmListener(View.OnClickListener listener) {
        // Each setter replaces that button's listener, and the handler does not close the dialog
        // on its own.
        findViewById(R.id.btn_photograph).setOnClickListener(listener);
    }

    public void setMiddleListener(View.OnClickListener listener) {
        findViewById(R.id.btn_album).setOnClickListener(listener);
    }
}
