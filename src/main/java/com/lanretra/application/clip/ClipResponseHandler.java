/*
 * Wraps a clip or unclip API call for one card and updates the cached card before the server
 * answers. On construction it flips the card's clipped flag and adjusts its clip count at once. A
 * successful response stores the returned collection and then adds it to the card or removes it,
 * according to the card's current clipped flag. When a filter was given, it also adds the
 * collection to that filtered list and notifies observers of that list's URI. On error it reverts
 * the change only when the update flag was set, posts an update event either way, and then passes
 * the error on.
 */
package com.lanretra.application.clip;

import android.content.Context;
import android.net.Uri;

import com.android.volley.VolleyError;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.events.card.UpdateCardEvent;
import com.lanretra.application.json.CardJson;
import com.lanretra.application.json.CollectionJson;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.network.APIResponseHandler;

public class ClipResponseHandler extends APIResponseHandler<CollectionJson> {

	private boolean mClipped = false;
	private boolean mUpdate = false;
	private int mCardId = -1;
	private String mFilter = null;

	public ClipResponseHandler(Context context, int cardId, boolean clipped, boolean update, APIResponseHandler<CollectionJson> resultHandler) {
		super(context, resultHandler);

		mClipped = clipped;
		mUpdate = update;
		mCardId = cardId;

		init();
	}

	public ClipResponseHandler(Context context, String filter, int cardId, boolean clipped, boolean update, APIResponseHandler<CollectionJson> resultHandler) {
		super(context, resultHandler);

		mClipped = clipped;
		mUpdate = update;
		mCardId = cardId;
		mFilter = filter;

		init();
	}

	/**
	 * Runs from both constructors, so the cached card already shows the requested state while the
	 * request is in flight.
	 */
	private void init() {
		updateCardClipStatus(mCardId, mClipped);
	}

	private void updateCardClipStatus(int cardId, boolean isClipped) {
		CardJson card = LanretraProvider.getCard(cardId);
		if (card == null) {
			return;
		}

		try {
			card.clipped = isClipped;

			// clippings_count is stored as a string, so a non-numeric value throws here, leaving
			// clipped set but the count unchanged; the finally block still posts the update event.
			// For example, "3" becomes "4" when clipping, and "0" stays "0" when unclipping
			// because of the Math.max floor.
			int clippings_count = Integer.valueOf(card.clippings_count);
			if (isClipped) {
				clippings_count = clippings_count + 1;
			} else {
				clippings_count = clippings_count - 1;
				clippings_count = Math.max(clippings_count, 0);
			}

			card.clippings_count = String.valueOf(clippings_count);
		} catch (NumberFormatException e) {
			return;
		} finally {
			LanretraEventBus.getInstance().post(new UpdateCardEvent(card.id));
		}
	}

	private void updateCardCollection(int cardId, CollectionJson collection) {
		CardJson card = LanretraProvider.getCard(cardId);
		if (card == null) {
			return;
		}

		// Reads the card's flag as set at construction, or as reverted, rather than mClipped, so
		// the collection change follows the card as it stands when the response arrives.
		if (card.clipped) {
			CardJson.SimpleCollection collect = new CardJson.SimpleCollection();
			collect.id = collection.id;
			collect.image_url = collection.cover_page_url;
			collect.title = collection.title;

			card.addCollection(collect);
		} else {
			card.removeCollection(collection.id);
		}

		LanretraEventBus.getInstance().post(new UpdateCardEvent(card.id));
	}

	@Override
	public void onResponse(CollectionJson response) {
		if (response != null) {
			LanretraProvider.insertCollection(response);

			// We need to change the cover of card when we clip/unclip a card.
			updateCardCollection(mCardId, response);

			// To update the collection status in signed-in user.
			if (mFilter != null && mFilter.length() > 0) {
				LanretraProvider.addToFilteredList(mFilter, response);
				Uri uri = LanretraProvider.getCollectionListUri(mFilter);
				Context c = getContext();
				if (c != null) {
					c.getContentResolver().notifyChange(uri, null);
				}
			}
		}

		super.onResponse(response);
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// Reverting reapplies the opposite state, which also undoes the count change; a count
		// floored at zero on unclip rises by one when reverted.
		if (mUpdate) {
			updateCardClipStatus(mCardId, !mClipped);
		}

		LanretraEventBus.getInstance().postAsync(new UpdateCardEvent(mCardId));

		super.onErrorResponse(error);
	}

}
