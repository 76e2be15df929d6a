package com.bradanix.im.lezhuan.server.widget;

import android.app.Activity;
import android.content.Context;

import com.bradanix.im.lezhuan.ui.widget.LoadingDialog;

/**
 * One modal loading dialog at a time. dismiss may be called when nothing shows, and more than once.
 */
public class LoadDialog {

    private static LoadingDialog loadDialog;

    public static void show(Context context) {
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        if (loadDialog != null && loadDialog.isShowing()) {
            return;
        }
        loadDialog = new LoadingDialog(context);
        loadDialog.show();
    }

    public static void dismiss(Context context) {
        if (loadDialog != null && loadDialog.isShowing()) {
            loadDialog.dismiss();
        }
        loadDialog = null;
    }
}
