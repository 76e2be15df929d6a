/*
 * Builds standard AlertDialogs, either a message or a single EditText, each with a confirm and a
 * cancel button; confirm reports to a DialogCallBack, and cancel, having a null listener, just
 * closes the dialog. Callers reach it through a lazily created shared instance that holds no
 * state.
 */
package com.bradanix.im.lezhuan.server.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Confirm and input dialogs whose answers go to a DialogCallBack.
 */
public class DialogWithYesOrNoUtils {

    private static DialogWithYesOrNoUtils instance;

    public static DialogWithYesOrNoUtils getInstance() {
        // Created on the first call; the instance has no fields, so every caller can share it.
        if (instance == null) {
            instance = new DialogWithYesOrNoUtils();
        }
        return instance;
    }

    /**
     * Yes runs executeEvent; no only closes the dialog.
     */
    public void showDialog(Context context, String message, final DialogCallBack callBack) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callBack.executeEvent();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * The confirm button hands the typed text to executeEditEvent.
     */
    public void showEditDialog(Context context, String hint, String confirmText, final DialogCallBack callBack) {
        final EditText editText = new EditText(context);
        editText.setHint(hint);
        new AlertDialog.Builder(context)
                .setView(editText)
                .setPositiveButton(confirmText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is passed as typed, untrimmed and possibly empty; any check is
                        // up to the callback.
                        callBack.executeEditEvent(editText.getText().toString());
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * The invitation text is typed like any other input.
     */
    public void showInvitationDialog(Context context, String hint, String confirmText, DialogCallBack callBack) {
        showEditDialog(context, hint, confirmText, callBack);
    }

    /**
     * showDialog calls executeEvent and showEditDialog calls executeEditEvent.
     */
    public interface DialogCallBack {
        void executeEvent();

        void executeEditEvent(String editText);

        void updatePassword(String oldPassword, String newPassword);
    }
}
