package com.lanretra.application.main.side_menu;

/**
 * Carries no data; subscribers must read the stored explores themselves.
 */
public class LoadedExploreEvent {
    // This is a event for EventBus.
    // When we loaded explores, post this event.
}
