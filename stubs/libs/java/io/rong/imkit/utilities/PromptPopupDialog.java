// Stand-in for the IM SDK's confirm dialog: a message (and title), 确定/取消, and a listener for 确定.
// A layout set with setLayoutRes is shown inside the dialog above its buttons.
package io.rong.imkit.utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class PromptPopupDialog {

    public interface OnPromptButtonClickedListener {
        void onPositiveButtonClicked();
    }

    private Context context;
    private String title;
    private String message;
    private int layoutRes;
    private OnPromptButtonClickedListener listener;

    public static PromptPopupDialog newInstance(Context context, String message) {
        return newInstance(context, null, message);
    }

    public static PromptPopupDialog newInstance(Context context, String title, String message) {
        PromptPopupDialog dialog = new PromptPopupDialog();
        dialog.context = context;
        dialog.title = title;
        dialog.message = message;
        return dialog;
    }

    public PromptPopupDialog setLayoutRes(int layoutRes) {
        this.layoutRes = layoutRes;
        return this;
    }

    public PromptPopupDialog setPromptButtonClickedListener(OnPromptButtonClickedListener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onPositiveButtonClicked();
                        }
                    }
                })
                .setNegativeButton("取消", null);
        if (layoutRes != 0) {
            builder.setView(layoutRes);
        }
        builder.show();
    }
}
