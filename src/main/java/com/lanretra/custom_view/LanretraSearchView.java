package com.lanretra.custom_view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SearchView;

/**
 * The search box the screens put in the action bar. It is the platform search view, so
 * LanretraSearchView.OnQueryTextListener is SearchView's listener: submit and change callbacks,
 * the hint and the iconified state all behave as the platform defines them.
 */
public class LanretraSearchView extends SearchView {

    public LanretraSearchView(Context context) {
        super(context);
    }

    /**
     * LayoutInflater uses this constructor when the view is declared in XML.
     */
    public LanretraSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
