/*
 * Immutable title, message and tag for an error dialog; the tag falls back to a default constant.
 */
package com.lanretra.application.events.activity_events;

public class ShowErrorDialogEvent {
    private static final String DEFAULT_TAG = "error dialog";

    public final String title;
    public final String message;
    public final String tag;

    public ShowErrorDialogEvent(String title, String message) {
        this(title, message, DEFAULT_TAG);
    }

    public ShowErrorDialogEvent(String title, String message, String tag) {
        this.title = title;
        this.message = message;
        // A null tag also gets the default, so tag is never null.
        this.tag = tag == null ? DEFAULT_TAG : tag;
    }
}
