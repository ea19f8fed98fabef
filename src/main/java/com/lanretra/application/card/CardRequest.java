/*
 * Builds the GET request that fetches one card and stores the reply before notifying the caller.
 * newRequest puts the card path and the stored language into the URL. It wraps the caller's
 * listener in CardResponseHandler, which saves the first card and replaces its recent and popular
 * comments in LanretraProvider. Cached replies get a lifetime that never runs out.
 */
package com.lanretra.application.card;

import android.content.Context;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.lanretra.application.common.network.APIURLBuilder;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.data_provider.LanretraPreference;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.json.CardJson;
import com.lanretra.application.json.CommentJson;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.DefaultAPIRequest;

public class CardRequest extends DefaultAPIRequest<CardJson[]> {

    private CardRequest(String url, APIResponseHandler<CardJson[]> handler) {
        super(Method.GET, url, CardJson[].class, handler);
    }

    public static CardRequest newRequest(Context context, int cardId, APIResponseHandler<CardJson[]> responseListener) {
        LanretraInstanceData.getCurrentUsername(context);
        String languageCode = LanretraPreference.getDefaultLanguageCode(context);

        APIURLBuilder urlBuilder = new APIURLBuilder(context);
        // For card 42 the path is "/api/cards/42".
        urlBuilder.path("/api/cards/" + cardId);
        urlBuilder.language(languageCode);

        CardResponseHandler responseHandler = new CardResponseHandler(context, responseListener);
        return new CardRequest(urlBuilder.toString(), responseHandler);
    }

    @Override
    protected Cache.Entry getCacheEntry(NetworkResponse response) {
        Cache.Entry entry = super.getCacheEntry(response);
        // Never expire the cached card
        entry.ttl = Long.MAX_VALUE;
        return entry;
    }

    /**
     * Runs all storage steps before delegating, so a listener that reads LanretraProvider sees the
     * new card and comments.
     */
    private static class CardResponseHandler extends APIResponseHandler<CardJson[]> {

        public CardResponseHandler(Context context, APIResponseHandler<CardJson[]> responseListener) {
            super(context, responseListener);
        }

        @Override
        public void onResponse(CardJson[] cards) {
            // If data is invalid, just return
            if (cards == null || cards.length == 0) {
                // Returning here skips super.onResponse, so the listener is not notified for an
                // empty or null reply.
                return;
            }

            // Only the first element is used; any further cards in the array are ignored.
            CardJson card = cards[0];

            // Save card
            LanretraProvider.insertCard(card);

            // Update Comment (Delete all connected comment to this card)
            // Save Comment
            LanretraProvider.deleteComments(card.id);

            // Because the card's comments were cleared just before, the stored set equals this
            // reply's lists; a null list leaves that kind empty.
            if (card.comments != null) {
                for (CommentJson comment : card.comments) {
                    LanretraProvider.insertRecentComment(card.id, comment);
                }
            }

            if (card.popular_comments != null) {
                for (CommentJson comment : card.popular_comments) {
                    LanretraProvider.insertPopularComment(card.id, comment);
                }
            }

            super.onResponse(cards); // Notify bind parts its data is loaded.
        }
    }
}
