package com.lanretra.application.main.side_menu.item;

import com.lanretra.application.fragment_manager.LanretraFragmentType;

/**
 * This class shows the side items that are not consisted of many dynamic data
 *
 */
public class DefaultSideItem extends SideItem {

    /**
     * Fragment type this item stands for, held as given, including null.
     */
    private LanretraFragmentType mType;

    public DefaultSideItem(String title, LanretraFragmentType type) {
        super(title);
        mType = type;
    }

    /**
     * Returns the fragment type given at construction; it is never reassigned after the
     * constructor.
     */
    public LanretraFragmentType getFragType() {
        return mType;
    }

}
