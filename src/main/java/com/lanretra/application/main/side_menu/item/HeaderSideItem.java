package com.lanretra.application.main.side_menu.item;

/**
 * This class represents Header item, and it can't make a request like default item
 * or have some selected states like category item
 *
 */
public class HeaderSideItem extends SideItem {

    /**
     * Marks the topmost header so callers can style it differently from later headers.
     */
    private boolean mFirstHeader = false;
    public HeaderSideItem (String title, boolean isFirstHeader) {
        super(title);
        mFirstHeader = isFirstHeader;
    }

    public boolean isFirstHeader() {
        return mFirstHeader;
    }

    /**
     * Headers are never selected, whatever the base class field holds.
     */
    @Override
    public boolean isSelected() { return false; }

    @Override
    public SideItem setSelected(boolean isSelected) {
        if(isSelected)
            throw new IllegalStateException("Header cannot be selected");

        return this;
    }
}
