/*
 * Base class for grid screens that hide a header view while the grid scrolls. onCreateView
 * inflates the shared grid layout and hides the empty footer. When arguments are present and no
 * header is set yet, it finds the header in the activity by the header_id argument and passes it
 * to initHeader. onScroll then slides the header up when the grid leaves its first item while
 * scrolling down, and slides it back in when the grid returns to the first item while scrolling
 * up.
 */
package com.lanretra.application.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;

import com.lanretra.android.R;

import org.holoeverywhere.widget.GridView;

public abstract class AbstractGridFragment extends LanretraFragment implements
		AbsListView.OnScrollListener {

	protected GridView mGrid = null;

	protected Animation mShowingAni;
	protected int mHeaderHeight;
	protected Animation mHidingAni;
	protected View mHeader;

	protected View mLoadingView;

	protected View mEmptyFooter;

	private boolean mScrollUp = false;
	private boolean mShowHeader = true;

	/**
	 * The scroll listener is registered and the two animations are loaded only for a non-null
	 * header; maxHeight is just stored.
	 */
	protected void initHeader(View header, int maxHeight) {
		mHeader = header;
		mHeaderHeight = maxHeight;
 
		if (mHeader != null) {
			mGrid.setOnScrollListener(this);
			mShowingAni = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_down);
			// Fill before and after keep the header at each animation's end position instead of
			// letting it snap back.
			mShowingAni.setFillEnabled(true);
			mShowingAni.setFillAfter(true);
			mShowingAni.setFillBefore(true);
			mHidingAni = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_up);
			mHidingAni.setFillEnabled(true);
			mHidingAni.setFillAfter(true);
			mHidingAni.setFillBefore(true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.grid, container, false);

		mGrid = (GridView)view.findViewById(R.id.home_collection_grid);
		mLoadingView = view.findViewById(R.id.loading);
		
		mEmptyFooter = view.findViewById(R.id.grid_empty_description);
		mEmptyFooter.setVisibility(View.GONE);
		
		Bundle extra = getArguments();
		if (extra != null && mHeader == null) {
			int headerId = extra.getInt("header_id");
			View header = getActivity().findViewById(headerId);
			initHeader(header, extra.getInt("header_height"));
		} else if (mHeader != null) {
			// A header set before the view was created needs the listener attached to this newly
			// inflated grid.
			mGrid.setOnScrollListener(this);
		}
		
		return view;
	}

	/*
	 * onScroll을 오버라이드하는 하위 클래스들은 반드시 이 클래스의 onScroll을 호출하여 주어야 한다. 
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (mHeader == null) {
			return;
		}

		// mShowHeader stops the same animation from replaying on every scroll callback. The
		// direction checked here is the one recorded on the previous call, because mScrollUp is
		// only updated below.
		if (firstVisibleItem != 0 && !mScrollUp && mShowHeader) {
			mHeader.startAnimation(mHidingAni);
			mShowHeader = false;
		} else if (firstVisibleItem == 0 && mScrollUp && !mShowHeader) {
			mHeader.startAnimation(mShowingAni);
			mShowHeader = true;
		}

		if (mOldVFirstVisibleItem > firstVisibleItem) {
			mScrollUp = true;
		} else if (mOldVFirstVisibleItem < firstVisibleItem) {
			mScrollUp = false;
		}
		mOldVFirstVisibleItem = firstVisibleItem;

	}

	/**
	 * First visible index from the previous onScroll call, used to tell the scroll direction; an
	 * equal value leaves mScrollUp unchanged.
	 */
	private int mOldVFirstVisibleItem = 0;

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// do nothing
	}

}
