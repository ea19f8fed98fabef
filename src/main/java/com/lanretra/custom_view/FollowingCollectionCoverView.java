/*
 * Draws the image, then overlays a rounded-corner mask and a follow mark in the top-right corner,
 * both picked by a Checkable flag. A true flag selects the stroked mask and the active mark;
 * setChecked and toggle change the flag and redraw only when it actually changes.
 */
package com.lanretra.custom_view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Checkable;

import com.lanretra.android.R;

public class FollowingCollectionCoverView extends SquaredImageView implements Checkable {

    /**
     * Loaded once in init and reused on every draw.
     */
    private Drawable mFollowingdMark;
    private boolean mChecked;
    private Drawable mNotFollowingdMark;
    private Drawable mRoundingMask;
    private Drawable mRoundingMaskWithStroke;

    public FollowingCollectionCoverView(Context context) {
        super(context);
        init();
    }

    public FollowingCollectionCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FollowingCollectionCoverView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        Resources res = getContext().getResources();

        mRoundingMaskWithStroke = res.getDrawable(R.drawable.ad_image_rounding_stroke_96dp);
        mRoundingMask = res.getDrawable(R.drawable.ad_image_rounding_96dp);

        mFollowingdMark = res.getDrawable(R.drawable.ad_button_023_party_select_active);
        mNotFollowingdMark = res.getDrawable(R.drawable.ad_button_023_party_select_inactive);
    }

    /**
     * Returns the checked state of the view
     */
    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final boolean isChecked = isChecked();
        // Drawn after super.onDraw so the mask covers the image's edges.
        final Drawable mask = isChecked ? mRoundingMaskWithStroke : mRoundingMask;

        final int l = getPaddingLeft(), r = getPaddingRight(), t = getPaddingTop(), b = getPaddingBottom();
        // The mask spans the area inside the padding.
        mask.setBounds(l, t, getMeasuredWidth() - r, getMeasuredHeight() - b);
        mask.draw(canvas);

        final Drawable followMark = isChecked ? mFollowingdMark : mNotFollowingdMark;
        // Sizes are raw pixels, not scaled for screen density.
        final int W = 40, H = 40;

        final int right = 8;

        // With width 200 and no padding, left is 200 - 0 - 40 - 8 = 152 and top is 8, giving
        // bounds 152,8 to 192,48.
        final int left = getMeasuredWidth() - r - W - right;
        final int top = t + 8;

        followMark.setBounds(left, top, left + W, top + H);
        followMark.draw(canvas);
    }

    /**
     * Change the checked state of the view
     *
     * @param checked The new checked state
     */
    @Override
    public void setChecked(boolean checked) {
        if (mChecked != checked) {
            mChecked = checked;
            // Redraws only on a real change, so repeated calls with the same value cost nothing.
            invalidate();
        }
    }

    /**
     * Change the checked state of the view to the inverse of its current state
     */
    public void toggle() {
        setChecked(!mChecked);
    }

}
