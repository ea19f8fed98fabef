/*
 * Shows a list of collections on the discover screen, built on the shared collections list
 * fragment. The base class pulls its feed settings from the overrides here: a fixed key of 0, an
 * explore-collections request builder, and a language code. That language code is read once in
 * onCreate from the default language preference. Followed collections are hidden before the base
 * view is built, and the action bar shows an up icon and a titled header without the home icon.
 */
package com.lanretra.application.home.discover;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.ActionBar;
import com.lanretra.android.R;
import com.lanretra.application.common.collection.AbsCollectionGridFeederRequestBuilder;
import com.lanretra.application.common.collection.AbstractCollectionsListFragment;
import com.lanretra.application.data_provider.LanretraPreference;
import com.lanretra.application.explore.ExploreCollectionsRequest;

public class DiscoverCollectionsFragment extends AbstractCollectionsListFragment implements View.OnClickListener {

    private String mLanguageCode;

    @Override
    protected Object getFeedKey() {
        // The key is the constant 0 rather than a username, so this feed is not tied to the
        // signed-in user.
        return 0;
    }

    @Override
    protected AbsCollectionGridFeederRequestBuilder getFeedRequestBuilder() {
        return new ExploreCollectionsRequest.Builder(getActivity());
    }

    @Override
    protected String getLanguageCode() {
        // Holds null until onCreate has run, since the field is only assigned there.
        return mLanguageCode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once per fragment instance, so a language change made while the fragment exists is
        // not picked up.
        mLanguageCode = LanretraPreference.getDefaultLanguageCode(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set before handing off to the base class, which builds the view this flag applies to.
        hideFollowedCollections(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void onInitActionBar(ActionBar actionBar) {
        super.onInitActionBar(actionBar);
        showActionbarUpIcon();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setTitle(getStringWithoutException(R.string.discover_collections));
    }

    @Override
    public boolean sendGAView() {
        sendGAView("Discovery_Collections");
        return true;
    }

}
