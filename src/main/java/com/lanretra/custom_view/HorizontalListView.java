/*
 * Keeps the attached children as a run of consecutive adapter items, starting at
 * mFirstItemPosition, whose left edge lies at content x mFirstItemLeft, with mChildTypes parallel
 * to the children. Touch handling turns drags and flings into new values of mScrollX, and every
 * change of scroll, size or data ends in fillAndPlaceChildren, which trims that run to the visible
 * span, extends it on both sides and places it. The end of the row is known only once the last
 * item has been attached, so mMaxScrollX stays unbounded until then. A data change only sets a
 * flag; the rebuild waits for the next layout pass.
 */
package com.lanretra.custom_view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import java.util.ArrayList;

/**
 * Adapter view that lays its items out in one horizontal row, scrolled by dragging and flinging.
 * Only the items on screen are attached; the others go back to a recycler kept per view type.
 * Taps are left to the item views, so their own click listeners work.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
    private ListAdapter mAdapter;
    /**
     * Detached views per view type, handed back to the adapter as convertView.
     */
    private final SparseArray<ArrayList<View>> mScrapViews = new SparseArray<ArrayList<View>>();
    /**
     * The view type of each attached child, in child order, so children can be recycled even after
     * the adapter's data changed.
     */
    private final ArrayList<Integer> mChildTypes = new ArrayList<Integer>();
    /**
     * Set by data changes and size changes; the next onLayout then drops every child so all are
     * obtained and measured again.
     */
    private boolean mAdapterChanged;

    /**
     * Positions are in content pixels: the row starts at 0 and mScrollX is the content x at the
     * left edge of the padded area.
     */
    private int mScrollX;
    /**
     * Integer.MAX_VALUE means the end of the row is not known yet.
     */
    private int mMaxScrollX = Integer.MAX_VALUE;
    /**
     * Adapter position and content x of child 0; both stay valid while no child is attached, as
     * the point the next fill starts from.
     */
    private int mFirstItemPosition;
    private int mFirstItemLeft;

    private final OverScroller mScroller;
    private VelocityTracker mVelocityTracker;
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private float mDownX;
    private float mDownY;
    private float mLastMotionX;
    /**
     * True once the current gesture belongs to the row rather than to an item.
     */
    private boolean mIsBeingDragged;

    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mAdapterChanged = true;
            // Only requests a layout; the rebuild itself happens in onLayout.
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    private final Runnable mFlingRunnable = new Runnable() {
        @Override
        public void run() {
            // Each animation frame moves to the scroller's next x; once the scroller finishes, the
            // runnable is not posted again.
            if (mScroller.computeScrollOffset()) {
                scrollContentTo(mScroller.getCurrX());
                postOnAnimation(this);
            }
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new OverScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * A new adapter starts the row again from its first item.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        // The observer moves to the new adapter, so the old adapter's changes no longer reach this
        // view.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataObserver);
        }
        // All state from the old adapter is dropped, including scrap views, which may not fit the
        // new adapter's view types.
        mScroller.forceFinished(true);
        removeAllViewsInLayout();
        mChildTypes.clear();
        mScrapViews.clear();
        mScrollX = 0;
        mFirstItemPosition = 0;
        mFirstItemLeft = 0;
        mMaxScrollX = Integer.MAX_VALUE;
        mAdapterChanged = false;
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    /**
     * Scrolls so that the item at the position starts at the left edge, or as near as the end of
     * the row allows. The items before it are measured to find where it starts.
     */
    @Override
    public void setSelection(int position) {
        // Needs an adapter. With item widths 100, 150 and 80, setSelection(2) gives x = 250; the
        // clamp in fillAndPlaceChildren then limits it to the end of the row. getHeight() is 0
        // before the first layout, so the items are then measured against a zero height.
        int x = 0;
        int heightSpec = MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < position; i++) {
            int type = mAdapter.getItemViewType(i);
            View child = obtainView(i, type);
            measureItem(child, heightSpec);
            x += child.getMeasuredWidth();
            // Goes straight back to scrap, so the fill that follows reuses these views.
            addScrapView(child, type);
        }
        // The old children may lie far from the new position, so all are dropped and the fill
        // walks from item 0, recycling the items left of the span as it goes.
        recycleAllChildren();
        mFirstItemPosition = 0;
        mFirstItemLeft = 0;
        mScrollX = x;
        // Unbounded again, so the end is found anew during the next fill.
        mMaxScrollX = Integer.MAX_VALUE;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // Without an exact height the row is as tall as its items; the first item stands for them
        // before any is attached.
        if (heightMode != MeasureSpec.EXACTLY && mAdapter != null && mAdapter.getCount() > 0) {
            int childHeight = 0;
            if (getChildCount() > 0) {
                for (int i = 0; i < getChildCount(); i++) {
                    measureItem(getChildAt(i), heightMeasureSpec);
                    childHeight = Math.max(childHeight, getChildAt(i).getMeasuredHeight());
                }
                // Measured against the parent here; they are measured again for the row height at layout.
                mAdapterChanged = true;
            } else {
                int type = mAdapter.getItemViewType(0);
                View child = obtainView(0, type);
                measureItem(child, heightMeasureSpec);
                childHeight = child.getMeasuredHeight();
                addScrapView(child, type);
            }
            childHeight += getPaddingTop() + getPaddingBottom();
            // With AT_MOST the items' height is capped: items 120 tall with padding 8 and 8 give
            // 136, which an AT_MOST of 100 cuts to 100; UNSPECIFIED takes 136.
            height = (heightMode == MeasureSpec.AT_MOST) ? Math.min(height, childHeight) : childHeight;
        }
        // The width is simply what the width spec allows.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Item sizes may follow the height and the end depends on the width: both are measured again.
        mAdapterChanged = true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mAdapter == null) {
            return;
        }
        if (mAdapterChanged) {
            mAdapterChanged = false;
            // Every child is re-obtained, so new data and the new height reach each item.
            recycleAllChildren();
            mMaxScrollX = Integer.MAX_VALUE;
            // If the data shrank below the first position, the row starts again from item 0;
            // mScrollX is kept and clamped during the fill.
            if (mFirstItemPosition >= mAdapter.getCount()) {
                mFirstItemPosition = 0;
                mFirstItemLeft = 0;
            }
        }
        fillAndPlaceChildren();
    }

    /**
     * Attaches the items that reach into the visible span, recycles the ones that left it and lays
     * the attached ones out side by side.
     */
    private void fillAndPlaceChildren() {
        int count = mAdapter.getCount();
        int span = getWidth() - getPaddingLeft() - getPaddingRight();
        // Clamped into 0..mMaxScrollX, which is unbounded while the end is unknown.
        mScrollX = Math.max(0, Math.min(mScrollX, mMaxScrollX));

        // Drops children that end at or before the left edge of the span, moving the first
        // position and its x forward.
        while (getChildCount() > 0 && mFirstItemLeft + getChildAt(0).getMeasuredWidth() <= mScrollX) {
            mFirstItemLeft += getChildAt(0).getMeasuredWidth();
            mFirstItemPosition++;
            recycleChild(0);
        }
        // right becomes the content x where the last attached child ends.
        int right = mFirstItemLeft;
        for (int i = 0; i < getChildCount(); i++) {
            right += getChildAt(i).getMeasuredWidth();
        }
        // Drops children at the end that start at or past the right edge of the span.
        while (getChildCount() > 0) {
            int last = getChildCount() - 1;
            int lastLeft = right - getChildAt(last).getMeasuredWidth();
            if (lastLeft < mScrollX + span) {
                break;
            }
            right = lastLeft;
            recycleChild(last);
        }

        // Prepends earlier items at index 0 while the first one starts right of the span's left
        // edge.
        while (mFirstItemPosition > 0 && mFirstItemLeft > mScrollX) {
            mFirstItemPosition--;
            View child = addItem(mFirstItemPosition, 0);
            mFirstItemLeft -= child.getMeasuredWidth();
        }
        // Once item widths changed with the data, the first item need not start at 0 any more.
        if (mFirstItemPosition == 0 && mFirstItemLeft != 0) {
            // The scroll moves by the same amount so the same content stays on screen: with
            // mFirstItemLeft -40 and mScrollX 10, mScrollX becomes 50; with 30 and 50 it becomes
            // 20.
            mScrollX = Math.max(0, mScrollX - mFirstItemLeft);
            right -= mFirstItemLeft;
            mFirstItemLeft = 0;
        }

        // next is the adapter position just after the last attached child.
        int next = mFirstItemPosition + getChildCount();
        while (next < count && right < mScrollX + span) {
            View child = addItem(next++, -1);
            right += child.getMeasuredWidth();
            // Still left of the visible span: this happens while filling up to a scroll position
            // that lies past the items attached so far.
            if (right <= mScrollX) {
                // The item lies wholly left of the span, so it is recycled at once and the run
                // restarts just after it.
                mFirstItemLeft = right;
                mFirstItemPosition = next;
                recycleChild(getChildCount() - 1);
            }
        }

        // The last item is attached, so the end is known: with right 1000 and span 400,
        // mMaxScrollX is 600, and 0 when the row is narrower than the span.
        if (mFirstItemPosition + getChildCount() >= count) {
            mMaxScrollX = Math.max(0, right - span);
            if (mScrollX > mMaxScrollX) {
                // The scroll is past the end, after a fling, shrunken data or setSelection: the
                // fling stops, the scroll is clamped and the fill runs again at the clamped
                // position.
                mScroller.forceFinished(true);
                mScrollX = mMaxScrollX;
                fillAndPlaceChildren();
                return;
            }
        }

        // Screen x is the left padding plus content x minus the scroll.
        int childLeft = getPaddingLeft() + mFirstItemLeft - mScrollX;
        int childTop = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
            childLeft += child.getMeasuredWidth();
        }
    }

    /**
     * Index 0 prepends and -1 appends; mChildTypes is updated at the same index so it stays
     * parallel to the children.
     */
    private View addItem(int position, int index) {
        int type = mAdapter.getItemViewType(position);
        View child = obtainView(position, type);
        LayoutParams params = child.getLayoutParams();
        if (params == null) {
            params = generateDefaultLayoutParams();
        }
        // addViewInLayout with true does not request another layout, since this runs during
        // layout.
        addViewInLayout(child, index, params, true);
        mChildTypes.add(index < 0 ? mChildTypes.size() : index, type);
        // Measured against the row's current height, which is 0 before the first layout.
        measureItem(child, MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
        return child;
    }

    private void measureItem(View child, int heightMeasureSpec) {
        LayoutParams params = child.getLayoutParams();
        if (params == null) {
            params = generateDefaultLayoutParams();
        }
        // A width given in pixels is exact; wrap_content and match_parent both leave the item free
        // to pick its own width. The height follows the layout params within the height less
        // padding.
        int widthSpec = params.width >= 0
                ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int heightSpec = getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(), params.height);
        child.measure(widthSpec, heightSpec);
    }

    private View obtainView(int position, int type) {
        View convertView = null;
        ArrayList<View> scrap = mScrapViews.get(type);
        if (scrap != null && !scrap.isEmpty()) {
            // Takes the last scrap view of that type; the adapter may reuse it or return a new
            // view.
            convertView = scrap.remove(scrap.size() - 1);
        }
        return mAdapter.getView(position, convertView, this);
    }

    private void addScrapView(View view, int type) {
        // Views of ITEM_VIEW_TYPE_IGNORE are never kept for reuse.
        if (type == ITEM_VIEW_TYPE_IGNORE) {
            return;
        }
        ArrayList<View> scrap = mScrapViews.get(type);
        if (scrap == null) {
            scrap = new ArrayList<View>();
            mScrapViews.put(type, scrap);
        }
        scrap.add(view);
    }

    private void recycleChild(int index) {
        View child = getChildAt(index);
        removeViewInLayout(child);
        // remove(int) takes out the type by index and returns it, which is the type recorded when
        // the child was attached.
        addScrapView(child, mChildTypes.remove(index));
    }

    private void recycleAllChildren() {
        while (getChildCount() > 0) {
            recycleChild(getChildCount() - 1);
        }
    }

    private void scrollContentTo(int x) {
        mScrollX = x;
        // If the data changed or a layout is pending, onLayout does the work; otherwise the
        // children are placed at once and the view redrawn.
        if (mAdapter == null || mAdapterChanged || isLayoutRequested()) {
            requestLayout();
        } else {
            fillAndPlaceChildren();
            invalidate();
        }
    }

    /**
     * Takes the gesture from the items once it moves sideways more than the touch slop, and keeps
     * the parents (a vertical list, for example) from taking it back.
     */
    private void startDragIfNeeded(MotionEvent event) {
        float dx = Math.abs(event.getX() - mDownX);
        float dy = Math.abs(event.getY() - mDownY);
        // The move must pass the touch slop and be more sideways than vertical, so vertical
        // scrolling of a parent still works.
        if (!mIsBeingDragged && dx > mTouchSlop && dx > dy) {
            mIsBeingDragged = true;
            // Restarting from the current x keeps the content from jumping by the slop distance.
            mLastMotionX = event.getX();
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
    }

    private void trackVelocity(MotionEvent event) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
    }

    /**
     * The tracker is released at the end of every gesture and obtained anew by the next one.
     */
    private void endDrag() {
        mIsBeingDragged = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        trackVelocity(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastMotionX = event.getX();
                mDownY = event.getY();
                // A touch during a fling stops it and belongs to the row, not to an item.
                mIsBeingDragged = !mScroller.isFinished();
                mScroller.forceFinished(true);
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfNeeded(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                break;
        }
        // Returning true makes the framework send the rest of the gesture to onTouchEvent and
        // cancel it for the child.
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        trackVelocity(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastMotionX = event.getX();
                mDownY = event.getY();
                mScroller.forceFinished(true);
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfNeeded(event);
                if (mIsBeingDragged) {
                    // Moving the finger left makes dx positive and scrolls towards higher x. With
                    // last x 100.6 and x 90.2, dx is 10 and last x becomes 90.6, so the 0.4 left
                    // over carries into the next move.
                    int dx = (int) (mLastMotionX - event.getX());
                    mLastMotionX -= dx;
                    scrollContentTo(mScrollX + dx);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mIsBeingDragged) {
                    // Velocity is in pixels per second, capped at the system maximum.
                    mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                    int velocity = (int) mVelocityTracker.getXVelocity();
                    if (Math.abs(velocity) > mMinFlingVelocity) {
                        // Negated because a leftward fling, a negative velocity, moves to larger
                        // x; the fling is bounded by 0 and mMaxScrollX, and an unknown end is
                        // clamped later during the fill.
                        mScroller.fling(mScrollX, 0, -velocity, 0, 0, mMaxScrollX, 0, 0);
                        postOnAnimation(mFlingRunnable);
                    }
                }
                endDrag();
                break;
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                break;
        }
        // Taking every event keeps drags that start on empty space working.
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the fling and removes the pending frame so nothing scrolls after detach.
        mScroller.forceFinished(true);
        removeCallbacks(mFlingRunnable);
    }
}
