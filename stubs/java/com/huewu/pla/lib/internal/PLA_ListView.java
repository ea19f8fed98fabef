// Stand-in for the PLA multi-column list's com.huewu.pla.lib.internal.PLA_ListView (not served by any registry).
package com.huewu.pla.lib.internal;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The list the card feeds use: headers, footers, selection and smooth scrolling come from the
 * platform ListView under PLA_AbsListView.
 */
public class PLA_ListView extends PLA_AbsListView {

    public PLA_ListView(Context context) {
        super(context);
    }

    public PLA_ListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PLA_ListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
