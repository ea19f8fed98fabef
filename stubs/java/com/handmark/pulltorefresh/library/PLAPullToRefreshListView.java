// Stand-in for the PullToRefresh library's com.handmark.pulltorefresh.library.PLAPullToRefreshListView (not served by any registry).
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.huewu.pla.lib.internal.PLA_ListView;

/**
 * Pull to refresh around the card feeds' two-column PLA_ListView, whose position 0 is the loading
 * row.
 */
public class PLAPullToRefreshListView extends PullToRefreshBase<PLA_ListView> {

    public PLAPullToRefreshListView(Context context) {
        super(context);
    }

    public PLAPullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected PLA_ListView createRefreshableView(Context context, View loadingRow) {
        PLA_ListView list = new PLA_ListView(context);
        list.addHeaderView(loadingRow, null, true);
        return list;
    }
}
