/*
 * Draws a pill-shaped switch whose state comes from CompoundButton. A tap toggles it, setChecked
 * triggers a redraw, and onDraw reads isChecked and isEnabled each time to pick the colours and
 * the knob side.
 */
package com.bradanix.im.lezhuan.ui.widget.switchbutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * On/off switch: a tap toggles it. Green track with the knob right when on, grey with the knob left when off,
 * paler while disabled.
 */
public class SwitchButton extends CompoundButton {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // 50×30dp unless the parent imposes an exact or smaller size through the measure specs.
        setMeasuredDimension(resolveSize((int) (50 * density), widthMeasureSpec),
                resolveSize((int) (30 * density), heightMeasureSpec));
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        // Redraws at once, since the drawing depends only on the checked state.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        float r = h / 2;
        mPaint.setColor(isChecked() ? 0xFF4CD964 : 0xFFCCCCCC);
        // Applied after setColor, this overrides the colour's alpha: 110 of 255 when disabled.
        // Setting white next resets alpha to full, so the knob stays opaque.
        mPaint.setAlpha(isEnabled() ? 255 : 110);
        mRect.set(0, 0, w, h);
        canvas.drawRoundRect(mRect, r, r, mPaint);
        mPaint.setColor(Color.WHITE);
        // The radius h/2 gives round ends. At 50×30dp and density 2, the knob has radius 26 and
        // sits at x 70 when on or x 30 when off.
        canvas.drawCircle(isChecked() ? w - r : r, r, r - 2 * getResources().getDisplayMetrics().density, mPaint);
    }
}
