/*
 * Adapts a collection to the home grid item interface, keeping only its id, name, cover url and an
 * unread count.
 */
package com.lanretra.application.json;

public class HomeCollectionJson implements HomeGridItemProvider {
    public int collection_id;
    public String name;
    public String cover_page_url;
    public int unread_count;

    /**
     * Copies the id, title and cover url from the given collection and starts the unread count at
     * 0; the argument must be non-null.
     */
    public static HomeCollectionJson fromCollectionJson(CollectionJson collectionJson) {
        HomeCollectionJson homeCollectionJson = new HomeCollectionJson();
        homeCollectionJson.collection_id = collectionJson.id;
        homeCollectionJson.name = collectionJson.title;
        homeCollectionJson.cover_page_url = collectionJson.cover_page_url;
        homeCollectionJson.unread_count = 0;

        return homeCollectionJson;
    }

    @Override
    public int getId() {
        return collection_id;
    }

    /**
     * Always returns null; the collection title is held in name and is not exposed through this
     * interface.
     */
    @Override
    public String getTitleInLanguage() {
        return null;
    }

    @Override
    public String getCoverUrl() {
        return cover_page_url;
    }

    @Override
    public int getUnreadCount() {
        return unread_count;
    }
}
