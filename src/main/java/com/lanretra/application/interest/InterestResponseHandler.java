/*
 * Wraps another interest handler and writes each successful InterestJson into LanretraProvider
 * before forwarding it unchanged to the wrapped callback.
 */
package com.lanretra.application.interest;

import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.json.InterestJson;
import com.lanretra.framework.network.APIResponseHandler;

public class InterestResponseHandler extends APIResponseHandler<InterestJson> {

    public InterestResponseHandler(final APIResponseHandler<InterestJson> realCallback) {
        super(null, realCallback);
    }

    @Override
    public void onResponse(final InterestJson response) {
        // Inserting before forwarding means the stored data is already in place when the real
        // callback runs.
        LanretraProvider.insertInterest(response);
        super.onResponse(response);
    }

}
