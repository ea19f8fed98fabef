package com.lanretra.application.explore;

import android.app.Activity;

import com.lanretra.application.common.collection.AbsCollectionGridFeederRequestBuilder;
import com.lanretra.application.common.collection.AbstractCollectionsListFragment;
import com.lanretra.application.data_provider.LanretraPreference;

/**
 * The collections of the keyword in the "keyword_id" argument, in the default language.
 */
public class ExploreCollectionsFragment extends AbstractCollectionsListFragment {

    private int mKeywordId;
    private String mLanguageCode;

    @Override
    protected Object getFeedKey() {
        // The keyword id becomes the path segment of the collections request.
        return mKeywordId;
    }

    @Override
    protected AbsCollectionGridFeederRequestBuilder getFeedRequestBuilder() {
        return new ExploreCollectionsRequest.Builder(getActivity());
    }

    @Override
    protected String getLanguageCode() {
        return mLanguageCode;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // getInt gives 0 when the key is missing, and keyword 0 asks for collections to discover.
        mKeywordId = getArguments().getInt("keyword_id");
        // Read once on attach, so a later change to the default language applies only after the
        // fragment is attached again.
        mLanguageCode = LanretraPreference.getDefaultLanguageCode(activity);
    }

    @Override
    protected boolean shouldHaveOptionsMenu() {
        return false;
    }
}
