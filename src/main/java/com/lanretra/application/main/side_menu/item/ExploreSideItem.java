/*
 * Side menu entry that is either an ITEM carrying an explore id, or an EXPAND/COLLAPSE control
 * whose id and title getters refuse to answer.
 */
package com.lanretra.application.main.side_menu.item;

public class ExploreSideItem extends SideItem {

    public enum TYPE {
        ITEM, EXPAND, COLLAPSE
    }

    private int mExploreId;
    private TYPE mType;

    public ExploreSideItem(String title, int exploreId) {
        super(title);
        mExploreId = exploreId;
        mType = TYPE.ITEM;
    }

    /**
     * Used for EXPAND and COLLAPSE controls; if ITEM is passed here instead, the id keeps its
     * default of 0.
     */
    public ExploreSideItem(String title, TYPE type) {
        super(title);
        mType = type;
    }

    /**
     * Throws IllegalStateException for EXPAND and COLLAPSE, so callers must check getType first.
     */
    public int getExploreId() {
        if(mType.equals(TYPE.EXPAND) || mType.equals(TYPE.COLLAPSE))
            throw new IllegalStateException("Explore type EXPAND/COLLAPSE cannot have id");
        else return mExploreId;
    }

    public String getExploreTitle() {
        if(mType.equals(TYPE.EXPAND) || mType.equals(TYPE.COLLAPSE))
            throw new IllegalStateException("Explore type EXPAND/COLLAPSE cannot have title");
        else return getTitle();
    }

    public TYPE getType() {
        return mType;
    }


}
