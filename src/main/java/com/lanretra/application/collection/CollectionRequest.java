/*
 * Builds a GET request for one collection by id, in the user's default language. Its response is
 * stored through a CollectionResponseHandler before it reaches the caller's handler.
 */
package com.lanretra.application.collection;

import android.content.Context;

import com.lanretra.application.common.network.APIURLBuilder;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.data_provider.LanretraPreference;
import com.lanretra.application.json.CollectionJson;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.DefaultAPIRequest;

import java.util.Locale;

public class CollectionRequest extends DefaultAPIRequest<CollectionJson> {

	/**
	 * Private, so requests are created only through newRequest, which attaches the storing
	 * handler.
	 */
	private CollectionRequest(String url, APIResponseHandler<CollectionJson> handler) {
		super(Method.GET, url, CollectionJson.class, handler);
	}

	public static CollectionRequest newRequest(Context context, int collectionId, APIResponseHandler<CollectionJson> resultHandler) {
		LanretraInstanceData.getCurrentUsername(context);
		String languageCode = LanretraPreference.getDefaultLanguageCode(context);

		APIURLBuilder builder = new APIURLBuilder(context);
		// %d formats the id with ASCII digits.
		builder.path(String.format(Locale.US, "/api/collections/%d", collectionId));
		// The preferred language code is added through the URL builder.
		builder.language(languageCode);

		CollectionResponseHandler collectionHandler = new CollectionResponseHandler(context, resultHandler);

		return new CollectionRequest(builder.toString(), collectionHandler);
	}

}
