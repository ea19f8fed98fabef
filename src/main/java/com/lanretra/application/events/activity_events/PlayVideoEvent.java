/*
 * Mutable holder of a card id, card title and video URL string, stored exactly as passed.
 */
package com.lanretra.application.events.activity_events;

public class PlayVideoEvent {

    public int cardId = 0;
    public String cardTitle = null;
    public String videoUrl = null;

    public PlayVideoEvent(int cardId, String cardTitle, String videoUrl) {
        this.cardId = cardId;
        this.cardTitle = cardTitle;
        this.videoUrl = videoUrl;
    }
}
