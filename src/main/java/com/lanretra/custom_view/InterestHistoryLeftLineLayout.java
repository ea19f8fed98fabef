package com.lanretra.custom_view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RelativeLayout;

/**
 * Layout of a history timeline row that draws the timeline under its children: a 2dp vertical
 * line down the middle of its left padding, in the top colour above half height and in the bottom
 * colour below it, so a dot placed there sits where the two meet.
 */
public class InterestHistoryLeftLineLayout extends RelativeLayout {
    private final Paint mTopPaint = new Paint();
    private final Paint mBottomPaint = new Paint();
    private float mLineWidth;

    public InterestHistoryLeftLineLayout(Context context) {
        super(context);
        init();
    }

    public InterestHistoryLeftLineLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InterestHistoryLeftLineLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // A ViewGroup skips onDraw unless this is cleared. Children draw after onDraw, so the line
        // lies under them.
        setWillNotDraw(false);
        mLineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
    }

    public void setTopColor(int color) {
        mTopPaint.setColor(color);
        invalidate();
    }

    public void setBottomColor(int color) {
        mBottomPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The middle of the left padding. Example: 48px of padding puts the line at x 24.
        float centerX = getPaddingLeft() / 2f;
        float centerY = getHeight() / 2f;
        float half = mLineWidth / 2f;
        // Each paint stays at the default black until its setter is called.
        canvas.drawRect(centerX - half, 0, centerX + half, centerY, mTopPaint);
        canvas.drawRect(centerX - half, centerY, centerX + half, getHeight(), mBottomPaint);
    }
}
