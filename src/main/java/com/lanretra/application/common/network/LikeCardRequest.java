/*
 * Builds a request that toggles a cached card's like state. It reads the card's current liked flag
 * and picks a POST to the likes/new path to like it, or a DELETE on the likes path to unlike it.
 * The caller's handler is wrapped in a LikeCardResponseHandler that is told which way the toggle
 * went, and an analytics event is sent before the request is returned.
 */
package com.lanretra.application.common.network;

import android.content.Context;

import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.helper.LanretraGoogleAnalyticsHelper;
import com.lanretra.application.json.CardJson;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.DefaultAPIRequest;

import java.util.Locale;

public class LikeCardRequest extends DefaultAPIRequest<CardJson> {

    private LikeCardRequest(int method, String url, APIResponseHandler<CardJson> handler) {
        super(method, url, CardJson.class, handler);
    }

    public static LikeCardRequest newRequest(Context context, int cardId, APIResponseHandler<CardJson> handler) {
        // When the provider has no card for this id, the method returns null with no request and
        // no analytics event, so callers must check for null.
        CardJson cardJson = LanretraProvider.getCard(cardId);
        if (cardJson == null) {
            return null;
        }

        // The target state is the opposite of the stored flag: liked true gives isLike false,
        // which selects the DELETE branch.
        boolean isLike = !cardJson.liked;

        APIResponseHandler<CardJson> responseHandler = new LikeCardResponseHandler(context, cardId, isLike, handler);

        APIURLBuilder urlBuilder = new APIURLBuilder(context);
        LikeCardRequest request;
        LanretraGoogleAnalyticsHelper.EventName eventName;
        if (isLike) {
            // Locale.US keeps the card id formatted with ASCII digits whatever the device locale
            // is.
            urlBuilder.path(String.format(Locale.US, "/api/cards/%d/likes/new", cardId));
            request = new LikeCardRequest(Method.POST, urlBuilder.toString(), responseHandler);
            eventName = LanretraGoogleAnalyticsHelper.EventName.CardLike;
        } else {
            urlBuilder.path(String.format(Locale.US, "/api/cards/%d/likes", cardId));
            request = new LikeCardRequest(Method.DELETE, urlBuilder.toString(), responseHandler);
            eventName = LanretraGoogleAnalyticsHelper.EventName.CardUnLike;
        }
        // The event fires when the request is built, before any response arrives.
        LanretraGoogleAnalyticsHelper.sendEvent(LanretraGoogleAnalyticsHelper.EventCategory.AndroidUserAction,
                LanretraGoogleAnalyticsHelper.EventAction.ButtonPressOneTime, eventName);
        return request;
    }
}
