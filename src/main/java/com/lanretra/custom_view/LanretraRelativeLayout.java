/*
 * A RelativeLayout that keeps a running total of the vertical offsets applied through
 * offsetTopAndBottom and reapplies that total after each layout, so a relayout does not snap it
 * back to its laid-out position. It requests a layout when the accumulated offset brings it back
 * from being shifted up by at least its own height.
 */
package com.lanretra.custom_view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class LanretraRelativeLayout extends RelativeLayout {
    private int mOffsetSum = 0;
    private boolean mIsOutOfView;

    public LanretraRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mIsOutOfView = false;
    }

    public LanretraRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mIsOutOfView = false;
    }

    @Override
    public void offsetTopAndBottom(int offset) {
        super.offsetTopAndBottom(offset);
        // Running sum of every offset; it is never reset, so onLayout always restores the full
        // displacement.
        mOffsetSum += offset;

        boolean isOutOfView = isOutOfView();
        if (mIsOutOfView && !isOutOfView) {
           requestLayout();
        }
        mIsOutOfView = isOutOfView;
    }

    private boolean isOutOfView() {
        // Example: with height 200, a sum of -200 counts as out of view, while -150 does not.
        return -getMeasuredHeight() >= mOffsetSum;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The sum is read before layout and reapplied through super.offsetTopAndBottom, which
        // bypasses the override, so the reapplied offset is not added to mOffsetSum a second time.
        int offsetSum = mOffsetSum;
        super.onLayout(changed, l, t, r, b);
        super.offsetTopAndBottom(offsetSum);
    }
}
