/*
 * Draws the unread count as white bold digits centred in a circle, for use as an action bar icon.
 * The intrinsic size is 26dp, but drawing follows the bounds it is given. The circle colour is
 * chosen on each draw from the current count. setCount, setAlpha and setColorFilter each
 * invalidate the drawable, so a change shows on the next draw.
 */
package com.lanretra.custom_view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Action bar badge with the unread notification count in a circle: red while there are unread
 * notifications, grey at 0.
 */
public class NotificationDrawable extends Drawable {
    /**
     * ARGB values; both are fully opaque before alpha is applied.
     */
    private static final int UNREAD_COLOR = 0xFFE5403A;
    private static final int READ_COLOR = 0xFF999999;

    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mSize;
    private int mCount;
    private int mAlpha = 255;

    /**
     * Only the display density is taken from the context, so a shared drawable keeps no activity.
     */
    public NotificationDrawable(Context context, int count) {
        float density = context.getResources().getDisplayMetrics().density;
        // Rounded to whole pixels; at density 2 this gives 52 px.
        mSize = Math.round(26 * density);
        mTextPaint.setColor(0xFFFFFFFF);
        // Text size is 13dp in pixels; at density 2 that is 26 px.
        mTextPaint.setTextSize(13 * density);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mCount = count;
    }

    public void setCount(int count) {
        mCount = count;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();
        // Any count above 0 is drawn red, and 0 or below is grey.
        mCirclePaint.setColor(mCount > 0 ? UNREAD_COLOR : READ_COLOR);
        // setColor also sets the paint's alpha from the colour, so the stored alpha must be
        // applied again after it.
        mCirclePaint.setAlpha(mAlpha);
        // The radius comes from the smaller side of the bounds, so 60 by 40 bounds give a radius
        // of 20, centred.
        canvas.drawCircle(cx, cy, Math.min(bounds.width(), bounds.height()) / 2f, mCirclePaint);
        // The baseline that centres the digits vertically.
        float baseline = cy - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
        // The count is drawn whatever its size; larger numbers are not shortened.
        canvas.drawText(String.valueOf(mCount), cx, baseline, mTextPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return mSize;
    }

    @Override
    public int getIntrinsicHeight() {
        return mSize;
    }

    @Override
    public void setAlpha(int alpha) {
        // Kept for the circle, whose colour and alpha are reset on every draw; the text paint
        // takes the alpha directly.
        mAlpha = alpha;
        mTextPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mCirclePaint.setColorFilter(colorFilter);
        mTextPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // The corners outside the circle are transparent, so the drawable is never opaque.
        return PixelFormat.TRANSLUCENT;
    }
}
