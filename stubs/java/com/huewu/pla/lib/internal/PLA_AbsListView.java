// Stand-in for the PLA multi-column list's com.huewu.pla.lib.internal.PLA_AbsListView (not served by any registry).
package com.huewu.pla.lib.internal;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A vertical list that lays its rows out in two columns, as a multi-column list does: each row
 * goes under the shorter column, and rows of view type ITEM_VIEW_TYPE_HEADER_OR_FOOTER span both.
 * Columns are 10dp apart and 10dp from the list's edges, and each column row has 10dp above it.
 * Only the rows on screen are children, in position order, so getChildAt(i) is the row at
 * getFirstVisiblePosition() + i; rows that leave the screen are kept for reuse by view type.
 * It scrolls by touch, fling and smoothScrollBy, and reports scrolling to a listener that takes
 * this type.
 */
public class PLA_AbsListView extends AdapterView<ListAdapter> {
    private static final int COLUMNS = 2;
    private static final int SPACING_DIP = 10;
    private static final int FULL_WIDTH = -1;

    /**
     * Told of every scroll of the list and of each change of its scroll state.
     */
    public interface OnScrollListener {
        void onScrollStateChanged(PLA_AbsListView view, int scrollState);

        void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }

    /**
     * Layout params for the rows, headers and footers of this list.
     */
    public static class LayoutParams extends AbsListView.LayoutParams {
        /** The adapter's view type of the row this view was made for, so it is reused for that type only. */
        private int mViewType = ITEM_VIEW_TYPE_HEADER_OR_FOOTER;

        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }

    private final int mSpacing;
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private final OverScroller mScroller;

    private ListAdapter mAdapter;
    private boolean mDataChanged;
    private OnScrollListener mOnScrollListener;
    private int mScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

    /** How far the content is scrolled: the content's y at the top of the list's padding box. */
    private int mScrollY;
    private int mFirstPosition;
    private int mPendingPosition = -1;
    private int mPendingTop;
    private int mLaidOutWidth = -1;

    /** Each row's top in content coordinates and its column (FULL_WIDTH for headers and footers). */
    private int[] mTops = new int[0];
    private int[] mColumns = new int[0];
    private int[] mHeights = new int[0];
    /** Measured heights of rows that are off screen, by item id (or position without stable ids). */
    private final HashMap<Long, Integer> mHeightCache = new HashMap<Long, Integer>();
    private final SparseArray<ArrayList<View>> mScrap = new SparseArray<ArrayList<View>>();

    private VelocityTracker mVelocityTracker;
    private float mLastY;
    private boolean mDragging;
    private int mLastScrollerY;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataChanged = true;
            requestLayout();
        }

        /**
         * The data is gone: the list starts over from its top.
         */
        @Override
        public void onInvalidated() {
            mDataChanged = true;
            mHeightCache.clear();
            mScrollY = 0;
            requestLayout();
        }
    };

    private final Runnable mScrollerStep = new Runnable() {
        @Override
        public void run() {
            if (!mScroller.computeScrollOffset()) {
                setScrollState(AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
                return;
            }
            final int y = mScroller.getCurrY();
            final int delta = y - mLastScrollerY;
            mLastScrollerY = y;
            if (scrollRows(delta)) {
                postOnAnimation(this);
            } else {
                mScroller.forceFinished(true);
                setScrollState(AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            }
        }
    };

    public PLA_AbsListView(Context context) {
        this(context, null);
    }

    public PLA_AbsListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PLA_AbsListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mSpacing = Math.round(SPACING_DIP * getResources().getDisplayMetrics().density);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        mScroller = new OverScroller(context);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        mOnScrollListener = listener;
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        removeAllViewsInLayout();
        mScrap.clear();
        mHeightCache.clear();
        mFirstPosition = 0;
        mScrollY = 0;
        mDataChanged = true;
        requestLayout();
    }

    @Override
    public int getCount() {
        return mAdapter == null ? 0 : mAdapter.getCount();
    }

    @Override
    public int getFirstVisiblePosition() {
        return mFirstPosition;
    }

    @Override
    public int getLastVisiblePosition() {
        return mFirstPosition + getChildCount() - 1;
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
        setSelectionFromTop(position, 0);
    }

    /**
     * Scrolls so that the row at the position has its top y pixels below the list's top padding.
     */
    public void setSelectionFromTop(int position, int y) {
        mScroller.forceFinished(true);
        mPendingPosition = position;
        mPendingTop = y;
        requestLayout();
    }

    /**
     * Scrolls the content by distance pixels (down for a positive one) over duration ms.
     */
    public void smoothScrollBy(int distance, int duration) {
        mScroller.forceFinished(true);
        mLastScrollerY = 0;
        mScroller.startScroll(0, 0, 0, distance, duration);
        setScrollState(AbsListView.OnScrollListener.SCROLL_STATE_FLING);
        postOnAnimation(mScrollerStep);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        layoutRows();
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p.width, p.height);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    private int contentWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int columnWidth() {
        return (contentWidth() - (COLUMNS + 1) * mSpacing) / COLUMNS;
    }

    private int viewportHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    private boolean isFullWidth(int position) {
        return mAdapter.getItemViewType(position) == ITEM_VIEW_TYPE_HEADER_OR_FOOTER;
    }

    /**
     * Scrolls the content by dy pixels (down for a positive one) as far as it goes; false when an
     * end stopped it short.
     */
    private boolean scrollRows(int dy) {
        final int before = mScrollY;
        mScrollY += dy;
        layoutRows();
        invalidate();
        return mScrollY - before == dy;
    }

    /**
     * Works out where every row up to the bottom of the screen goes, keeps the scroll inside the
     * content, then shows the rows on screen at their places.
     */
    private void layoutRows() {
        final int count = getCount();
        if (mDataChanged || contentWidth() != mLaidOutWidth) {
            // Every row is bound again; off-screen heights hold while the items keep their ids.
            recycleAll();
            if (contentWidth() != mLaidOutWidth || mAdapter == null || !mAdapter.hasStableIds()) {
                mHeightCache.clear();
            }
            mLaidOutWidth = contentWidth();
            mDataChanged = false;
        }
        if (count == 0 || contentWidth() <= 0) {
            recycleAll();
            mFirstPosition = 0;
            mScrollY = 0;
            reportScroll();
            return;
        }
        // A row re-measured when shown may change the places of those below it: a second round
        // puts them right.
        for (int round = 0; round < 2; round++) {
            if (!placeRows(count)) {
                break;
            }
        }
        reportScroll();
    }

    /**
     * One round of layoutRows; true when a shown row turned out another height than its place
     * was worked out with.
     */
    private boolean placeRows(int count) {
        if (mTops.length < count) {
            mTops = new int[count];
            mColumns = new int[count];
            mHeights = new int[count];
        }
        final int viewport = viewportHeight();
        final int[] bottoms = new int[COLUMNS];
        int placed = 0;
        if (mPendingPosition >= 0) {
            final int target = Math.min(mPendingPosition, count - 1);
            placed = place(0, target + 1, bottoms);
            mScrollY = mTops[target] - mPendingTop;
            mPendingPosition = -1;
        }
        while (placed < count && lowest(bottoms) < mScrollY + viewport) {
            placed = place(placed, placed + 1, bottoms);
        }
        if (placed == count) {
            mScrollY = Math.min(mScrollY, highest(bottoms) - viewport);
        }
        mScrollY = Math.max(0, mScrollY);

        int first = -1;
        int last = -1;
        for (int i = 0; i < placed; i++) {
            if (mTops[i] <= mScrollY + viewport && mTops[i] + mHeights[i] >= mScrollY) {
                if (first < 0) {
                    first = i;
                }
                last = i;
            }
        }
        if (first < 0) {
            first = last = Math.max(0, placed - 1);
        }
        return showRows(first, last);
    }

    /**
     * Places the rows from..to-1 under the columns' bottoms so far; returns to.
     */
    private int place(int from, int to, int[] bottoms) {
        for (int i = from; i < to; i++) {
            final int height = heightOf(i);
            if (isFullWidth(i)) {
                mColumns[i] = FULL_WIDTH;
                mTops[i] = highest(bottoms);
                for (int c = 0; c < COLUMNS; c++) {
                    bottoms[c] = mTops[i] + height;
                }
            } else {
                int column = 0;
                for (int c = 1; c < COLUMNS; c++) {
                    if (bottoms[c] < bottoms[column]) {
                        column = c;
                    }
                }
                mColumns[i] = column;
                mTops[i] = bottoms[column] + mSpacing;
                bottoms[column] = mTops[i] + height;
            }
            mHeights[i] = height;
        }
        return to;
    }

    private static int lowest(int[] values) {
        int min = values[0];
        for (int value : values) {
            min = Math.min(min, value);
        }
        return min;
    }

    private static int highest(int[] values) {
        int max = values[0];
        for (int value : values) {
            max = Math.max(max, value);
        }
        return max;
    }

    /**
     * The row's height: a shown row's own, else the one it had (rows of the adapter), else it is
     * bound and measured.
     */
    private int heightOf(int position) {
        final int index = position - mFirstPosition;
        if (index >= 0 && index < getChildCount()) {
            final View child = getChildAt(index);
            if (child.isLayoutRequested()) {
                measureRow(child, position);
            }
            return rowHeight(child);
        }
        if (isFullWidth(position)) {
            final View view = mAdapter.getView(position, null, this);
            measureRow(view, position);
            return rowHeight(view);
        }
        final long key = mAdapter.hasStableIds() ? mAdapter.getItemId(position) : position;
        Integer height = mHeightCache.get(key);
        if (height == null) {
            final View view = obtainView(position);
            measureRow(view, position);
            height = rowHeight(view);
            mHeightCache.put(key, height);
            scrap(view, mAdapter.getItemViewType(position));
        }
        return height;
    }

    private static int rowHeight(View view) {
        return view.getVisibility() == GONE ? 0 : view.getMeasuredHeight();
    }

    private void measureRow(View view, int position) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        final int width = isFullWidth(position) ? contentWidth() : columnWidth();
        final int heightSpec = params != null && params.height > 0
                ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
    }

    /**
     * Makes the rows first..last the children, in order, and lays them out at their places.
     */
    private boolean showRows(int first, int last) {
        // Rows that left the screen go, from both ends.
        while (getChildCount() > 0 && (mFirstPosition < first || mFirstPosition > last)) {
            removeRow(0);
            mFirstPosition++;
        }
        while (getChildCount() > 0 && mFirstPosition + getChildCount() - 1 > last) {
            removeRow(getChildCount() - 1);
        }
        if (getChildCount() == 0) {
            mFirstPosition = first;
        }
        while (mFirstPosition > first) {
            mFirstPosition--;
            addRow(0, mFirstPosition);
        }
        while (mFirstPosition + getChildCount() <= last) {
            addRow(getChildCount(), mFirstPosition + getChildCount());
        }
        boolean moved = false;
        for (int position = first; position <= last; position++) {
            final View child = getChildAt(position - first);
            if (child.isLayoutRequested()) {
                measureRow(child, position);
            }
            moved |= rowHeight(child) != mHeights[position];
            final int left = getPaddingLeft()
                    + (mColumns[position] == FULL_WIDTH ? 0 : mSpacing + mColumns[position] * (columnWidth() + mSpacing));
            final int top = getPaddingTop() + mTops[position] - mScrollY;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
        return moved;
    }

    private void addRow(int index, int position) {
        final View child = obtainView(position);
        final ViewGroup.LayoutParams params = child.getLayoutParams();
        final LayoutParams rowParams = params instanceof LayoutParams ? (LayoutParams) params
                : params != null ? new LayoutParams(params.width, params.height) : (LayoutParams) generateDefaultLayoutParams();
        rowParams.mViewType = mAdapter.getItemViewType(position);
        addViewInLayout(child, index, rowParams, true);
        measureRow(child, position);
    }

    private void removeRow(int index) {
        final View child = getChildAt(index);
        removeViewInLayout(child);
        final ViewGroup.LayoutParams params = child.getLayoutParams();
        scrap(child, params instanceof LayoutParams ? ((LayoutParams) params).mViewType : ITEM_VIEW_TYPE_HEADER_OR_FOOTER);
    }

    private View obtainView(int position) {
        final int type = mAdapter.getItemViewType(position);
        final ArrayList<View> scrap = type >= 0 ? mScrap.get(type) : null;
        final View convertView = scrap == null || scrap.isEmpty() ? null : scrap.remove(scrap.size() - 1);
        final View view = mAdapter.getView(position, convertView, this);
        if (convertView != null && view != convertView) {
            scrap.add(convertView);
        }
        return view;
    }

    /**
     * Keeps a row's view for reuse by rows of the type it was made for; headers and footers are
     * their own views and are not kept.
     */
    private void scrap(View view, int type) {
        if (type < 0) {
            return;
        }
        ArrayList<View> scrap = mScrap.get(type);
        if (scrap == null) {
            scrap = new ArrayList<View>();
            mScrap.put(type, scrap);
        }
        scrap.add(view);
    }

    private void recycleAll() {
        while (getChildCount() > 0) {
            removeRow(getChildCount() - 1);
        }
    }

    private void reportScroll() {
        if (mOnScrollListener != null) {
            mOnScrollListener.onScroll(this, mFirstPosition, getChildCount(), getCount());
        }
    }

    private void setScrollState(int state) {
        if (mScrollState != state) {
            mScrollState = state;
            if (mOnScrollListener != null) {
                mOnScrollListener.onScrollStateChanged(this, state);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        trackTouch(event);
        return mDragging;
    }

    /**
     * Taps only feed the drag and fling tracking here, so item click and long-click listeners are
     * never called, unlike the library's list, which performs item clicks on tap.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        trackTouch(event);
        return true;
    }

    /**
     * A move past the touch slop starts a drag that scrolls the rows with the finger; letting go
     * fast enough flings them.
     */
    private void trackTouch(MotionEvent event) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            // A touch stops a fling and may start a drag of its own.
            mLastY = event.getY();
            mDragging = false;
            mScroller.forceFinished(true);
            setScrollState(AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            break;
        case MotionEvent.ACTION_MOVE:
            if (!mDragging && Math.abs(event.getY() - mLastY) > mTouchSlop) {
                mDragging = true;
                mLastY = event.getY();
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                setScrollState(AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
            }
            if (mDragging) {
                final int dy = Math.round(mLastY - event.getY());
                mLastY -= dy;
                scrollRows(dy);
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (mDragging) {
                mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                final int velocity = Math.round(mVelocityTracker.getYVelocity());
                if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(velocity) > mMinFlingVelocity) {
                    mLastScrollerY = 0;
                    mScroller.fling(0, 0, 0, -velocity, 0, 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
                    setScrollState(AbsListView.OnScrollListener.SCROLL_STATE_FLING);
                    postOnAnimation(mScrollerStep);
                } else {
                    setScrollState(AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
                }
            }
            mDragging = false;
            mVelocityTracker.recycle();
            mVelocityTracker = null;
            break;
        }
    }
}
