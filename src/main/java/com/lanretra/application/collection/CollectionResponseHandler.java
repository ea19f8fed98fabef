/*
 * Passes a fetched collection to the caller's handler first, then stores it in the local provider.
 */
package com.lanretra.application.collection;

import android.content.Context;

import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.json.CollectionJson;
import com.lanretra.framework.network.APIResponseHandler;

public class CollectionResponseHandler extends APIResponseHandler<CollectionJson> {

	public CollectionResponseHandler(Context context, APIResponseHandler<CollectionJson> resultHandler) {
		super(context, resultHandler);
	}

	@Override
	public void onResponse(CollectionJson response) {
		// Because the caller is notified first, code run in that callback sees the provider as it
		// was before this insert.
		super.onResponse(response);

		LanretraProvider.insertCollection(response);
	}

}
