// Stand-in for the red packet SDK's title bar: a row that starts with a back image (id iv_back, from
// the app's resources); the children the layout gives it follow.
package com.jrmf360.rylib.rp.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class ActionBarView extends LinearLayout {

    private ImageView ivBack;

    public ActionBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int size = (int) (40 * getResources().getDisplayMetrics().density);
        GradientDrawable mark = new GradientDrawable();
        mark.setShape(GradientDrawable.OVAL);
        mark.setColor(Color.WHITE);
        mark.setSize(size / 2, size / 2);
        ivBack = new ImageView(context);
        ivBack.setId(getResources().getIdentifier("iv_back", "id", context.getPackageName()));
        ivBack.setImageDrawable(mark);
        ivBack.setScaleType(ImageView.ScaleType.CENTER);
        ivBack.setContentDescription("返回");
        addView(ivBack, new LayoutParams(size, size));
    }

    public ImageView getIvBack() {
        return ivBack;
    }
}
