/*
 * Stateless marker type with no fields or behaviour beyond construction.
 */
package com.lanretra.application.events.activity_events;

public class SendFeedbackEvent {

    public SendFeedbackEvent() {
    }
}
