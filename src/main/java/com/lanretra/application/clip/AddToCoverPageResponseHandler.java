/*
 * Updates the locally cached cover-page card list inside the constructor, before any server reply.
 * Clipping puts the card at the head of the list, unclipping removes it, and observers of that
 * list's URI are then notified. The caller's handler is passed on to the parent.
 */
package com.lanretra.application.clip;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.json.CardJson;
import com.lanretra.framework.network.APIResponseHandler;

public class AddToCoverPageResponseHandler extends APIResponseHandler {
    public AddToCoverPageResponseHandler(Context context, String coverPageFilter, int cardId, boolean clip, APIResponseHandler handler) {
        super(context, handler);

        CardJson card = LanretraProvider.getCard(cardId);

        // Nothing changes when the card isn't cached or the user has no cover-page filter.
        if (card != null && !TextUtils.isEmpty(coverPageFilter)) {
            if (clip) {
                LanretraProvider.addToFilteredListHead(coverPageFilter, card);
            } else {
                LanretraProvider.removeFromFilteredList(coverPageFilter, card);
            }

            if (context != null) {
                Uri uri = LanretraProvider.getCardListUri(coverPageFilter);
                context.getContentResolver().notifyChange(uri, null);
            }
        }
    }
}
