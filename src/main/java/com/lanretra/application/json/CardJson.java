/*
 * Models a card as received from the server: its source, text, media resources, interests, author,
 * collections and comment previews, plus counters and per-user flags. getType classifies the card
 * from its first resource, and the has/is helpers answer display questions from the text and
 * comment fields. Identity for the card and for its nested SimpleCollection and SimpleInterest
 * types is the numeric id alone. That is what lets addCollection and removeCollection use a
 * HashSet to keep the collections array free of duplicate ids.
 */
package com.lanretra.application.json;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class CardJson {
    @SuppressWarnings("unused")
    private static final String TAG = "CardSimple";

    public static final int TYPE_TEXT = 1001;
    public static final int TYPE_IMAGE = 1002;
    public static final int TYPE_VIDEO = 1003;

    public static final int VIDEO_THUMBNAIL_WIDTH = 480;
    public static final int VIDEO_THUMBNAIL_HEIGHT = 360;

    public static final int PREVIEW_COMMENTS_COUNT = 5;

    public int id;
    public int user_id;
    public String source_title;
    public String source_url;
    public String source_description;

    public String title;
    public String content;
    public String content_summary;
    public ResourcesJson[] resources;
    public String feed_image_url = null;

    public String category;
    public SimpleInterest[] parties;
    public String added_in;

    public String created_at;
    public String username;
    public String user_profile_image_url;

    public int collections_count;
    public SimpleCollection[] collections;
    public CommentJson[] comments;
    public CommentJson[] popular_comments;
    public int comments_count;
    public String likes_count;
    public String clippings_count;
    public boolean liked;
    public boolean reported;
    public boolean clipped;
    public String language_code;
    public String view_count;
    public String sequence;

    /**
     * Classifies the card by its first resource only. No resources, an empty array, or a first
     * resource with a null url gives TYPE_TEXT. A first resource whose own getType equals
     * TYPE_TEXT gives TYPE_IMAGE, and anything else gives TYPE_VIDEO.
     */
    public int getType() {
        if (resources == null || resources.length == 0 || resources[0].url == null) {
            return TYPE_TEXT;
        }

        if (resources[0].getType() == TYPE_TEXT) {
            return TYPE_IMAGE;
        }

        return TYPE_VIDEO;
    }

    /**
     * Rebuilds collections through a HashSet, so a collection whose id is already present is not
     * added twice. The resulting array order follows the set's iteration, not the old order. A
     * null array is first replaced by an empty one.
     */
    public void addCollection(SimpleCollection newCollection) {

        if (collections == null) {
            collections = new SimpleCollection[]{};
        }

        // Because equality is by id, every collection left at the default id -1, including
        // TempNewCollection and FakeSimpleCollection instances, counts as the same entry here.
        HashSet<SimpleCollection> simpleCollectionHashSet =
                new HashSet<>(Arrays.asList(collections));
        simpleCollectionHashSet.add(newCollection);
        collections = simpleCollectionHashSet.toArray(new SimpleCollection[]{});
    }

    /**
     * Drops every entry whose id matches collectionId. An absent id leaves the contents unchanged,
     * but the array is still rebuilt from a set, so duplicate ids collapse and the order may
     * change.
     */
    public void removeCollection(int collectionId) {

        if (collections == null) {
            collections = new SimpleCollection[]{};
        }

        List<SimpleCollection> simpleCollections = Arrays.asList(collections);
        HashSet<SimpleCollection> simpleCollectionHashSet =
                new HashSet<>(simpleCollections);

        // Walks the list view of the old array while removing from the separate set, so the loop
        // never modifies the collection it iterates.
        for (SimpleCollection c : simpleCollections) {
            if (c.id == collectionId) {
                simpleCollectionHashSet.remove(c);
            }
        }

        collections = simpleCollectionHashSet.toArray(new SimpleCollection[]{});

    }

    /**
     * Collection placeholder that carries only a title given at construction; its id stays at the
     * inherited default of -1.
     */
    public static class TempNewCollection extends SimpleCollection {

        private final String mTitle;

        public TempNewCollection(String title) {
            mTitle = title;
        }

        public String getTitle() {
            return mTitle;
        }
    }

    /**
     * Lightweight collection reference whose hashCode, equals and compareTo all use id only, so
     * title and image_url never affect set membership or ordering.
     */
    public static class SimpleCollection implements Comparable<SimpleCollection> {
        public int id = -1;
        public String title;
        public String image_url;

        /**
         * Reports true when image_url contains a fixed marker substring; a null image_url counts
         * as not processing.
         */
        public boolean isProcessing() {
            if (image_url == null) {
                return false;
            }

            return image_url.contains("frsnsesovprnvizip4ca");
        }
        public String toString() {
            return title;
        }

        @Override
        public int hashCode() {
            return id;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }

            if (!(o instanceof SimpleCollection)) {
                return false;
            }

            if (hashCode() == o.hashCode()) {
                return true;
            }

            return false;
        }

        @Override
        public int compareTo(SimpleCollection another) {
            // Orders by ascending id; for example, id 3 sorts before id 7 because 3 - 7 is
            // negative.
            return this.id - another.id;
        }
    }

    /**
     * Collection reference whose id is set to FAKE_COLLECTION_ID, the same value as the
     * SimpleCollection default.
     */
    public static class FakeSimpleCollection extends SimpleCollection {

        public static final int FAKE_COLLECTION_ID = -1;

        public FakeSimpleCollection() {
            id = FAKE_COLLECTION_ID;
        }
    }

    /**
     * Interest reference with id-based identity and a localized title that falls back to the
     * deprecated title.
     */
    public static class SimpleInterest {
        public int id;
        @Deprecated
        private String title;
        private String title_in_language;

        /**
         * Fills title_in_language from title when it is null or empty. After the first call the
         * fallback value is kept and returned directly.
         */
        public String getTitle() {
            if (TextUtils.isEmpty(title_in_language)) {
                title_in_language = title;
            }

            return title_in_language;
        }

        /**
         * Sets only the localized title; the deprecated title remains the fallback if this is set
         * to null or empty.
         */
        public void setTitle(String title) {
            this.title_in_language = title;
        }

        @Override
        public int hashCode() {
            return id;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }

            if (o == null) {
                return false;
            }

            if (!(o instanceof SimpleInterest)) {
                return false;
            }

            if (hashCode() == o.hashCode()) {
                return true;
            }

            return false;
        }
    }

    /**
     * True only when both texts are present and their lengths differ, for example 500 characters
     * of content against a 200-character summary. Equal lengths give false even if the texts
     * differ.
     */
    public boolean isSummarized() {
        if (content == null || content_summary == null) {
            return false;
        }

        if (content.length() != content_summary.length()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Tests content_summary rather than content, so a card with body text but a null or empty
     * summary reports no content.
     */
    public boolean hasContent() {
        if (content_summary != null && content_summary.length() > 0) {
            return true;
        } else {
            return false;
        }
    }

    public boolean hasTitle() {
        if (title != null && title.length() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Needs the comments array to be present and comments_count above PREVIEW_COMMENTS_COUNT: a
     * count of 6 gives true, 5 gives false.
     */
    public boolean hasMoreComments() {
        if (comments != null && comments_count > PREVIEW_COMMENTS_COUNT) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return id;
    }

    /**
     * Two cards are equal when their ids match, since hashCode returns the id; no other field is
     * compared.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof CardJson)) {
            return false;
        }

        if (hashCode() == o.hashCode()) {
            return true;
        }

        return false;
    }
}
