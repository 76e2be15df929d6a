/*
 * Builds a dropdown menu of four entries: create group, start a chat, add a friend and scan a QR
 * code. Each entry launches its screen from the owning Activity and then closes the popup. The
 * scan entry first needs the camera permission, and requests it when it is missing.
 * showPopupWindow toggles the window: it shows it under an anchor view, or closes it if it is
 * already open.
 */
package com.bradanix.im.lezhuan.ui.widget;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.ui.activity.AddFriendActivity;
import com.bradanix.im.lezhuan.ui.activity.SelectMemberListActivity;
import com.bradanix.im.zxing.android.CaptureActivity;

public class PopMoreWindow extends PopupWindow {

    /**
     * The Activity is needed as well as a Context, because requestPermissions in the scan handler
     * takes an Activity.
     */
    @SuppressLint("InflateParams")
    public PopMoreWindow(final Activity context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View conentView = inflater.inflate(R.layout.popup_window_add, null);
        setContentView(conentView);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable plus outside-touchable lets a tap outside the menu or the back key close it
        // instead of passing through to the screen below.
        setFocusable(true);
        setOutsideTouchable(true);
        // 刷新状态
        update();
        // 实例化一个ColorDrawable颜色为透明
        ColorDrawable dw = new ColorDrawable(0x000000);
        // 设置弹出窗体的背景
        setBackgroundDrawable(dw);
        // 设置弹出窗体显示时的动画
        setAnimationStyle(R.style.AnimationPreview);

        RelativeLayout rl_create_group = conentView.findViewById(R.id.rl_create_group);
        RelativeLayout rl_chat_room = conentView.findViewById(R.id.rl_chat_room);
        RelativeLayout rl_add_friend = conentView.findViewById(R.id.rl_add_friend);
        RelativeLayout rl_qr_code = conentView.findViewById(R.id.rl_qr_code);

        rl_create_group.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SelectMemberListActivity.class);
                // Create group and chat both open SelectMemberListActivity. Only this flag, set to
                // true here and absent for chat, tells that screen which flow it is in.
                intent.putExtra("isCreateGroup", true);
                context.startActivity(intent);
                dismiss();
            }
        });

        rl_chat_room.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(context, SelectMemberListActivity
                        .class));

                dismiss();
            }
        });

        rl_add_friend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(context, AddFriendActivity.class));
                dismiss();
            }
        });

        rl_qr_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without the camera permission, a request with code 1000 is sent and the popup
                // stays open. The scanner is not started, so the user taps again once the
                // permission is granted.
                if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.CAMERA}, 1000);
                } else {
                    context.startActivity(new Intent(context, CaptureActivity.class));
                    dismiss();
                }
            }
        });
    }

    /**
     * 显示popupWindow
     */
    public void showPopupWindow(View parent) {
        // A second call while the menu is open closes it, so one anchor button can both open and
        // close the menu.
        if (!this.isShowing()) {
            // 以下拉方式显示popupwindow
            this.showAsDropDown(parent, 0, 0);
        } else {
            this.dismiss();
        }
    }
}
