/*
 * Base screen that inflates a shared frame with a title bar and a content container, then
 * redirects setContentView(int) so a subclass's layout lands in that container under the bar. It
 * opens the "config" SharedPreferences with one editor for subclasses, mirrors the activity title
 * into the bar, and wires the left button to onHeadLeftButtonClick, which finishes the screen
 * unless overridden. Subclasses must call super.onCreate before setContentView, since the
 * container is only looked up there.
 */
package com.bradanix.im.lezhuan.ui.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.bradanix.im.lezhuan.R;

/**
 * 页面基类：上方是标题栏，子类的布局放在标题栏下面
 */
public class BaseActivity extends FragmentActivity {

    protected Context mContext;
    protected SharedPreferences sp;
    protected SharedPreferences.Editor editor;

    protected View mHeadLayout;
    protected TextView mHeadRightText;
    private ViewGroup mContentView;
    private Button mHeadLeftButton;
    private Button mHeadRightButton;
    private TextView mTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super is called directly because this class's own setContentView needs mContentView,
        // which is not set yet.
        super.setContentView(R.layout.activity_base);
        mContext = this;
        sp = getSharedPreferences("config", MODE_PRIVATE);
        // One editor is shared; its changes stay pending until a subclass calls commit or apply.
        editor = sp.edit();

        mHeadLayout = findViewById(R.id.layout_head);
        mContentView = (ViewGroup) findViewById(R.id.layout_container);
        mHeadLeftButton = (Button) findViewById(R.id.btn_left);
        mHeadRightButton = (Button) findViewById(R.id.btn_right);
        mHeadRightText = (TextView) findViewById(R.id.text_right);
        mTitle = (TextView) findViewById(R.id.tv_head_title);
        mHeadLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHeadLeftButtonClick(v);
            }
        });
    }

    @Override
    public void setContentView(int layoutResID) {
        // Clearing first means calling this again replaces the content layout instead of stacking
        // a second one.
        mContentView.removeAllViews();
        View.inflate(this, layoutResID, mContentView);
        // Tells the activity its content changed, as the framework's own setContentView does.
        onContentChanged();
    }

    /**
     * setTitle(String) 和 setTitle(int) 都经过这里，标题写到标题栏上
     */
    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        mTitle.setText(title);
    }

    public void setHeadVisibility(int visibility) {
        mHeadLayout.setVisibility(visibility);
    }

    public Button getHeadLeftButton() {
        return mHeadLeftButton;
    }

    public Button getHeadRightButton() {
        return mHeadRightButton;
    }

    public TextView getHeadRightTextView() {
        return mHeadRightText;
    }

    public void onHeadLeftButtonClick(View v) {
        finish();
    }

    /**
     * 收起软键盘
     */
    public void hintKbTwo() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View focus = getCurrentFocus();
        if (imm != null && focus != null) {
            // With no focused view nothing is hidden; HIDE_NOT_ALWAYS keeps a keyboard that was
            // shown with SHOW_FORCED.
            imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
