/*
 * Stores each interest from a list response in LanretraProvider and in the list for its filter,
 * notifies that list's URI, and then passes the array on to the wrapped handler.
 */
package com.lanretra.application.common.interest;

import android.content.Context;
import android.net.Uri;

import com.lanretra.application.common.SPPendingJob;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.json.InterestJson;
import com.lanretra.framework.network.APIResponseHandler;

public class InterestsListResponseHandler extends APIResponseHandler<InterestJson[]>
{
    private String mFilter = null;
    public InterestsListResponseHandler(Context context, String filter, APIResponseHandler<InterestJson[]> responseHandler) {
        super(context, responseHandler);
        mFilter = filter;
    }

    @Override
    public void onResponse(InterestJson[] interests) {
        for(InterestJson interestJson : interests) {
            // An interest recorded as joined in SPPendingJob is stored as joined even when the
            // response says otherwise.
            if (SPPendingJob.getInstance().containsInterest(interestJson.id)) {
                interestJson.joined = true;
            }
            LanretraProvider.insertInterest(interestJson);
            LanretraProvider.addToFilteredList(mFilter, interestJson);
        }

        Uri uri = LanretraProvider.getInterestListUri(mFilter);
        final Context context = getContext();
        // When the context is gone the notify is skipped, though the interests have already been
        // stored and are still forwarded.
        if (context != null) {
            context.getContentResolver().notifyChange(uri, null);
        }

        super.onResponse(interests);
    }
}
