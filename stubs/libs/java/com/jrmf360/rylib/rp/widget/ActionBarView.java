// Stand-in for the red packet SDK's title bar: a row that starts with a back image (id iv_back, from
// the app's resources) with the word 返回 on it; the children the layout gives it follow.
package com.jrmf360.rylib.rp.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ActionBarView extends LinearLayout {

    private ImageView ivBack;

    public ActionBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int size = (int) (40 * getResources().getDisplayMetrics().density);
        GradientDrawable mark = new GradientDrawable();
        mark.setShape(GradientDrawable.OVAL);
        mark.setColor(Color.parseColor("#9E9E9E"));
        ivBack = new ImageView(context);
        ivBack.setId(getResources().getIdentifier("iv_back", "id", context.getPackageName()));
        ivBack.setImageDrawable(mark);
        ivBack.setContentDescription("返回");
        TextView word = new TextView(context);
        word.setText("返回");
        word.setTextColor(Color.parseColor("#333333"));
        word.setTextSize(14);
        word.setGravity(Gravity.CENTER);
        FrameLayout back = new FrameLayout(context);
        back.addView(ivBack, new FrameLayout.LayoutParams(size, size));
        back.addView(word, new FrameLayout.LayoutParams(size, size));
        addView(back, new LayoutParams(size, size));
    }

    public ImageView getIvBack() {
        return ivBack;
    }
}
