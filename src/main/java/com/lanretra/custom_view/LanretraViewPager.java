/*
 * A ViewPager whose swipe paging can be switched off through setEnabled, and that leaves
 * horizontal drags to horizontally scrollable children. ViewPager consults canScroll to decide
 * whether a child should receive the drag; this version adds a check for a HorizontalScrollView
 * whose content is wider than itself.
 */
package com.lanretra.custom_view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

public class LanretraViewPager extends ViewPager {

	private boolean mIsPagingEnabled = true;

	public LanretraViewPager(Context context) {
		super(context);
	}

	public LanretraViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		if (super.canScroll(v, checkV, dx, x, y)) {
			return true;
		} else if (checkV) {
			if (customCanScroll(v)) {
				return true;
			}
		}
		return false;
	}

	protected boolean customCanScroll(View v) {
		if (v instanceof HorizontalScrollView) {
			HorizontalScrollView horizontalScrollView = (HorizontalScrollView) v;
			// A scroll view without a child at index 0 has nothing to scroll.
			if (horizontalScrollView.getChildCount() > 0
					&& horizontalScrollView.getChildAt(0).getWidth() > v.getWidth()) {
				// Content wider than the scroll view means it can scroll horizontally, so the
				// pager yields the drag.
				return true;
			}
		}

		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// When disabled, both touch methods return false without calling the superclass, so
		// touches reach the children and no paging happens.
		return mIsPagingEnabled && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mIsPagingEnabled && super.onTouchEvent(event);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Also stored so the touch overrides can gate paging on the enabled state.
		mIsPagingEnabled = enabled;
	}
}
