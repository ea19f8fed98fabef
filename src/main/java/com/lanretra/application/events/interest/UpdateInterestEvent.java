package com.lanretra.application.events.interest;

/**
 * Carries only the id of the interest that changed.
 */
public class UpdateInterestEvent {

    /**
     * Holds no interest data; receivers look the interest up by this id.
     */
    public final int interestId;

    public UpdateInterestEvent(int interestId) {
        this.interestId = interestId;
    }
}
