/*
 * Builds requests that clip a card into a collection, unclip it, create a collection, or create
 * one with the card clipped. Each variant wraps the caller's handler in one that also keeps the
 * local provider's lists in step. Clip and unclip use POST or DELETE on the collection-card URL.
 * Both create variants POST to /api/collections with the title as a URL parameter and set
 * PostRetryPolicy.
 */
package com.lanretra.application.clip;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.Request;
import com.lanretra.application.common.network.APIURLBuilder;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.json.CollectionJson;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.DefaultAPIRequest;
import com.lanretra.framework.network.PostRetryPolicy;

import java.util.Locale;

public class ClipCardRequest extends DefaultAPIRequest<CollectionJson> {
    private ClipCardRequest(int method, String uri, APIResponseHandler<CollectionJson> handler) {
        super(method, uri, CollectionJson.class, handler);
    }

    public static ClipCardRequest newRequest(Context context, boolean clip, int collectionId, int cardId, boolean isFirstClip, APIResponseHandler<CollectionJson> handler) {
        APIURLBuilder builder = new APIURLBuilder(context);
        // For collection 7 and card 42 the path is /api/collections/7/cards/42.
        builder.path(String.format(Locale.US, "/api/collections/%d/cards/%d", collectionId, cardId));

        ClipResponseHandler handler2 = new ClipResponseHandler(context, cardId, clip, isFirstClip, handler);
        if (clip) return new ClipCardRequest(Request.Method.POST, builder.toString(), handler2);
        else return new ClipCardRequest(Request.Method.DELETE, builder.toString(), handler2);
    }

    /**
     * 카드 Clip 대상으로 새로운 Collection을 추가하는 요청을 생성
     * @param context
     * @param title 추가하려고 하는 Collection의 제목
     * @param handler
     * @return
     */
    public static ClipCardRequest newRequest(Context context, String title, APIResponseHandler<CollectionJson> handler) {
        // The filter is read when the request is built and captured by the handler below.
        String curatedCollectionFilter = LanretraProvider.getCuratedCollectionFilter(context);

        // Create response handler
        APIResponseHandler<CollectionJson> responseHandler = new APIResponseHandler<CollectionJson>(context, handler) {
            @Override
            public void onResponse(CollectionJson response) {
                if (response != null) {
                    // Caches the new collection, then, when the user has a curated-collection
                    // filter, appends it to that list and notifies observers of its URI.
                    LanretraProvider.insertCollection(response);

                    if (!TextUtils.isEmpty(curatedCollectionFilter)) {
                        LanretraProvider.addToFilteredList(curatedCollectionFilter, response);
                        Uri uri = LanretraProvider.getCollectionListUri(curatedCollectionFilter);
                        Context context = getContext();
                        // getContext() is checked for null, and the notify is skipped when it is
                        // null.
                        if (context != null) {
                            context.getContentResolver().notifyChange(uri, null);
                        }
                    }
                }
                // Reached for a null response too, after any local updates.
                super.onResponse(response);
            }
        };

        APIURLBuilder builder = new APIURLBuilder(context);
        builder.path("/api/collections");
        builder.appendParam("title", title);

        ClipCardRequest request = new ClipCardRequest(Request.Method.POST, builder.toString(), responseHandler);
        request.setRetryPolicy(new PostRetryPolicy());
        return request;
    }

    public static ClipCardRequest newRequest(Context context, int cardId, String title, boolean isFirstClip, APIResponseHandler<CollectionJson> handler) {
        APIURLBuilder builder = new APIURLBuilder(context);
        builder.path("/api/collections");
        builder.appendParam("title", title);
        // card_id rides on the same URL as the title, so one POST carries both.
        builder.appendParam("card_id", String.valueOf(cardId));

        String curatedCollectionFilter = LanretraProvider.getCuratedCollectionFilter(context);
        // Uses the ClipResponseHandler overload that also takes the curated filter, with clip
        // fixed to true.
        ClipResponseHandler handler2 = new ClipResponseHandler(context, curatedCollectionFilter, cardId, true, isFirstClip, handler);

        ClipCardRequest request = new ClipCardRequest(Request.Method.POST, builder.toString(), handler2);
        request.setRetryPolicy(new PostRetryPolicy());
        return request;
    }
}
