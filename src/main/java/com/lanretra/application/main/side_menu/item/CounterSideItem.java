package com.lanretra.application.main.side_menu.item;

import com.lanretra.application.fragment_manager.LanretraFragmentType;

/**
 * A default side item that also shows a count badge, such as unread messages.
 */
public class CounterSideItem extends DefaultSideItem {

    private int mCount = 0;

    public CounterSideItem(String title, LanretraFragmentType type) {
        super(title, type);
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        mCount = count;
    }
}
