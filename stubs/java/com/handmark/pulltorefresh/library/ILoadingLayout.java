// Stand-in for Chris Banes' PullToRefresh com.handmark.pulltorefresh.library.ILoadingLayout (not served by any registry).
package com.handmark.pulltorefresh.library;

/**
 * The loading row at the top of a pull-to-refresh list.
 */
public interface ILoadingLayout {

    /**
     * Shows the label under the row's main text; an empty label hides it.
     */
    void setLastUpdatedLabel(CharSequence label);
}
