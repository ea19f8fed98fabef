/*
 * Processes the explore list response before passing it on. Each received ExploreJson is stored
 * through LanretraProvider. When a filter is set, each one is also added to that filter's list,
 * and observers of the filter's keyword URI are notified. A LoadedExploreEvent is then posted on
 * the event bus, and the data goes to the superclass, which was given the wrapped handler.
 */
package com.lanretra.application.main.side_menu;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.json.ExploreJson;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.network.APIResponseHandler;

public class ExploreListResponseHandler extends APIResponseHandler<ExploreJson[]> {
    /**
     * Key of the filtered list; ExploreListRequest passes the language code here. When null, items
     * are only inserted and no URI is notified.
     */
    private final String mFilter;

    public ExploreListResponseHandler(Context context, String filter,
                                      APIResponseHandler<ExploreJson[]> handler) {
        super(context, handler);

        mFilter = filter;
    }

    @Override
    public void onResponse(ExploreJson[] data) {
        final ExploreJson[] exploreList = data;

        if (exploreList != null) {
            for (ExploreJson explore : exploreList) {
                LanretraProvider.insertExplore(explore);
            }
        }

        if (mFilter != null && exploreList != null) {
            for (ExploreJson explore : exploreList) {
                LanretraProvider.addToFilteredList(mFilter, explore);
            }

            Uri exploreFilterUri = LanretraProvider.getKeywordListUri(mFilter);
            final Context context = getContext();
            // With no context the change notification is skipped, but the items are already
            // stored.
            if (context != null) {
                ContentResolver cr = context.getContentResolver();
                cr.notifyChange(exploreFilterUri, null);
            }
        }

        // Runs even when data is null, so listeners learn the load finished although nothing was
        // stored.
        LanretraEventBus.getInstance().post(new LoadedExploreEvent());
        super.onResponse(data);
    }
}
