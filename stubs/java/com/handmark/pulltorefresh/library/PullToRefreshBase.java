// Stand-in for Chris Banes' PullToRefresh com.handmark.pulltorefresh.library.PullToRefreshBase (not served by any registry).
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import com.handmark.pulltorefresh.library.internal.ViewCompat;

/**
 * Wraps a list and refreshes it when the user pulls it down from its top. The pull opens a
 * loading row, the list's first header; released far enough to show the whole row, the view
 * refreshes and keeps the row open until onRefreshComplete.
 */
public abstract class PullToRefreshBase<T extends AdapterView<ListAdapter>> extends FrameLayout implements IPullToRefresh<T> {

    /**
     * The direction of a pull; lists here are pulled from their start only.
     */
    public enum Mode {
        PULL_FROM_START
    }

    public enum State {
        /**
         * The library also has MANUAL_REFRESHING, which it reports for setRefreshing, and
         * OVERSCROLLING; this stub reports REFRESHING for both kinds of refresh.
         */
        RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING
    }

    public interface OnRefreshListener<V extends AdapterView<ListAdapter>> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    /**
     * Told each time the state changes.
     */
    public interface OnPullEventListener<V extends AdapterView<ListAdapter>> {
        void onPullEvent(PullToRefreshBase<V> refreshView, State state, Mode direction);
    }

    /**
     * Told each time the pull moves the list, in scroll coordinates: t is minus the pull distance
     * and oldt the one before (l and oldl are always 0); refreshingOffset is how far a refresh
     * holds the list down, the loading row's full height, and maxPull how far a user can pull.
     */
    public interface OnPullScrollChangeListener {
        void onPullScrollChanged(int l, int t, int oldl, int oldt, int refreshingOffset, int maxPull);
    }

    /**
     * The finger moves this many pixels for each pixel the list moves.
     */
    private static final float FRICTION = 2.0f;
    private static final int SMOOTH_SCROLL_DURATION_MS = 200;

    private final T mRefreshableView;
    private final LoadingLayout mLoadingLayout;
    private final int mTouchSlop;

    private State mState = State.RESET;
    private int mPull = 0;
    private float mInitialY;
    private boolean mIsBeingDragged = false;
    private Runnable mPullAnimation;

    private OnRefreshListener<T> mOnRefreshListener;
    private OnPullEventListener<T> mOnPullEventListener;
    private OnPullScrollChangeListener mOnPullScrollChangeListener;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mLoadingLayout = new LoadingLayout(context);
        mRefreshableView = createRefreshableView(context, mLoadingLayout);
        addView(mRefreshableView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Makes the list, with the loading row as its first header.
     */
    protected abstract T createRefreshableView(Context context, View loadingRow);

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public ILoadingLayout getLoadingLayoutProxy() {
        return mLoadingLayout;
    }

    @Override
    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        mOnRefreshListener = listener;
    }

    public void setOnPullEventListener(OnPullEventListener<T> listener) {
        mOnPullEventListener = listener;
    }

    public void setOnPullScrollChangeListener(OnPullScrollChangeListener listener) {
        mOnPullScrollChangeListener = listener;
    }

    /**
     * Starts a refresh as a pull would, telling the refresh listener if one is set; doScroll
     * also brings the list back to its top so the loading row shows.
     */
    public void setRefreshing(boolean doScroll) {
        if (mState == State.REFRESHING) {
            return;
        }
        if (doScroll) {
            mRefreshableView.setSelection(0);
        }
        startRefreshing();
    }

    @Override
    public void onRefreshComplete() {
        if (mState == State.REFRESHING) {
            setState(State.RESET);
            smoothPullTo(0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mInitialY = event.getY();
            mIsBeingDragged = false;
            break;
        case MotionEvent.ACTION_MOVE:
            if (!mIsBeingDragged && mState != State.REFRESHING && isReadyForPull()
                    && event.getY() - mInitialY > mTouchSlop) {
                mInitialY = event.getY();
                mIsBeingDragged = true;
                // A closed loading row has no height, so the list may have laid out from the
                // row after it; this puts the row back at the top for the pull to open.
                mRefreshableView.setSelection(0);
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mIsBeingDragged = false;
            break;
        }
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mIsBeingDragged) {
            return false;
        }
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_MOVE:
            // A pull can reach the view's full height here; the library stops it at the view's
            // height divided by FRICTION.
            setPull(Math.min(Math.round((event.getY() - mInitialY) / FRICTION), getHeight()));
            setState(mPull >= mLoadingLayout.getContentHeight() ? State.RELEASE_TO_REFRESH : State.PULL_TO_REFRESH);
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mIsBeingDragged = false;
            if (mState == State.RELEASE_TO_REFRESH) {
                startRefreshing();
            } else {
                setState(State.RESET);
                smoothPullTo(0);
            }
            break;
        }
        return true;
    }

    /**
     * The list can be pulled when it is empty or shows its first row at its top edge; while the
     * loading row is closed, that is the row after it.
     */
    private boolean isReadyForPull() {
        if (mRefreshableView.getChildCount() == 0) {
            return true;
        }
        final int firstRow = mPull == 0 ? 1 : 0;
        return mRefreshableView.getFirstVisiblePosition() <= firstRow
                && mRefreshableView.getChildAt(0).getTop() >= mRefreshableView.getPaddingTop();
    }

    private void startRefreshing() {
        setState(State.REFRESHING);
        smoothPullTo(mLoadingLayout.getContentHeight());
        if (mOnRefreshListener != null) {
            mOnRefreshListener.onRefresh(this);
        }
    }

    private void setState(State state) {
        if (mState == state) {
            return;
        }
        mState = state;
        mLoadingLayout.showState(state);
        if (mOnPullEventListener != null) {
            mOnPullEventListener.onPullEvent(this, state, Mode.PULL_FROM_START);
        }
    }

    /**
     * Opens the loading row to the pull; a user's pull goes at most the view's height.
     */
    private void setPull(int pull) {
        pull = Math.max(0, pull);
        if (pull == mPull) {
            return;
        }
        final int oldPull = mPull;
        mPull = pull;
        mLoadingLayout.setRowHeight(pull);
        if (mOnPullScrollChangeListener != null) {
            mOnPullScrollChangeListener.onPullScrollChanged(0, -pull, 0, -oldPull,
                    mLoadingLayout.getContentHeight(), getHeight());
        }
    }

    private void smoothPullTo(final int target) {
        removeCallbacks(mPullAnimation);
        final int start = mPull;
        final long startTime = AnimationUtils.currentAnimationTimeMillis();
        final Interpolator interpolator = new DecelerateInterpolator();
        mPullAnimation = new Runnable() {
            @Override
            public void run() {
                float fraction = (AnimationUtils.currentAnimationTimeMillis() - startTime)
                        / (float) SMOOTH_SCROLL_DURATION_MS;
                fraction = Math.min(1f, fraction);
                setPull(start + Math.round((target - start) * interpolator.getInterpolation(fraction)));
                if (fraction < 1f) {
                    ViewCompat.postOnAnimation(PullToRefreshBase.this, this);
                }
            }
        };
        mPullAnimation.run();
    }
}
