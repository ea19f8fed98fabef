// Stand-in for Chris Banes' PullToRefresh com.handmark.pulltorefresh.library.IPullToRefresh (not served by any registry).
package com.handmark.pulltorefresh.library;

import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;

/**
 * What a pull-to-refresh view offers the screens that only refresh through it.
 */
public interface IPullToRefresh<T extends AdapterView<ListAdapter>> {

    /**
     * The listener is called each time a refresh starts, by a pull or by setRefreshing.
     */
    void setOnRefreshListener(OnRefreshListener<T> listener);

    /**
     * Ends a running refresh and closes the loading row.
     */
    void onRefreshComplete();
}
