/*
 * Carries a single mutable posting flag set once by the constructor.
 */
package com.lanretra.application.events;

public class CardPostingStateEvent {

    public boolean mIsPosting;
    
    public CardPostingStateEvent(boolean posting) {
        mIsPosting = posting;
    }
}
