/*
 * Tracks how far a header spacer view at the top of a scrolling container has scrolled away, and
 * reports that offset to an OnScrollListener, capped at the header content height. The owner calls
 * onScroll with the container on each scroll, and onHeaderHeightChanged when sizes change.
 * forceScrollTo stores a target top position for the spacer; forceScroll then asks the
 * ForceScrollListener to scroll when the spacer is not at that target. setOnUpdateScrollEnabled
 * stops or resumes the reports.
 */
package com.lanretra.application.common;

import android.view.View;
import android.view.ViewGroup;

/**
 * interest 페이지들에 사용되는 헤더의 스크롤을 처리하고, 스크롤 위치를 {@link OnScrollListener}로 전달한다.
 */
public class InterestHeaderScrollHelper implements IInterestScroller {

    /**
     * Spacer checked as the container's first child; each reported scroll restores its height to
     * mTopMarginHeaderViewHeight if it has drifted.
     */
    private final View mTopMarginHeaderView;

    // 실제 보이는 top margin view 높이.
    private int mTopMarginHeaderViewHeight;

    /**
     * Upper limit on the reported scroll offset, and the threshold that forceScroll compares
     * negative top positions against.
     */
    private int mHeaderContentHeight;

    /**
     * Height last written to the spacer's layout params. It starts at 0, so the first reported
     * scroll writes the measured height.
     */
    private int mLastHeaderHeight;

    private OnScrollListener mOnScrollListener;

    private ViewGroup mScrolledView;

    private boolean mUpdateScorllEnabled = true;

    public static final int INVALID_FORCE_SCROLL_TARGET_POSITION = Integer.MIN_VALUE;

    /**
     * Target top of the spacer for forceScroll; Integer.MIN_VALUE means no target has been set.
     */
    private int mForceScrollTargetPosition = INVALID_FORCE_SCROLL_TARGET_POSITION;

    private ForceScrollListener mForceScrollListener;

    public interface ForceScrollListener {
        public void onNeedToForceScroll(int scrollY);
    }

    public interface OnHeaderHeightChangeListener {
        /**
         * 헤더 높이가 변경되었을 때.
         */
        public void onHeaderHeightChanged(int topMarginHeight, int headerContentHeight);
    }

    public InterestHeaderScrollHelper(View topMarginHeaderView, int headerContentHeight) {
        mTopMarginHeaderView = topMarginHeaderView;
        mHeaderContentHeight = headerContentHeight;
        measureTopMarginHeaderView();
        // Measuring with EXACTLY specs uses the layout-param size, and the resulting height is the
        // one restored on later scrolls.
        mTopMarginHeaderViewHeight = mTopMarginHeaderView.getMeasuredHeight();
    }

    /**
     * mTopMarginHeaderView 측정.
     */
    private void measureTopMarginHeaderView() {
        final ViewGroup.LayoutParams params = mTopMarginHeaderView.getLayoutParams();
        final int widthSpec = View.MeasureSpec.makeMeasureSpec(params.width, View.MeasureSpec.EXACTLY);
        final int heightSpec = View.MeasureSpec.makeMeasureSpec(params.height, View.MeasureSpec.EXACTLY);
        mTopMarginHeaderView.measure(widthSpec, heightSpec);
    }

    /**
     * Force scroll를 호출해준다.
     */
    private void raiseForceScroll() {
        if (mForceScrollListener != null) {
            // The target is a top position, zero or negative once scrolled, so it is negated into
            // a scrollY; for example, target -120 asks for scrollY 120.
            mForceScrollListener.onNeedToForceScroll(-mForceScrollTargetPosition);
        }
    }

    /**
     * onScroll callback을 전달한다.
     * @param scrollY
     */
    private void raiseOnScrollListener(int scrollY) {
        if (mOnScrollListener != null) {
            mOnScrollListener.onScroll(scrollY);
        }
    }

    /**
     * Header view 높이 조정.
     * @param height
     */
    private void updateHeaderHeight(int height) {
        final ViewGroup.LayoutParams params = mTopMarginHeaderView.getLayoutParams();
        params.height = height;
        mTopMarginHeaderView.setLayoutParams(params);
        mLastHeaderHeight = height;
    }

    /**
     * Header 높이를 조절하고 onScroll callback도 전달한다.
     * @param scrollY
     */
    private void updateHeaderHeightAndRaiseScrollListener(int scrollY) {
        if (mTopMarginHeaderViewHeight != mLastHeaderHeight) {
            updateHeaderHeight(mTopMarginHeaderViewHeight);
        }

        raiseOnScrollListener(scrollY);
    }

    /**
     * onScroll callback을 보내는 함수
     */
    private void updateScroll() {
        if (mScrolledView == null || !mUpdateScorllEnabled) {
            return;
        }

        final View v = mScrolledView.getChildAt(0);

        // An empty container reports 0, and a first child other than the spacer means it has
        // scrolled away, so the full content height is reported.
        if (v == null) {
            updateHeaderHeightAndRaiseScrollListener(0);
        } else if (v != mTopMarginHeaderView){
            updateHeaderHeightAndRaiseScrollListener(mHeaderContentHeight);
        } else {
            // Example: with content height 200, a spacer top of -80 reports 80, and a top of -250
            // is capped at 200.
            final int top = -v.getTop();
            if (top < mHeaderContentHeight) {
                updateHeaderHeightAndRaiseScrollListener(top);
            } else {
                updateHeaderHeightAndRaiseScrollListener(mHeaderContentHeight);
            }
        }
    }

    /**
     * 저장된 목표 위치와 헤더 위치가 다르면 force scroll함.
     */
    public void forceScroll() {
        // 활성화되어 있지 않을때
        if (mForceScrollTargetPosition == INVALID_FORCE_SCROLL_TARGET_POSITION) {
            return;
        }

        // 목표 위치가 헤더 컨텐츠 안쪽일 때.
        if (mForceScrollTargetPosition > -mHeaderContentHeight) {
            // 강제 스크롤 조건 판별.
            if (mForceScrollTargetPosition != mTopMarginHeaderView.getTop()) {
                // 강제 스크롤 해야함.
                raiseForceScroll();
            }

        // 목표 위치가 헤더 컨텐츠를 벗어났을 때.
        } else if(mTopMarginHeaderView.getTop() > -mHeaderContentHeight)  {
            // A target inside the content needs the spacer exactly at that top; for example, with
            // content 200, target -50 and spacer top -30 trigger a scroll. A target at or past
            // -200 only triggers one while the spacer's top is still above -200.
            raiseForceScroll();
        }
    }

    /**
     * 목표 위치를 저장하고 force scroll함.
     * @param scrollY
     */
    public void forceScrollTo(int scrollY) {
        // The target is kept, so later forceScroll calls go on checking the spacer against it.
        mForceScrollTargetPosition = scrollY;
        forceScroll();
    }

    /**
     * Header height가 변경되면 호출해달라.
     */
    public void onHeaderHeightChanged(int topMarginHeight, int headerContentHeight) {
        // A spacer height that differs from the last written height also counts as a change, so
        // the params are rewritten and the view remeasured even when the stored sizes already
        // match.
        boolean isHeightChanged = false;
        // 높이 변동 체크.
        if (topMarginHeight != mTopMarginHeaderViewHeight || topMarginHeight != mLastHeaderHeight
                || headerContentHeight != mHeaderContentHeight) {
            isHeightChanged = true;
        }

        mTopMarginHeaderViewHeight = topMarginHeight;
        mHeaderContentHeight = headerContentHeight;
        if (isHeightChanged) {
            updateHeaderHeight(topMarginHeight);
            // Remeasuring after the params update keeps the measured height in step with the new
            // layout height.
            measureTopMarginHeaderView();
        }
    }

    /**
     * scroll view의 scroll시 호출해줘야 한다.
     * @param scrolledView
     */
    public void onScroll(ViewGroup scrolledView) {
        // The container is stored so that updateScroll, here and on later calls, reads its first
        // child.
        mScrolledView = scrolledView;
        updateScroll();
    }

    public void setForceScrollListener(ForceScrollListener listener) {
        mForceScrollListener = listener;
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        mOnScrollListener = listener;
    }

    @Override
    public void setOnUpdateScrollEnabled(boolean enabled) {
        mUpdateScorllEnabled = enabled;
    }
}
