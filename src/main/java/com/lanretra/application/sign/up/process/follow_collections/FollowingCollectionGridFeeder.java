/*
 * Pages collections for the follow step in two stages, both sent with the interest ids held by
 * SPPendingJob. While mPage is 0, request() sends a top-collections request. After that, it sends
 * regular collection pages, but only while mHasMoreContents is true. Both stages share one
 * provider filter, built from TopCollectionsRequest's simple name plus the username, so their
 * results land under the same key. A failed first request moves mPage to 1, and a finished one
 * reports its result count to a sectioned listener.
 */
package com.lanretra.application.sign.up.process.follow_collections;

import android.content.Context;

import com.lanretra.application.common.IFeeder;
import com.lanretra.application.common.SPPendingJob;
import com.lanretra.application.common.collection.AbsCollectionGridFeeder;
import com.lanretra.application.common.collection.AbsCollectionGridFeederRequestBuilder;
import com.lanretra.application.json.CollectionJson;
import com.lanretra.framework.network.DefaultAPIRequest;

public class FollowingCollectionGridFeeder extends AbsCollectionGridFeeder {

    private final String mInterestIdsWithCommas;
    private static int EXPLORE_ALL;
    private String mProviderFilterSuffix;

    private AbsCollectionGridFeederRequestBuilder mFirstRequestBuilder;

	public FollowingCollectionGridFeeder(Context context, String username) {
		super(new CollectionsRequest.Builder(context), 0, null);
        // Starting at page 0 makes the first request() call go to the top-collections builder.
        mPage = 0;
        mProviderFilterSuffix = username;
        mFirstRequestBuilder = new TopCollectionsRequest.Builder(context);
        // Interest ids are read once here, so later changes in the pending job do not reach this
        // feeder's requests.
        mInterestIdsWithCommas = SPPendingJob.getInstance().getInterestIdsWithCommas();
	}

    private void requestAfterFirstTime() {
        DefaultAPIRequest<CollectionJson[]> request = mFeederRequestBuilder.providerFilter(getProviderFilter())
                .feedKey(mFeedKey)
                .page(mPage)
                .languageCode(mLanguageCode)
                .putParam("parties[]", mInterestIdsWithCommas)
                .handler(this)
                .build();
        request(request);
    }

    private void requestFirstTime() {
        // The first stage fixes page 0 and sends no feed key or language; TopCollectionsRequest
        // sets its own language from preferences.
        DefaultAPIRequest<CollectionJson[]> request = mFirstRequestBuilder.providerFilter(getProviderFilter())
                .feedKey(null)
                .page(0)
                .languageCode(null)
                .putParam("parties[]", mInterestIdsWithCommas)
                .handler(this)
                .build();
        request(request);
    }

    @Override
    public String getProviderFilter() {
        // With username "u1" this yields "TopCollectionsRequestu1", the key the fragment and
        // adapter also use for the provider URI.
        return mFirstRequestBuilder.getRequestClass().getSimpleName() + mProviderFilterSuffix;
    }

    @Override
    protected void onFirstRequestIsErrored() {
        // Setting page 1 makes request() fall through to the regular paged requests instead of
        // retrying top collections.
        mPage = 1;
    }

    @Override
    protected void onFirstRequestIsFinished(CollectionJson[] jsons) {
        // The count of top collections becomes the adapter's section boundary in the fragment's
        // listener.
        if (mListener != null && mListener instanceof OnSectionedFeedCompletedListener) {
            ((OnSectionedFeedCompletedListener) mListener).onFirstSecetionFeedCompleted(jsons.length);
        }
    }

    @Override
    protected void request() {
        if (mPage == 0) {
            requestFirstTime();
        } else if (mHasMoreContents) {
            requestAfterFirstTime();
        }
    }

    /**
     * Extends the plain completion listener with a callback that carries the size of the first
     * section.
     */
    public static interface OnSectionedFeedCompletedListener extends IFeeder.OnFeedCompletedListener {
        public void onFirstSecetionFeedCompleted(int sectionChildNumber);
    }

}
