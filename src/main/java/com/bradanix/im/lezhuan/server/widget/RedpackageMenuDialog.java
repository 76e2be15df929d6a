/*
 * Full-width dialog pinned to the bottom of the screen with receive and send buttons whose
 * handlers come from the caller, and a cancel button that only dismisses it.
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
 * Bottom menu to switch the red package records between received and sent ones.
 */
public class RedpackageMenuDialog extends Dialog {

    public RedpackageMenuDialog(Context context) {
        super(context);
        // Has to run before setContentView; afterwards Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_redpackage_menu);
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setReceiveListener(View.OnClickListener listener) {
        // Each setter replaces that button's listener; neither handler closes the dialog on its
        // own.
        findViewById(R.id.btn_receive).setOnClickListener(listener);
    }

    public void setSendListener(View.OnClickListener listener) {
        findViewById(R.id.btn_send).setOnClickListener(listener);
    }
}
