/*
 * Handles a paged response whose cards are in its data field. It stores each card in the provider,
 * merges them into the list for its filter and notifies that list's URI before the base handler
 * sees the response. When replace is true, a CardReplacer is used in place of the merger that was
 * passed in.
 */
package com.lanretra.application.common.feed;

import android.content.Context;
import android.net.Uri;

import com.lanretra.application.card_merger.CardReplacer;
import com.lanretra.application.card_merger.ICardsMerger;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.json.CardJson;
import com.lanretra.application.json.PagingFeedJson;
import com.lanretra.framework.StringHelper;
import com.lanretra.framework.network.APIResponseHandler;

public class HomeFeedResponseHandler extends APIResponseHandler<PagingFeedJson> {

	private final String mFilter;
	private final ICardsMerger mMerger;

	public HomeFeedResponseHandler(final Context context, final String filter, boolean replace, ICardsMerger merger, final APIResponseHandler<PagingFeedJson> responseHandler) {
		super(context, responseHandler);
		mFilter = filter;
		if (replace) {
			merger = new CardReplacer();
		}
		mMerger = merger;
	}

	@Override
	public void onResponse(PagingFeedJson response) {

		// A null response or null data skips inserting, merging and notifying, but the base
		// onResponse below is still called.
		if (response != null && response.data != null) {
			for (CardJson card : response.data) {
				// Titles are trimmed, and runs of three or more line breaks become two, before
				// each card is inserted.
				card.title = StringHelper.trimWhiteSpacesAndLineBreaks(card.title);
				card.title = StringHelper.replaceThreeTimesOrMoreLineBreaksToTwo(card.title);
				LanretraProvider.insertCard(card);
			}

			if (mFilter != null) {
				LanretraProvider.mergeCardsToFilteredList(mFilter, response.data, mMerger);
				Uri uri = LanretraProvider.getCardListUri(mFilter);

				Context context = getContext();

				if (context != null) {
					context.getContentResolver().notifyChange(uri, null);
				}
			}
		}
		
		super.onResponse(response);
	}
}
