package com.lanretra.application.events.sns;

/**
 * A link to share on Facebook, with the title, description and picture of its post.
 */
public class FacebookShareEvent {

    public final String link;
    public final String name;
    public final String description;
    public final String pictureUrl;

    /**
     * The order is link, name, description, picture URL; all four are strings, so a swap still
     * compiles.
     */
    public FacebookShareEvent(String link, String name, String description, String pictureUrl) {
        this.link = link;
        this.name = name;
        this.description = description;
        this.pictureUrl = pictureUrl;
    }
}
