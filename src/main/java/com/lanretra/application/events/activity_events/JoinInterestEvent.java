/*
 * Mutable holder of an interest id, language code and joined flag; the constructor takes the
 * language code second, before the flag.
 */
package com.lanretra.application.events.activity_events;

public class JoinInterestEvent {

    public int interestId = 0;
    public boolean joined = false;
    public String languageCode = null;

    public JoinInterestEvent(int interestId, String languageCode, boolean joined) {
        this.interestId = interestId;
        this.joined = joined;
        this.languageCode = languageCode;
    }
}
