/*
 * Holds a retry count, 2 by default, that callers decrement; canRetry is true while the count
 * stays above zero, so the default allows two decrements.
 */
package com.lanretra.application.events.activity_events;

public class HideLoadingEvent {

    private int mRetryCount = 2;

    public HideLoadingEvent() {
    }

    public HideLoadingEvent(int retry) {
        mRetryCount = retry;
    }

    public boolean canRetry() {
        return mRetryCount > 0;
    }

    public void decreaseRetryCount() {
        mRetryCount -= 1;
    }
}
