/*
 * Event naming the card to clip into a collection about to be created, or NO_CARD_ID when the
 * collection is created with no card.
 */
package com.lanretra.application.clip;

public class AddNewCollectionEvent {
    public static final int NO_CARD_ID = Integer.MIN_VALUE;

    private final int mCardId;

    public AddNewCollectionEvent(){
        mCardId = NO_CARD_ID;
    }

    public AddNewCollectionEvent(int mCardId) {
        this.mCardId = mCardId;
    }

    public int getmCardId() {
        return mCardId;
    }
}
