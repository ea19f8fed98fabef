/*
 * setViewPager builds one equal-width TextView tab per adapter page and installs mPageListener on
 * the pager, and from then on the pager drives the strip. Scroll callbacks store the page position
 * and offset and invalidate, and onDraw turns them into the indicator rectangle; selection
 * callbacks recolour the titles. The strip holds the pager's only listener slot, so every event is
 * passed on to the delegate after the strip's own work. Tabs reflect the adapter only as of the
 * setViewPager call.
 */
package com.lanretra.custom_view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One tab per page of a ViewPager, titled by the adapter's page titles, with an indicator under
 * the current tab that slides along as the pages scroll. A tap on a tab shows its page; a tap on
 * the tab already shown is passed to the OnPageReSelectedListener. While the strip is disabled,
 * taps do nothing.
 */
public class PagerSlidingTabStrip extends LinearLayout {
    private static final int INDICATOR_COLOR = 0xFFE5403A;
    private static final int SELECTED_TEXT_COLOR = 0xFF333333;
    private static final int TEXT_COLOR = 0xFF999999;

    public interface OnPageReSelectedListener {
        void onPageReSelected(int position);
    }

    private ViewPager mPager;
    private ViewPager.OnPageChangeListener mDelegatePageListener;
    private OnPageReSelectedListener mOnPageReSelectedListener;
    /**
     * Applied to tabs when setViewPager creates them, and to existing tabs by setAllCaps, so
     * either call order works.
     */
    private boolean mAllCaps = true;
    /**
     * Index of the page at the left of the current scroll, with mScrollOffset the fraction from 0
     * up to but not including 1 that the next page has moved in; onDraw reads both.
     */
    private int mScrollPosition;
    private float mScrollOffset;
    private final Paint mIndicatorPaint = new Paint();
    private final int mIndicatorHeight;
    private final int mTabPadding;

    private final ViewPager.OnPageChangeListener mPageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            mScrollPosition = position;
            mScrollOffset = positionOffset;
            invalidate();
            if (mDelegatePageListener != null) {
                mDelegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            updateTabTextColors(position);
            if (mDelegatePageListener != null) {
                mDelegatePageListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Snaps to the settled page with no offset, so the indicator rests wholly under the
            // current tab whatever the last scroll callback left.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                mScrollPosition = mPager.getCurrentItem();
                mScrollOffset = 0;
                invalidate();
            }
            if (mDelegatePageListener != null) {
                mDelegatePageListener.onPageScrollStateChanged(state);
            }
        }
    };

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // LinearLayout skips onDraw when it has no background unless this is cleared, and the
        // indicator would never show.
        setWillNotDraw(false);
        mIndicatorHeight = dipToPixel(3);
        mTabPadding = dipToPixel(12);
        mIndicatorPaint.setColor(INDICATOR_COLOR);
    }

    private int dipToPixel(float dip) {
        // The cast truncates: 3 dip at density 1.5 is 4.5, giving a 4-pixel indicator.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getResources().getDisplayMetrics());
    }

    /**
     * The strip takes the pager's page change listener: give yours to setOnPageChangeListener.
     * The pager needs its adapter before this call.
     */
    public void setViewPager(ViewPager pager) {
        mPager = pager;
        // Replaces whatever listener the pager had; others must register through
        // setOnPageChangeListener to keep getting events.
        pager.setOnPageChangeListener(mPageListener);
        mScrollPosition = pager.getCurrentItem();
        mScrollOffset = 0;

        // Tabs are rebuilt from scratch on each call, so calling again after the adapter changes
        // refreshes the count and titles.
        removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setAllCaps(mAllCaps);
            tab.setPadding(mTabPadding, mTabPadding, mTabPadding, mTabPadding);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isEnabled()) {
                        return;
                    }
                    if (mPager.getCurrentItem() == position) {
                        if (mOnPageReSelectedListener != null) {
                            mOnPageReSelectedListener.onPageReSelected(position);
                        }
                    } else {
                        mPager.setCurrentItem(position);
                    }
                }
            });
            // Zero width with weight 1 shares the width equally: four tabs in 400 pixels get 100
            // each, whatever their title lengths.
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        // Colours the starting tab now, since no selection callback comes for the page already
        // shown.
        updateTabTextColors(pager.getCurrentItem());
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mDelegatePageListener = listener;
    }

    public void setOnPageReSelectedListener(OnPageReSelectedListener listener) {
        mOnPageReSelectedListener = listener;
    }

    public void setAllCaps(boolean allCaps) {
        mAllCaps = allCaps;
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setAllCaps(allCaps);
        }
    }

    /**
     * A position with no tab leaves every title in the unselected colour.
     */
    private void updateTabTextColors(int selected) {
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setTextColor(i == selected ? SELECTED_TEXT_COLOR : TEXT_COLOR);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing to draw before setViewPager has added tabs, or if the position passes the last
        // tab.
        if (mScrollPosition >= getChildCount()) {
            return;
        }
        // Between two pages the indicator lies between their tabs, in proportion to the offset.
        View tab = getChildAt(mScrollPosition);
        float left = tab.getLeft();
        float right = tab.getRight();
        // Worked example: tab 0 spans 0 to 100, tab 1 spans 100 to 220, and offset 0.5 gives left
        // 50 and right 160, so the indicator both moves and stretches. The last tab has no next
        // one, so it keeps its own bounds.
        if (mScrollOffset > 0 && mScrollPosition + 1 < getChildCount()) {
            View next = getChildAt(mScrollPosition + 1);
            left += mScrollOffset * (next.getLeft() - left);
            right += mScrollOffset * (next.getRight() - right);
        }
        canvas.drawRect(left, getHeight() - mIndicatorHeight, right, getHeight(), mIndicatorPaint);
    }
}
