/*
 * Collects the parameters of one feed request in fluent setters and leaves the actual request
 * construction to subclasses through build(). The feeder reuses one builder instance and resets
 * provider filter, feed key, page, language and handler before each build, so those fields always
 * reflect the latest call. Entries added with putParam stay in mParams across builds, and a later
 * put for the same key replaces the earlier value.
 */
package com.lanretra.application.common.collection;

import android.content.Context;

import com.lanretra.application.json.CollectionJson;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.DefaultAPIRequest;

import java.util.HashMap;
import java.util.Map;

public abstract class AbsCollectionGridFeederRequestBuilder {

    protected Context mContext;
    protected Object mFeedKey;
    protected int mPage;
    protected String mLanguageCode;
    protected String mProviderFilter;
    protected APIResponseHandler<CollectionJson[]> mListener;
    protected Map<String, String> mParams = new HashMap<String, String>();

    public AbsCollectionGridFeederRequestBuilder(Context context) {
        mContext = context;
    }

    public abstract DefaultAPIRequest<CollectionJson[]> build();

    public AbsCollectionGridFeederRequestBuilder feedKey(Object feedKey) {
        mFeedKey = feedKey;
        return this;
    }

    /**
     * The simple name of this class becomes the first part of CollectionGridFeeder's provider
     * filter, which keys the stored feed.
     */
    public abstract Class<?> getRequestClass();

    public AbsCollectionGridFeederRequestBuilder handler(APIResponseHandler<CollectionJson[]> handler) {
        this.mListener = handler;
        return this;
    }

    public AbsCollectionGridFeederRequestBuilder languageCode(String languageCode){
        mLanguageCode = languageCode;
        return this;
    }

    public AbsCollectionGridFeederRequestBuilder page(int page) {
        mPage = page;
        return this;
    }

    public AbsCollectionGridFeederRequestBuilder providerFilter(String providerFilter) {
        this.mProviderFilter = providerFilter;
        return this;
    }

    public AbsCollectionGridFeederRequestBuilder putParam(String key, String value) {
        mParams.put(key, value);
        return this;
    }
}
