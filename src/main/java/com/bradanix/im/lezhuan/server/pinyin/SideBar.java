/*
 * Custom view that draws 27 labels, A to Z then #, in equal bands down its height and maps touches
 * to the label under the finger. The touched index, kept in choose, is drawn red. Each time the
 * index changes, the listener gets the label and the optional TextView shows it. Lifting or
 * cancelling the touch clears choose and hides that TextView.
 */
package com.bradanix.im.lezhuan.server.pinyin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * The A-Z and # index strip beside a list. Touching a letter reports it and shows it in the given TextView.
 */
public class SideBar extends View {

    private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N",
            "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private OnTouchingLetterChangedListener listener;
    private TextView mTextDialog;
    private int choose = -1;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTextView(TextView textView) {
        mTextDialog = textView;
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cell = getHeight() / (float) LETTERS.length;
        // Text is 80% of a band, capped at 12sp, e.g. a 540px height gives 20px bands, so the size
        // is the smaller of 16px and 12sp.
        paint.setTextSize(Math.min(cell * 0.8f, 12 * getResources().getDisplayMetrics().scaledDensity));
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(i == choose ? Color.RED : Color.DKGRAY);
            canvas.drawText(LETTERS[i], getWidth() / 2f, cell * i + cell * 0.8f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Maps the touch height to a band, e.g. at a height of 540, y = 100 gives 100/540*27 = 5,
        // the letter F.
        int index = (int) (event.getY() / getHeight() * LETTERS.length);
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            choose = -1;
            setBackgroundColor(Color.TRANSPARENT);
            if (mTextDialog != null) {
                mTextDialog.setVisibility(View.INVISIBLE);
            }
        } else {
            setBackgroundColor(0x33000000);
            // Reporting only on a change stops a held finger from repeating the same letter, and
            // the range check ignores drags above or below the view.
            if (index != choose && index >= 0 && index < LETTERS.length) {
                choose = index;
                if (listener != null) {
                    listener.onTouchingLetterChanged(LETTERS[index]);
                }
                if (mTextDialog != null) {
                    mTextDialog.setText(LETTERS[index]);
                    mTextDialog.setVisibility(View.VISIBLE);
                }
            }
        }
        invalidate();
        // Consuming every event, including DOWN, keeps the later MOVE and UP events coming to this
        // view.
        return true;
    }

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }
}
