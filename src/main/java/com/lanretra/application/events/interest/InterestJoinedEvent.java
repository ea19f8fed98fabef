package com.lanretra.application.events.interest;

/**
 * Carries how many interests in the posting grid are now joined.
 */
public class InterestJoinedEvent {

    /**
     * The current total, not a change since the last event.
     */
    public final int joinedCount;

    public InterestJoinedEvent(int joinedCount) {
        this.joinedCount = joinedCount;
    }
}
