/*
 * An image view with a checked state. The base class draws the image, then this class paints a
 * rounded mask over the area inside the padding, switching to a stroked mask when checked. Both
 * masks are loaded once per instance from resources.
 */
package com.lanretra.custom_view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Checkable;

import com.lanretra.android.R;

public class CollectionCoverView extends SquaredImageView implements Checkable {

    private Drawable mRoundingMaskWithStroke;
    private Drawable mRoundingMask;
    private boolean mChecked;

    public CollectionCoverView(Context context) {
        super(context);
        init();
    }

    public CollectionCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CollectionCoverView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Every constructor calls this after super, so the masks exist before the first onDraw.
     */
    private void init() {
        mRoundingMaskWithStroke = getContext().getResources().getDrawable(R.drawable.ad_image_rounding_stroke_96dp);
        mRoundingMask = getContext().getResources().getDrawable(R.drawable.ad_image_rounding_96dp);
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The mask is painted after super.onDraw so it lies over the image, fitted to the
        // rectangle inside the padding.
        super.onDraw(canvas);

        Drawable mask = isChecked() ? mRoundingMaskWithStroke : mRoundingMask;

        int left = getPaddingLeft();
        int right = getPaddingRight();
        int top = getPaddingTop();
        int bottom = getPaddingBottom();

        mask.setBounds(left, top, getMeasuredWidth() - right, getMeasuredHeight() - bottom);

        mask.draw(canvas);
    }

    @Override
    public void setChecked(boolean checked) {
        // Redraws only on a real change. Toggle always flips the state and redraws.
        if (mChecked != checked) {
            mChecked = checked;
            invalidate();
        }
    }

    @Override
    public void toggle() {
        mChecked = !mChecked;
        invalidate();
    }
}
