// Stand-in for Chris Banes' PullToRefresh com.handmark.pulltorefresh.library.PullToRefreshListView (not served by any registry).
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Pull to refresh around a platform ListView; adapter and item clicks go to the list, whose
 * position 0 is the loading row.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, View loadingRow) {
        ListView list = new ListView(context);
        // Selectable, so a list out of touch mode, which lays out from its selected row, selects
        // this row and keeps it at the top rather than starting from a row after it.
        list.addHeaderView(loadingRow, null, true);
        return list;
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        getRefreshableView().setOnItemClickListener(listener);
    }
}
