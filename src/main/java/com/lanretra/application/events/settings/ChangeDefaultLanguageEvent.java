package com.lanretra.application.events.settings;

/**
 * Posted after the default content language was changed in the preferences.
 */
public class ChangeDefaultLanguageEvent {
}
