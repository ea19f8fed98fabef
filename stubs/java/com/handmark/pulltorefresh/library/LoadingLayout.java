// Part of the stand-in for Chris Banes' PullToRefresh (not served by any registry): the loading row.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase.State;

/**
 * The list's first header row: its height follows the pull, and its content, a spinner, the state
 * text and the last-updated label, sits at its bottom edge so a pull uncovers it from below.
 */
class LoadingLayout extends FrameLayout implements ILoadingLayout {
    /**
     * Fixed English labels; the library reads its labels from localized string resources.
     */
    private static final String PULL_LABEL = "Pull to refresh";
    private static final String RELEASE_LABEL = "Release to refresh";
    private static final String REFRESHING_LABEL = "Loading...";

    private final LinearLayout mContent;
    private final ProgressBar mSpinner;
    private final TextView mText;
    private final TextView mSubText;
    private int mRowHeight = 0;

    LoadingLayout(Context context) {
        super(context);
        final int padding = (int) (10 * getResources().getDisplayMetrics().density);

        mContent = new LinearLayout(context);
        mContent.setGravity(Gravity.CENTER);
        mContent.setPadding(padding, padding, padding, padding);

        mSpinner = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        mSpinner.setVisibility(View.GONE);
        mContent.addView(mSpinner);

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setGravity(Gravity.CENTER_HORIZONTAL);
        texts.setPadding(padding, 0, 0, 0);
        mText = new TextView(context);
        mText.setText(PULL_LABEL);
        texts.addView(mText);
        mSubText = new TextView(context);
        mSubText.setVisibility(View.GONE);
        texts.addView(mSubText);
        mContent.addView(texts);

        addView(mContent, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    /**
     * The content keeps its own height; the row is as high as the pull.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mContent.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mRowHeight);
    }

    @Override
    public void setLastUpdatedLabel(CharSequence label) {
        mSubText.setText(label);
        mSubText.setVisibility(TextUtils.isEmpty(label) ? View.GONE : View.VISIBLE);
    }

    void showState(State state) {
        // Only a spinner shows here; the library's rows also show a pull indicator image.
        mSpinner.setVisibility(state == State.REFRESHING ? View.VISIBLE : View.GONE);
        if (state == State.REFRESHING) {
            mText.setText(REFRESHING_LABEL);
        } else if (state == State.RELEASE_TO_REFRESH) {
            mText.setText(RELEASE_LABEL);
        } else {
            mText.setText(PULL_LABEL);
        }
    }

    /**
     * The height the row needs to show all its content, the pull at which a release refreshes.
     */
    int getContentHeight() {
        final int width = getWidth();
        mContent.measure(MeasureSpec.makeMeasureSpec(width, width > 0 ? MeasureSpec.EXACTLY : MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return mContent.getMeasuredHeight();
    }

    void setRowHeight(int height) {
        if (mRowHeight != height) {
            mRowHeight = height;
            requestLayout();
        }
    }
}
