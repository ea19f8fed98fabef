package com.lanretra.custom_view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ListPopupWindow;
import android.widget.ListView;

/**
 * Dropdown list shown under an anchor view, with a background from a resource and a plain colour
 * divider between its rows.
 */
public class LanretraDropdownWindow extends ListPopupWindow {
    /**
     * Kept for loading resources.
     */
    private final Context mContext;
    private Drawable mDivider;
    private int mDividerHeight;

    public LanretraDropdownWindow(Context context) {
        super(context);
        mContext = context;
    }

    public void setBackgroundResource(int resId) {
        setBackgroundDrawable(mContext.getResources().getDrawable(resId));
    }

    /**
     * Whether the anchor's scrolling parent may scroll to make room for the list below it. The
     * platform popup allows it unless the input method is marked as not needed.
     */
    public void setAllowScrollingAnchorParent(boolean allow) {
        setInputMethodMode(allow ? INPUT_METHOD_FROM_FOCUSABLE : INPUT_METHOD_NOT_NEEDED);
    }

    public void setDivider(int color) {
        // Applied only in show(). A divider set while the list is showing appears on the next
        // show.
        mDivider = new ColorDrawable(color);
    }

    public void setDividerHeight(int height) {
        // In pixels. It is used only when a divider colour has been set.
        mDividerHeight = height;
    }

    @Override
    public void show() {
        super.show();
        // The list exists only once shown; showing again measures the window with the divider.
        if (mDivider != null) {
            ListView list = getListView();
            list.setDivider(mDivider);
            list.setDividerHeight(mDividerHeight);
            // Measures the window again, now with the divider included.
            super.show();
        }
    }
}
