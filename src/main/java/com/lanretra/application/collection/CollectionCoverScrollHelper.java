/*
 * Moves a cover view at half the speed of a list's top header to give a parallax effect, carrying
 * sub-pixel remainders between calls so no movement is lost. It acts only while the list's first
 * visible child is the header it was given. setCoverViewTop records a position that the next
 * scroll snaps the cover back to once.
 */
package com.lanretra.application.collection;

import android.view.View;

import com.huewu.pla.lib.internal.PLA_AbsListView;

public class CollectionCoverScrollHelper {

	private int mCoverViewTop = 0;
	private View mTopHeaderView = null;
	private int mLastHeaderTop = 0;
	private float mDecimalSum = 0.0f;

	public CollectionCoverScrollHelper(View topHeaderView) {
		mTopHeaderView = topHeaderView;
	}

	public void scroll(View coverView, final PLA_AbsListView listView) {
		View header = listView.getChildAt(0);
		if (header == null || !header.equals(mTopHeaderView)) {
			return;
		}

		int headerTop = header.getTop();
		// Example: the header moves from 0 to -7, so distance is -3.5. The integer part -3 is
		// applied, and the -0.5 remainder is summed; a second -0.5 brings the sum to -1, which
		// adds one extra pixel.
		float distance = (float) (headerTop - mLastHeaderTop);
		distance /= 2;

		// Keep the fractional part so the half-speed scroll does not drift.
		int integer = (int) distance;
		mDecimalSum += (distance - integer);

		int sum = (int) mDecimalSum;
		mDecimalSum -= sum;

		coverView.offsetTopAndBottom(sum + integer);

		// A recorded top is applied only once and then cleared; a recorded top of 0 is never
		// applied, since 0 means none.
		if (mCoverViewTop != 0 && coverView.getTop() != mCoverViewTop) {
			coverView.offsetTopAndBottom(mCoverViewTop - coverView.getTop());
			mCoverViewTop = 0;
		}

		mLastHeaderTop = headerTop;
	}

	public void setCoverViewTop(View coverView) {
		mCoverViewTop = coverView.getTop();
	}

}
