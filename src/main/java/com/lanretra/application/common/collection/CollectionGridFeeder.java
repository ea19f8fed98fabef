/*
 * Feeds collection pages, with a provider filter made from the request class name, the feed key
 * and the language code; mFeedKey must be non-null because toString() is called on it.
 */
package com.lanretra.application.common.collection;

public class CollectionGridFeeder extends AbsCollectionGridFeeder{

    public CollectionGridFeeder(AbsCollectionGridFeederRequestBuilder builder, Object feedKey, String languageCode) {
        super(builder, feedKey, languageCode);
    }

    @Override
    public String getProviderFilter() {
        // concatenate request class name, feed key and language code
        return mFeederRequestBuilder.getRequestClass().getSimpleName()
                + mFeedKey.toString() + mLanguageCode;
    }

}
