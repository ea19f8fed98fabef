/*
 * Base for home grid screens in which a header view sits above a grid and slides up as the grid
 * scrolls. The header's first layout creates the HomeGridAdapter with three blank cells as tall as
 * the header, sets it on the grid and loads the subclass's data; until then mAdapter is null and
 * updateGridViewDatas does nothing. Each scroll callback turns the grid's position into a total
 * scrolled distance and moves the header to match. The grid and the joined-count text stay hidden,
 * with the loading view shown, until showGridView runs.
 */
package com.lanretra.application.home.common;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.lanretra.application.common.AbstractGridFragment;
import com.lanretra.application.common.IScrollable;
import com.lanretra.application.json.HomeGridItemProvider;
import com.lanretra.framework.ViewHelper;
import com.lanretra.framework.LanretraEventBus;

import org.holoeverywhere.widget.GridView;

public abstract class AbsHomeGridFragment<T extends HomeGridItemProvider> extends AbstractGridFragment implements View.OnClickListener, IScrollable {
	int mLastYPosition;
	protected int mHeaderScrollAmount = 0; 
	private View mHeaderView;
	protected GridView mGridView;
	private TextView mJoinedTextView;
	protected HomeGridAdapter<T> mAdapter;

	protected abstract String getGridViewLastButtonText();
	protected abstract int getJoinedTextViewFormatResId();
	protected abstract T[] getInstanceValues();
	protected abstract View getHeaderView(View parentView);
	protected abstract GridView getGridView(View parentView);
	protected abstract TextView getJoinedTextView(View parentView);
	protected abstract View getLoadingView(View parentView);
	protected void onAfterGlobalLayout() {}

	/**
	 * Divides the grid's width by the first child's measured width, and returns 0 while there is
	 * no child or that width is 0.
	 */
	private int getColumnCount() {
		int columnCount = 0;
		if (mGridView.getChildCount() > 0){
			int itemWidth = mGridView.getChildAt(0).getMeasuredWidth();
			if (itemWidth > 0){
				columnCount = mGridView.getWidth() / itemWidth;
			}
		}
		return columnCount;
	}

	/**
	 * Returns how far the content has scrolled. In the blank header row it is the first child's
	 * top; further down it also subtracts the header height and the heights of the full item rows
	 * above. For example, with a 300 px header, 200 px items, three columns and position 6 first
	 * with top -50, row is 2 and the result is -50 - 300 - 200 = -550.
	 */
	private int getNeededScrollAmount(AbsListView view) {
		int scrollAmount = 0;
		View itemView = view.getChildAt(0);
		if(itemView != null) {
			int itemHeight = itemView.getMeasuredHeight();
			int row = view.getFirstVisiblePosition() / getColumnCount();
			scrollAmount = itemView.getTop();
			// 0 is for empty header row.
			if(row >= 1){
				scrollAmount += -mHeaderView.getMeasuredHeight() - (itemHeight * (row-1));
			}
		}
		return scrollAmount;
	}

	private void initGridView(View parentView) {
		mGridView = getGridView(parentView);
		mGridView.setOnScrollListener(this);
		mGridView.setVisibility(View.INVISIBLE);
		ViewHelper.setOverscrollDisabled(mGridView);
	}

	private void initHeaderView(View parentView) {
		mHeaderView = getHeaderView(parentView);
		ViewHelper.addFirstGlobalLayoutListener(mHeaderView, new ViewHelper.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout(View view) {
				// The adapter is built here because the blank cells need the header's measured
				// height; three blank cells lead the grid.
				mAdapter = new HomeGridAdapter<T>(view.getContext(), AbsHomeGridFragment.this, view.getHeight(), 3, getGridViewLastButtonText());
				mGridView.setAdapter(mAdapter);
				updateGridViewDatas();
				onAfterGlobalLayout();
			}
		});
	}

	private void scrollView(View view, int y) {
		// offsetTopAndBottom moves the view relative to where it is now, so the last absolute
		// value is kept: going from -100 to -150 offsets the view by -50.
		int scroll = y - mLastYPosition;
		mLastYPosition = y;
		view.offsetTopAndBottom(scroll);
	}

	@Override
	protected boolean shouldHaveOptionsMenu() {return false;}

	@Override
	protected void onInvisible() {
		super.onInvisible();
		// Images are dropped while the fragment is hidden; onVisible rebinds the cells, which
		// loads the images again.
		if(mAdapter != null) mAdapter.clearAllImages();
	}

	@Override
	protected void onVisible() {
		super.onVisible();
		if(mAdapter != null) mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Subscriber methods of subclasses receive bus events only between onStart and onStop.
		LanretraEventBus.getInstance().register(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		LanretraEventBus.getInstance().unregister(this);
	}


	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		mHeaderScrollAmount = getNeededScrollAmount(view);
		scrollHeaderView(mHeaderScrollAmount);
	}

	@Override
	public void scrollToTop() {
		mGridView.smoothScrollToPosition(0);
		// After the smooth scroll, setSelection(0) puts the grid exactly at the top; the isAdded
		// check skips this once the fragment is detached.
		mGridView.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(isAdded()) mGridView.setSelection(0);
			}
		}, 400);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		int scrollAmount = getNeededScrollAmount(view);
		// Only a positive offset, meaning the first child sits below the top, is scrolled away,
		// and only once scrolling is idle.
		if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && scrollAmount > 0) {
			mGridView.smoothScrollBy(scrollAmount, 500);
		}
	}

	protected boolean performGridViewInterceptTouchEvent(MotionEvent event) {return mGridView.onInterceptTouchEvent(event);}

	protected boolean performGridViewTouchEvent(MotionEvent event) {return mGridView.onTouchEvent(event);}	

	protected void updateHeaderViewHeight() {
		// This needs the adapter, so it must run after the header's first layout.
		mAdapter.setEmptyHeaderHeight(mHeaderView.getHeight());
		mAdapter.notifyDataSetChanged();
	}

	protected void scrollHeaderView(int amount) {
		if (mHeaderView != null)
			scrollView(mHeaderView, amount);
	}	

	protected void showGridView() {
		mGridView.setVisibility(View.VISIBLE);
		mJoinedTextView.setVisibility(View.VISIBLE);
		mLoadingView.setVisibility(View.GONE);	
	}

	protected void updateGridViewDatas() {
		synchronized(this) {
			if (mAdapter == null) return;

			// getInstanceValues must return an array, possibly empty; its length also fills the
			// joined-count text.
			T[] values = getInstanceValues();

			// Change notifications are held off while clearing and refilling, so the grid gets one
			// notification at the end.
			mAdapter.setNotifyOnChange(false);
			mAdapter.clear();
			for(T collection: values) {
				mAdapter.add(collection);
			}
			mAdapter.notifyDataSetChanged();
			mJoinedTextView.setText(getStringWithoutException(getJoinedTextViewFormatResId(), values.length));

			// An empty list leaves the grid hidden; subclasses decide when to show it.
			if(values.length>0) showGridView();
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// These views are looked up before initHeaderView, because its layout callback calls
		// updateGridViewDatas, which uses them.
		mJoinedTextView = getJoinedTextView(view);
		mJoinedTextView.setVisibility(View.INVISIBLE);
		mLoadingView = getLoadingView(view);
		mLoadingView.setVisibility(View.VISIBLE);		
		initGridView(view);
		initHeaderView(view);		
	}
}
