/*
 * Applies a like or unlike to the locally stored collection as soon as the handler is built,
 * before any server reply, and undoes it if the request fails. Each change saves the collection
 * through LanretraProvider and posts an UpdateCollectionEvent for the same id, so views can redraw
 * from the store.
 */
package com.lanretra.application.home.collection;

import android.content.Context;

import com.android.volley.VolleyError;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.events.collection.UpdateCollectionEvent;
import com.lanretra.application.json.CollectionJson;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.network.APIResponseHandler;

public class LikeCollectionResponseHandler extends APIResponseHandler<CollectionJson> {
	private int mCollectionId = -1;
	private boolean mIsLike = false;
	
	public LikeCollectionResponseHandler(Context context, int collectionId, boolean isLike, APIResponseHandler<CollectionJson> delegate) {
		super(context, delegate);
		mCollectionId = collectionId;
		mIsLike = isLike;
		CollectionJson collection = LanretraProvider.getCollection(mCollectionId);
		updateCollectionLikeStatus(collection, mIsLike);
		LanretraEventBus.getInstance().postAsync(new UpdateCollectionEvent(mCollectionId));
	}
	
	private void updateCollectionLikeStatus(CollectionJson collection, boolean isLike) {
		// A collection missing from the store is left alone and nothing is saved.
		if(collection == null) return;
		collection.liked = isLike;
		try {
			// likes_count is a string: "5" becomes "6" on like and "4" on unlike, and "0" stays
			// "0" on unlike. A non-numeric count is kept as it is, while liked is still set and
			// saved.
			int likesCount = Integer.valueOf(collection.likes_count);
			if(isLike) likesCount++;
			else likesCount = Math.max(likesCount-1, 0);
			collection.likes_count = String.valueOf(likesCount);
		} catch(NumberFormatException e) {}
		
		LanretraProvider.insertCollection(collection);
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		super.onErrorResponse(error);
		CollectionJson collection = LanretraProvider.getCollection(mCollectionId);
		// Reverting applies the opposite flag, so a failed like decrements the count and a failed
		// unlike increments it.
		updateCollectionLikeStatus(collection, !mIsLike);
		LanretraEventBus.getInstance().postAsync(new UpdateCollectionEvent(mCollectionId));
	}
}
