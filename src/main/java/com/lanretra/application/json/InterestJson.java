/*
 * Models an interest with a localized title, description and counts, its current moderator,
 * per-language figures and the user's joined flag. Identity is the id alone.
 */
package com.lanretra.application.json;

import android.text.TextUtils;

public class InterestJson {

    public int id;
    @Deprecated
    private String title;
    private String title_in_language;
    public String name;
    public String image_url;
    public String description_in_language;

    public int cards_count;
    public int cards_count_in_language;

    public int collections_count_in_language;

    public int publishers_count;
    public int publishers_count_in_language;

    public int fans_count;
    public int fans_count_in_language;

    public int members_count;

    public InterestEditor current_moderator_in_language;
    public SimpleLanguage[] languages;
    public boolean joined;

    public SimpleLanguage[] cards_count_per_language;

    /**
     * Language entry with a name, code, follower count and a deprecated count field.
     */
    public static class SimpleLanguage {
        public String language;
        public String language_code;
        @Deprecated
        public int count;
        public int followers_count;
    }

    public static class InterestEditor {
        public int id;
        public String username;
        public String profile_image_url;
    }

    /**
     * When the localized title is null or empty, copies the deprecated title into it and returns
     * that. The copy persists, so later calls skip the fallback.
     */
    public String getTitle() {
        if (TextUtils.isEmpty(title_in_language)) {
            title_in_language = title;
        }

        return title_in_language;
    }

    /**
     * Sets only the localized title; passing null or an empty string re-enables the fallback to
     * the deprecated title on the next getTitle.
     */
    public void setTitle(String title) {
        this.title_in_language = title;
    }

    /**
     * Joins the resolved title and image url with a colon, so calling it can also trigger the
     * title fallback.
     */
    @Override
    public String toString() {
        return getTitle() + ":" + image_url;
    }

    @Override
    public int hashCode() {
        return id;
    }

    /**
     * Equal when the ids match, since hashCode returns the id; null and other types are unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (o == null) {
            return false;
        }

        if (!(o instanceof InterestJson)) {
            return false;
        }

        if (hashCode() == o.hashCode()) {
            return true;
        }

        return false;
    }
}
