/*
 * Feeder for responses that are a plain card array; each response goes to the base onResponse
 * first and then to handleResponse.
 */
package com.lanretra.application.common.feed;

import com.lanretra.application.json.CardJson;

public class CardFeeder extends AbsCardFeeder<CardJson[]> {

	public CardFeeder(Object feedKey, String cardProviderFilter, String languageCode,
			CardFeedType feedType, String specifier,
			CardSortOption sortOption) {
		super(feedKey, cardProviderFilter, languageCode, feedType, specifier, sortOption);
	}
	
	@Override
	public void onResponse(CardJson[] response) {
		super.onResponse(response);
		handleResponse(response);
	}
}
