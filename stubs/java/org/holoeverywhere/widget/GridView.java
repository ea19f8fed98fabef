// Stand-in for HoloEverywhere's org.holoeverywhere.widget.GridView (not served by any registry).
package org.holoeverywhere.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

/**
 * The platform grid, which wraps the adapter it is given in a ListAdapterWrapper. An adapter with
 * section headers (StickyGridHeadersSimpleAdapter) is laid out as the sticky-headers grid lays it
 * out: that library's own grid, kept aside, wraps it (each cell in a frame, a header row before
 * each section) and turns a tapped row back into the adapter's position; this grid draws each
 * section's header over its header row.
 */
public class GridView extends android.widget.GridView {
    /** The id the sticky-headers wrapper gives a header row. */
    private static final long HEADER_ROW_ID = -1;

    private StickyGridHeadersGridView mSections;
    private OnItemClickListener mOnItemClickListener;
    private int mNumColumns;

    public GridView(Context context) {
        super(context);
    }

    public GridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        mSections = null;
        if (adapter instanceof StickyGridHeadersSimpleAdapter || adapter instanceof StickyGridHeadersBaseAdapter) {
            mSections = new StickyGridHeadersGridView(getContext());
            mSections.setAdapter(adapter);
            mSections.setNumColumns(mNumColumns);
            mSections.setRight(getWidth());
            adapter = mSections.getAdapter();
        }
        super.setAdapter(adapter == null ? null : new ListAdapterWrapper(adapter));
        setOnItemClickListener(mOnItemClickListener);
    }

    @Override
    public void setNumColumns(int numColumns) {
        super.setNumColumns(numColumns);
        mNumColumns = numColumns;
        if (mSections != null) {
            mSections.setNumColumns(numColumns);
        }
    }

    @Override
    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
        if (mSections != null && listener != null) {
            mSections.setOnItemClickListener(listener);
            listener = mSections;
        }
        super.setOnItemClickListener(listener);
    }

    /** Header rows are as wide as the grid that makes them. */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mSections != null) {
            mSections.setRight(w);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        for (int i = 0; mSections != null && i < getChildCount(); i++) {
            View row = getChildAt(i);
            if (getItemIdAtPosition(getFirstVisiblePosition() + i) == HEADER_ROW_ID) {
                View header = (View) row.getTag();
                header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
                canvas.save();
                canvas.translate(getPaddingLeft(), row.getTop());
                header.draw(canvas);
                canvas.restore();
            }
        }
    }
}
