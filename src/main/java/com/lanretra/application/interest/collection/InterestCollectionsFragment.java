/*
 * Shows the collections of one party, with loading and listing left to
 * AbstractCollectionsListFragment. The subclass supplies the party id as feed key, a request
 * builder and a language code, all read from its arguments in onAttach. While started it is
 * registered on the event bus. It drops adapter images when hidden and rebinds rows when shown
 * again.
 */
package com.lanretra.application.interest.collection;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.lanretra.android.R;
import com.lanretra.application.common.IScrollable;
import com.lanretra.application.common.InterestHeaderScrollHelper;
import com.lanretra.application.common.collection.AbsCollectionGridFeederRequestBuilder;
import com.lanretra.application.common.collection.AbstractCollectionsListFragment;
import com.lanretra.application.data_provider.LanretraPreference;
import com.lanretra.framework.LanretraEventBus;

public class InterestCollectionsFragment extends AbstractCollectionsListFragment
        implements
        View.OnClickListener,
        IScrollable, InterestHeaderScrollHelper.OnHeaderHeightChangeListener {

    private int mInterestId;

    private String mLanguageCode;

    @Override
    protected Object getFeedKey() {
        // The party id becomes the builder's feed key, which ends up in the request path.
        return mInterestId;
    }

    @Override
    protected AbsCollectionGridFeederRequestBuilder getFeedRequestBuilder() {
        return new InterestCollectionsRequest.Builder(getActivity());
    }

    @Override
    protected String getLanguageCode() {
        return mLanguageCode;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        final Bundle args = getArguments();
        // Requires non-null arguments; a missing "party_id" reads as 0.
        mInterestId =
                args.getInt("party_id");

        mLanguageCode =
            args.getString("language_code");

        // Falls back to the stored default language when none was passed.
        if (mLanguageCode == null) {
            mLanguageCode =
                    LanretraPreference.getDefaultLanguageCode(activity);
        }
    }

    @Override
    public void onHeaderHeightChanged(int offset, int height) {
        // Forwards header height changes only when the helper has been set.
        if (mInterestHeaderHelper != null) {
            mInterestHeaderHelper.onHeaderHeightChanged(offset, height);
        }
    }

    @Override
    protected void onInvisible() {
        super.onInvisible();
        if (mAdapter != null) {
            // Releases images while the list is hidden; onVisible notifies the adapter so rows
            // rebind.
            mAdapter.clearAllImages();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration in onStart is paired with unregistration in onStop, so events arrive only
        // while started.
        LanretraEventBus.getInstance().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        LanretraEventBus.getInstance().unregister(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setNoContentsText(getStringWithoutException(R.string.interest_collection_list_empty));
    }

    @Override
    protected void onVisible() {
        super.onVisible();
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void scrollToTop() {
        // Smooth scrolling may stop short, so after 400 ms the list jumps to position 0; isAdded
        // skips the jump once the fragment is detached.
        mListView.smoothScrollToPosition(0);
        mListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    mListView.setSelection(0);
                }
            }
        }, 400);
    }

    @Override
    protected boolean shouldHaveOptionsMenu() {
        return false;
    }

}
