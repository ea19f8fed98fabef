package com.lanretra.application.main.side_menu.item;

/**
 * This class represents a side menu item abstractly.
 * It just consists of title
 */
public abstract class SideItem {

    /**
     * Title may be null when a subclass passes null; getTitle then returns null.
     */
    private String mTitle = null;
    private boolean mIsSelected = false;

    protected SideItem(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public boolean isSelected() {
        return mIsSelected;
    }

    /**
     * Returns this so calls can be chained after construction.
     */
    public SideItem setSelected(boolean isSelected)  {
        mIsSelected = isSelected;
        return this;
    }

    public void setTitle(String title) {
        mTitle = title;
    }
}
