package com.lanretra.application.events.home;

/**
 * Asks the home section of the given type to reload its list.
 */
public class UpdateHomeEvent {

    public enum Type {
        FEED,
        INTEREST,
        COLLECTION
    }

    /**
     * Only the section whose type matches should reload.
     */
    public final Type type;

    public UpdateHomeEvent(Type type) {
        this.type = type;
    }
}
