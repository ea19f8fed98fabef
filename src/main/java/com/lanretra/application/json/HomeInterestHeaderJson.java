/*
 * Header data for an interest: the interest itself, its unread post count, recently updated cards,
 * and whether the user has joined.
 */
package com.lanretra.application.json;

public class HomeInterestHeaderJson {
    public Interest party;
    public int unread_posts_count;
    public Card[] updated_cards;
    public boolean joined;

    public static class Interest {
        public int id;
        public String title_in_language;
        public String image_url;
    }

    public static class Card {
        public int id;
        public String title;
    }
}
