/*
 * Extends EditText with a right-hand compound drawable shown only while the field is focused and
 * non-empty, a white label drawn over it, and a tap zone over it that empties the field. Focus and
 * text changes both decide visibility through setClearIconVisible, and onDraw and onTouchEvent
 * treat a non-null right drawable slot as the button being shown.
 */
package com.bradanix.im.lezhuan.server.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;

import com.bradanix.im.lezhuan.R;

/**
 * EditText with a clear button on the right while it has focus and text; the field can shake on bad input.
 */
public class ClearWriteEditText extends EditText {

    private Drawable mClearDrawable;
    private Paint mClearWordPaint;

    public ClearWriteEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mClearDrawable = getResources().getDrawable(R.drawable.clear_write_delete);
        // setCompoundDrawables uses the drawable's own bounds, so they are set once here to its
        // intrinsic size.
        mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(), mClearDrawable.getIntrinsicHeight());
        // Copies the field's text paint, then overrides colour, size (11 sp, scaled by the user's
        // font setting) and alignment.
        mClearWordPaint = new Paint(getPaint());
        mClearWordPaint.setColor(Color.WHITE);
        mClearWordPaint.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);
        mClearWordPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The clear button's word, on the button at the right.
        if (getCompoundDrawables()[2] != null) {
            // getScrollX is added because the canvas is translated by the text scroll; x lands on
            // the horizontal middle of the drawable.
            float x = getScrollX() + getWidth() - getPaddingRight() - mClearDrawable.getIntrinsicWidth() / 2f;
            // Middle of the space between the compound paddings, shifted by half of ascent +
            // descent (ascent is negative) so the label is vertically centred.
            float y = getScrollY() + (getCompoundPaddingTop() + getHeight() - getCompoundPaddingBottom()) / 2f
                    - (mClearWordPaint.ascent() + mClearWordPaint.descent()) / 2f;
            canvas.drawText("清除", x, y, mClearWordPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch that ends on the clear button empties the field.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
                && event.getX() > getWidth() - getPaddingRight() - mClearDrawable.getIntrinsicWidth()) {
            setText("");
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        setClearIconVisible(focused && length() > 0);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // TextView's constructor can call onTextChanged before mClearDrawable is assigned, so the
        // null check skips that early call.
        if (mClearDrawable != null) {
            setClearIconVisible(hasFocus() && text.length() > 0);
        }
    }

    private void setClearIconVisible(boolean visible) {
        Drawable[] d = getCompoundDrawables();
        // Only the right slot changes; the left, top and bottom drawables are kept.
        setCompoundDrawables(d[0], d[1], visible ? mClearDrawable : null, d[3]);
    }

    /**
     * Shakes the field sideways, to point at a wrong entry.
     */
    public void setShakeAnimation() {
        TranslateAnimation animation = new TranslateAnimation(0, 10, 0, 0);
        // CycleInterpolator(5) turns the 0 to 10 px move into five sine cycles, so the field
        // swings both ways five times in the second, about 200 ms per swing.
        animation.setInterpolator(new CycleInterpolator(5));
        animation.setDuration(1000);
        startAnimation(animation);
    }
}
