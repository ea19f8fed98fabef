/*
 * Models a collection with its text, two cover image urls, counts held as strings, visibility,
 * follow and like flags, and the interests it is published under. Identity is the id alone.
 */
package com.lanretra.application.json;

import com.google.gson.annotations.SerializedName;

public class CollectionJson {

    public int id;
    public String title;
    public String description;
    public String cover_page_url;
    public String cover_page_url_320;
    public String cards_count;
    public String curator;
    public String followers_count;
    /**
     * Maps the JSON key public, which is a reserved word in Java and cannot be a field name.
     */
    @SerializedName("public")
    public boolean is_public;
    public String likes_count;
    public boolean followed;
    public boolean liked;
    public Interest[] published_parties;

    /**
     * Returns false whenever either cover url is null, even if the other contains the marker.
     * Otherwise it returns true when either url contains a fixed marker substring.
     */
    public boolean isProcessing() {

        if (cover_page_url == null || cover_page_url_320 == null) {
            return false;
        }

        return cover_page_url.contains("frsnsesovprnvizip4ca") ||
                cover_page_url_320.contains("frsnsesovprnvizip4ca");
    }

    public static class Interest {
        public String title;
        public int id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    /**
     * Equality follows hashCode, which is the id, so two instances with the same id are equal
     * whatever their other fields hold.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof CollectionJson)) {
            return false;
        }

        if (hashCode() == o.hashCode()) {
            return true;
        }

        return false;
    }
}
