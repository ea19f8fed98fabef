/*
 * An image view with a checked state that paints its own layers in a fixed order: an optional
 * background from a layout attribute, the image, a rounded mask, and, when checked, a clip mark at
 * the top. Every layer except the mark is fitted and clipped to the area inside the padding.
 * Checking swaps the mask for its stroked variant and redraws.
 */
package com.lanretra.custom_view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Checkable;

import com.lanretra.android.R;

public class ClippingCollectionCoverView extends SquaredImageView implements Checkable {
    private Drawable mClippingBackground;
    private Drawable mRoundingMaskWithStroke;
    private Drawable mRoundingMask;
    private Drawable mClippedMark;
    private int mClipMarkWidth;
    private int mClipMarkHeight;
    private boolean mChecked;

    public ClippingCollectionCoverView(Context context) {
        this(context, null);
    }

    public ClippingCollectionCoverView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClippingCollectionCoverView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Places the mark against the top edge, toward the right side, at the fixed size computed in
     * init.
     */
    private void drawClip(Canvas canvas, int paddingRight) {
        int start = getMeasuredWidth() - paddingRight - paddingRight - mClipMarkWidth;
        mClippedMark.setBounds(start, 0, start + mClipMarkWidth, 0 + mClipMarkHeight);
        mClippedMark.draw(canvas);
    }

    private void drawClippingBackground(Canvas canvas, int paddingLeft, int paddingRight, int paddingTop, int paddingBottom) {
        if (mClippingBackground != null)
            drawDrawable(canvas, mClippingBackground, paddingLeft, paddingRight, paddingTop, paddingBottom);
    }

    private void drawDrawable(Canvas canvas, Drawable drawable, int paddingLeft, int paddingRight, int paddingTop, int paddingBottom) {
        // Bounds and clip are the same content rectangle, so a drawable cannot paint over the
        // padding. The save and restore pair limits the clip to this one drawable.
        drawable.setBounds(paddingLeft, paddingTop, getMeasuredWidth() - paddingRight, getMeasuredHeight() - paddingBottom);

        canvas.save();
        canvas.clipRect(paddingLeft, paddingTop, getMeasuredWidth() - paddingRight, getMeasuredHeight() - paddingBottom);
        drawable.draw(canvas);
        canvas.restore();
    }

    private void drawImage(Canvas canvas, int paddingLeft, int paddingRight, int paddingTop, int paddingBottom) {
        Drawable imageDrawable = getDrawable();
        if (imageDrawable != null)
            drawDrawable(canvas, imageDrawable, paddingLeft, paddingRight, paddingTop, paddingBottom);
    }

    private void drawRoundingMask(Canvas canvas, boolean checked, int paddingLeft, int paddingRight, int paddingTop, int paddingBottom) {
        // The stroked mask marks the checked state. Both masks are loaded once in init.
        Drawable roundingMaskDrawable = checked ? mRoundingMaskWithStroke : mRoundingMask;
        drawDrawable(canvas, roundingMaskDrawable, paddingLeft, paddingRight, paddingTop, paddingBottom);
    }

    private void init(Context context, AttributeSet attrs) {
        Resources resources = getContext().getResources();
        mRoundingMaskWithStroke = resources.getDrawable(R.drawable.ad_image_rounding_stroke_96dp);
        mRoundingMask = resources.getDrawable(R.drawable.ad_image_rounding_96dp);
        mClippedMark = resources.getDrawable(R.drawable.ad_button_010_03_clip_collection_xx);

        // Without attrs, as with the one-argument constructor, there is no background and that
        // layer is skipped when drawing.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ClippingCollectionCoverView, 0, 0);
            mClippingBackground = a.getDrawable(0);
            a.recycle();
        }

        // The mark is 15 by 34 dp, converted to pixels and truncated, e.g. 30 by 68 px at a
        // density of 2.0.
        mClipMarkWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) 15, resources.getDisplayMetrics());
        mClipMarkHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) 34, resources.getDisplayMetrics());
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // An IllegalArgumentException from any layer ends drawing for this frame and calls
        // requestImage instead of propagating.
        try {
            boolean checked = isChecked();

            int paddingLeft = getPaddingLeft();
            int paddingRight = getPaddingRight();
            int paddingTop = getPaddingTop();
            int paddingBottom = getPaddingBottom();

            // The image is drawn here from getDrawable rather than by super.onDraw, so every layer
            // shares one padding rectangle.
            drawClippingBackground(canvas, paddingLeft, paddingRight, paddingTop, paddingBottom);
            drawImage(canvas, paddingLeft, paddingRight, paddingTop, paddingBottom);
            drawRoundingMask(canvas, checked, paddingLeft, paddingRight, paddingTop, paddingBottom);
            // The mark is drawn last so it lies on top of the mask.
            if (checked)
                drawClip(canvas, paddingRight);

        } catch (IllegalArgumentException e) {
            requestImage();
        }
    }

    @Override
    public void setChecked(boolean checked) {
        // Redraws only when the state really changes, whereas toggle always redraws.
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
