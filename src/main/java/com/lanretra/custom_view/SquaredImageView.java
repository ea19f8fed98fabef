package com.lanretra.custom_view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Image view whose height always equals its measured width.
 */
public class SquaredImageView extends LanretraImageView {

    public SquaredImageView(Context context) {
        super(context);
    }

    public SquaredImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquaredImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Both sides take the width from the normal measure pass and the height spec is ignored.
        // For example, a view measured 120 px wide becomes 120 by 120.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
        // The clip path was built for the size before squaring.
        resetClipPath();
    }
}
