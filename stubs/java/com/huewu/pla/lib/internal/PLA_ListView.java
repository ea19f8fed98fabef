// Stand-in for the PLA multi-column list's com.huewu.pla.lib.internal.PLA_ListView (not served by any registry).
package com.huewu.pla.lib.internal;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;

/**
 * The list the card feeds use: header views come before the adapter's rows and footer views after
 * them, as in a ListView, and span both columns. Headers and footers may be added and removed
 * before or after setAdapter; getAdapter gives the list's rows with them.
 */
public class PLA_ListView extends PLA_AbsListView {
    private final Rows mRows = new Rows();

    public PLA_ListView(Context context) {
        super(context);
    }

    public PLA_ListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PLA_ListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Let go of the old adapter's data first.
        super.setAdapter(null);
        mRows.mAdapter = adapter;
        super.setAdapter(mRows);
    }

    public void addHeaderView(View v) {
        addHeaderView(v, null, true);
    }

    /**
     * The data and selectable flag go unused: rows of this list are not selected.
     */
    public void addHeaderView(View v, Object data, boolean isSelectable) {
        mRows.mHeaders.add(v);
        mRows.notifyDataSetChanged();
    }

    public boolean removeHeaderView(View v) {
        boolean removed = mRows.mHeaders.remove(v);
        if (removed) {
            mRows.notifyDataSetChanged();
        }
        return removed;
    }

    public void addFooterView(View v, Object data, boolean isSelectable) {
        mRows.mFooters.add(v);
        mRows.notifyDataSetChanged();
    }

    public boolean removeFooterView(View v) {
        boolean removed = mRows.mFooters.remove(v);
        if (removed) {
            mRows.notifyDataSetChanged();
        }
        return removed;
    }

    /**
     * The headers, the adapter's rows, then the footers; changes of the adapter's data are passed
     * on to the list.
     */
    private static class Rows extends BaseAdapter implements WrapperListAdapter {
        private final ArrayList<View> mHeaders = new ArrayList<View>();
        private final ArrayList<View> mFooters = new ArrayList<View>();
        private ListAdapter mAdapter;

        private int adapterCount() {
            return mAdapter == null ? 0 : mAdapter.getCount();
        }

        /** The view of a header or footer position, null for the adapter's rows. */
        private View fixedView(int position) {
            if (position < mHeaders.size()) {
                return mHeaders.get(position);
            }
            final int footer = position - mHeaders.size() - adapterCount();
            return footer >= 0 ? mFooters.get(footer) : null;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return mAdapter;
        }

        @Override
        public int getCount() {
            return mHeaders.size() + adapterCount() + mFooters.size();
        }

        @Override
        public Object getItem(int position) {
            return fixedView(position) != null ? null : mAdapter.getItem(position - mHeaders.size());
        }

        @Override
        public long getItemId(int position) {
            return fixedView(position) != null ? -1 : mAdapter.getItemId(position - mHeaders.size());
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter != null && mAdapter.hasStableIds();
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter == null ? 1 : mAdapter.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            return fixedView(position) != null ? ITEM_VIEW_TYPE_HEADER_OR_FOOTER
                    : mAdapter.getItemViewType(position - mHeaders.size());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View fixed = fixedView(position);
            return fixed != null ? fixed : mAdapter.getView(position - mHeaders.size(), convertView, parent);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            super.registerDataSetObserver(observer);
            if (mAdapter != null) {
                mAdapter.registerDataSetObserver(observer);
            }
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            super.unregisterDataSetObserver(observer);
            if (mAdapter != null) {
                mAdapter.unregisterDataSetObserver(observer);
            }
        }
    }
}
