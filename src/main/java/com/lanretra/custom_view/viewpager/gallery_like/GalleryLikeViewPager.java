package com.lanretra.custom_view.viewpager.gallery_like;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.lanretra.custom_view.viewpager.gallery_like.infinite.InfiniteViewPager;

/**
 * Pager shown like a gallery: the current page in the middle, narrower than the view, with the
 * edges of its neighbours in the strips on both sides (for them to show, this view must not clip
 * its children). The pages wrap around (InfiniteViewPager). Without an exact height the view is
 * as tall as its tallest page, and the OnHeightChangeListener hears when that height changes
 * after the first layout.
 */
public class GalleryLikeViewPager extends FrameLayout {
    /**
     * This is the width of each side strip where the neighbouring pages show. The pager is this
     * much narrower on each side.
     */
    private static final int SIDE_WIDTH_DIP = 24;
    private static final int PAGE_MARGIN_DIP = 8;

    public interface OnHeightChangeListener {
        void onHeightChanged(int height);
    }

    private final InfiniteViewPager mPager;
    private final int mSideWidth;
    private OnHeightChangeListener mOnHeightChangeListener;

    public GalleryLikeViewPager(Context context) {
        this(context, null);
    }

    public GalleryLikeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSideWidth = dipToPixel(SIDE_WIDTH_DIP);
        mPager = new InfiniteViewPager(context);
        // Neighbouring pages are drawn in the side strips, outside the pager's own bounds, so the
        // pager must not clip them.
        mPager.setClipChildren(false);
        mPager.setPageMargin(dipToPixel(PAGE_MARGIN_DIP));
        // onMeasure gives the pager an exact, narrower width. The centre gravity then leaves a
        // side strip on the left and on the right.
        addView(mPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL));
    }

    private int dipToPixel(float dip) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getResources().getDisplayMetrics());
    }

    public void setPagerAdapter(PagerAdapter adapter) {
        mPager.setAdapter(adapter);
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mPager.setOnPageChangeListener(listener);
    }

    public void setOnHeightChangeListener(OnHeightChangeListener listener) {
        mOnHeightChangeListener = listener;
    }

    /**
     * A virtual position: see InfiniteViewPager.
     */
    public int getCurrentItem() {
        return mPager.getCurrentItem();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // For example, 360 px wide with no padding and 48 px sides (24 dip at density 2) gives a
        // 264 px pager. The value is clamped at 0.
        int pagerWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight() - 2 * mSideWidth);
        int pagerWidthSpec = MeasureSpec.makeMeasureSpec(pagerWidth, MeasureSpec.EXACTLY);
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int height;
        if (heightMode == MeasureSpec.EXACTLY) {
            height = Math.max(0, MeasureSpec.getSize(heightMeasureSpec) - verticalPadding);
        } else {
            // A ViewPager does not wrap its pages: measuring it once makes it add them, then the
            // tallest page gives the height.
            int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            mPager.measure(pagerWidthSpec, unspecified);
            height = 0;
            for (int i = 0; i < mPager.getChildCount(); i++) {
                View page = mPager.getChildAt(i);
                // Each page is measured at the pager's width, so its text wraps as it will when
                // shown.
                page.measure(pagerWidthSpec, unspecified);
                height = Math.max(height, page.getMeasuredHeight());
            }
            if (heightMode == MeasureSpec.AT_MOST) {
                // Under AT_MOST, the tallest page is capped at the space the parent offers, less
                // padding.
                height = Math.min(height, Math.max(0, MeasureSpec.getSize(heightMeasureSpec) - verticalPadding));
            }
        }
        // The last measure is exact, so the pager lays out its pages at the chosen height, not at
        // the height from the probe above.
        mPager.measure(pagerWidthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height + verticalPadding);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The first size (from 0) is no change: the listener hears later ones only.
        if (oldh != 0 && h != oldh && mOnHeightChangeListener != null) {
            mOnHeightChangeListener.onHeightChanged(h);
        }
    }

    /**
     * Touches on the side strips, and any gesture a parent hands over through this method, go to
     * the pager as if made on it: a drag pages, a tap reaches the page under it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // This is a copy, because the offset below must not move the caller's event. The copy is
        // recycled once dispatched.
        MotionEvent pagerEvent = MotionEvent.obtain(event);
        // Converts to the pager's coordinates. For example, a tap at x 10 in the left strip, with
        // the pager's left at 48, becomes x -38.
        pagerEvent.offsetLocation(getScrollX() - mPager.getLeft(), getScrollY() - mPager.getTop());
        boolean handled = mPager.dispatchTouchEvent(pagerEvent);
        pagerEvent.recycle();
        return handled;
    }
}
