package com.lanretra.application.events.interest;

/**
 * Carries how many interests a load added; 0 for an empty or failed load.
 */
public class InterestLoadedEvent {

    private final int mCount;

    public InterestLoadedEvent(int count) {
        mCount = count;
    }

    /**
     * 0 can mean either an empty load or a failed one.
     */
    public int getCount() {
        return mCount;
    }
}
