// Stand-in for HoloEverywhere's org.holoeverywhere.widget.GridView (not served by any registry).
package org.holoeverywhere.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;

/**
 * The platform grid, which wraps the adapter it is given in a ListAdapterWrapper.
 */
public class GridView extends android.widget.GridView {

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
        super.setAdapter(adapter == null ? null : new ListAdapterWrapper(adapter));
    }
}
