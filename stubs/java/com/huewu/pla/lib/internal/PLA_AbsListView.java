// Stand-in for the PLA multi-column list's com.huewu.pla.lib.internal.PLA_AbsListView (not served by any registry).
package com.huewu.pla.lib.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A one-column list on the platform ListView that reports scrolling to a listener that takes this
 * type.
 */
public class PLA_AbsListView extends ListView {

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
        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }

    private OnScrollListener mOnScrollListener;

    public PLA_AbsListView(Context context) {
        super(context);
        init();
    }

    public PLA_AbsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PLA_AbsListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        super.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (mOnScrollListener != null) {
                    mOnScrollListener.onScrollStateChanged(PLA_AbsListView.this, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (mOnScrollListener != null) {
                    mOnScrollListener.onScroll(PLA_AbsListView.this, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        });
    }

    public void setOnScrollListener(OnScrollListener listener) {
        mOnScrollListener = listener;
    }
}
