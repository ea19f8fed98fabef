package com.lanretra.application.events.interest;

/**
 * Posted by an interest tab once its header scroll helper exists, so the frame can attach its
 * header scroll listener.
 */
public class InterestHeaderScrollHelperCreateEvent {
}
