package com.actionbarsherlock.widget;

import android.content.Context;

import com.actionbarsherlock.view.SubMenu;

/**
 * Share action provider whose targets are ordered by when the user last shared to them, and which
 * tells a listener when its list of targets opens.
 */
public class VingleShareActionProvider extends ShareActionProvider {

    public static interface OnShareMenuOpenListener {
        public void onShowSubMenu();
    }

    private final Context mContext;
    private OnShareMenuOpenListener mOnShareMenuOpenListener;

    public VingleShareActionProvider(Context context) {
        super(context);
        mContext = context;
        // The model for the default history file gets the sorter at once. Each other history file
        // has its own model, which gets one in setShareHistoryFileName.
        setSorter(DEFAULT_SHARE_HISTORY_FILE_NAME);
    }

    private void setSorter(String historyFileName) {
        ActivityChooserModel.get(mContext, historyFileName).setActivitySorter(new VingleActivitySortHelper(mContext));
    }

    public void setOnShareMenuOpenListener(OnShareMenuOpenListener listener) {
        mOnShareMenuOpenListener = listener;
    }

    @Override
    public void setShareHistoryFileName(String shareHistoryFile) {
        super.setShareHistoryFileName(shareHistoryFile);
        // The sorter goes on the model for the new file, so targets stay ordered after the file
        // changes.
        setSorter(shareHistoryFile);
    }

    private void notifyShareMenuOpen() {
        if (mOnShareMenuOpenListener != null) {
            mOnShareMenuOpenListener.onShowSubMenu();
        }
    }

    /**
     * The action bar's own list of targets opened.
     */
    @Override
    public void subUiVisibilityChanged(boolean isVisible) {
        super.subUiVisibilityChanged(isVisible);
        // Only the opening is reported; closing is not.
        if (isVisible) {
            notifyShareMenuOpen();
        }
    }

    /**
     * The targets are shown as a sub menu, from the overflow menu.
     */
    @Override
    public void onPrepareSubMenu(SubMenu subMenu) {
        // The listener is told before the sub menu is filled.
        notifyShareMenuOpen();
        super.onPrepareSubMenu(subMenu);
    }
}
