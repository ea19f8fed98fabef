/*
 * Adapts the generic card feeder to paged responses: after the base handler sees a response, its
 * paging cursor is saved for the next request and its data is passed on for processing.
 */
package com.lanretra.application.common.feed;

import com.lanretra.application.json.PagingFeedJson;

public class PageCardFeeder extends AbsCardFeeder<PagingFeedJson> {
	public PageCardFeeder(Object requestKey, String channelID, String languageCode, CardFeedType feedType, String category,
                          CardSortOption mCardSortOption) {
		super(requestKey, channelID, languageCode, feedType, category, mCardSortOption);
	}
	
	private String getLastSequence(PagingFeedJson response) {
		try {
			// A null response, paging or before throws and yields null, so a missing cursor is
			// stored as null.
			return response.paging.before.sequence;
		} catch (NullPointerException e) {
			return null;
		}
	}

	@Override
	public void onResponse(PagingFeedJson response) {
		super.onResponse(response);
		setLastSequence(getLastSequence(response));
		handleResponse(response == null ? null : response.data);
	}
}
