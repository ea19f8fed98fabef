/*
 * Holds three final strings for a chosen video: its URL, a thumbnail URL and a provider name, each
 * stored as given.
 */
package com.lanretra.application.events.add_card;

public class VideoSelectFinishEvent {
    public final String videoUrl;
    public final String videoThumbnailUrl;
    public final String videoProvider;

    public VideoSelectFinishEvent(String videoUrl, String videoThumbnailUrl, String videoProvider) {
        this.videoUrl = videoUrl;
        this.videoThumbnailUrl = videoThumbnailUrl;
        this.videoProvider = videoProvider;
    }
}
