/*
 * Handles an array of cards. It stores each card in the provider, merges the array into the list
 * for its filter, notifies observers of that list's URI and then passes the response to the base
 * handler. When replace is true, a CardReplacer is used in place of the merger that was passed in.
 */
package com.lanretra.application.common.feed;

import android.content.Context;
import android.net.Uri;

import com.lanretra.application.card_merger.CardReplacer;
import com.lanretra.application.card_merger.ICardsMerger;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.json.CardJson;
import com.lanretra.framework.StringHelper;
import com.lanretra.framework.network.APIResponseHandler;

public class FeedResponseHandler extends APIResponseHandler<CardJson[]> {

	private final String mFilter;
	private final ICardsMerger mMerger;

	public FeedResponseHandler(final Context context, final String filter, boolean replace, ICardsMerger merger, final APIResponseHandler<CardJson[]> responseHandler) {
		super(context, responseHandler);
		mFilter = filter;
		if (replace) {
			merger = new CardReplacer();
		}
		mMerger = merger;
	}

	@Override
	public void onResponse(CardJson[] response) {
		if (response != null) {
            for (CardJson card : response) {
                // Titles are trimmed, and runs of three or more line breaks become two, before
                // each card is inserted.
                card.title = StringHelper.trimWhiteSpacesAndLineBreaks(card.title);
                card.title = StringHelper.replaceThreeTimesOrMoreLineBreaksToTwo(card.title);
                LanretraProvider.insertCard(card);
            }
		}

		// The merge runs even when the response is null; with a null filter nothing is merged or
		// notified.
		if (mFilter != null) {
			LanretraProvider.mergeCardsToFilteredList(mFilter, response, mMerger);
			Uri uri = LanretraProvider.getCardListUri(mFilter);

			Context context = getContext();

			// Without a context the merge still happens, but observers are not notified.
			if (context != null)
				context.getContentResolver().notifyChange(uri, null);
		}
		
		super.onResponse(response);
	}
}
