/*
 * Applies a follow or unfollow of a collection locally before the server answers, and reverts it
 * if the request fails. The constructor flips the cached collection's followed flag and follower
 * count and adds the collection to, or removes it from, the following-collections filtered list.
 * It then updates the home cache on a background thread, posts update events and notifies
 * observers of the list URI. onErrorResponse replays the same steps with the opposite flag,
 * reading back the mCollectionId, mFollow and mFilter values that the constructor stored.
 */
package com.lanretra.application.collection;

import android.content.Context;
import android.net.Uri;

import com.android.volley.VolleyError;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.events.collection.UpdateCollectionEvent;
import com.lanretra.application.events.home.UpdateHomeEvent;
import com.lanretra.application.helper.HomeCacheHelper;
import com.lanretra.application.home.collection.HomeCollectionListRequest;
import com.lanretra.application.json.AuthJson;
import com.lanretra.application.json.CollectionJson;
import com.lanretra.framework.BackgroundHandler;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.network.APIResponseHandler;

public class FollowCollectionResponseHandler extends APIResponseHandler {
	/**
	 * Set once in the constructor; onErrorResponse reads it to know which change to undo.
	 */
	private int mCollectionId = -1;
	private boolean mFollow = false;
	private final String mFilter;

	public FollowCollectionResponseHandler(Context context, final int collectionId, final boolean follow,
			APIResponseHandler mInvokerResponseHandler) {
		super(context, mInvokerResponseHandler);
		mCollectionId = collectionId;
		mFollow = follow;
		
		// This one instance is changed in place and then passed to the list and cache calls below;
		// if no collection is cached for the id, updateCollectionFollowStatus does nothing.
		final CollectionJson collectionJson = LanretraProvider.getCollection(mCollectionId);
		
		updateCollectionFollowStatus(collectionJson, mFollow);
		
		mFilter = LanretraProvider.getFollowingCollectionFilter(getContext());
		// Computed here and captured by the background runnable, so the runnable reads no Context
		// itself.
		final String homeCollectionCacheKey = HomeCollectionListRequest.getCacheKey(context);
		
		if (mFollow) {
			LanretraProvider.addToFilteredList(mFilter, collectionJson);
			// The home event is posted after the cache insert inside the same runnable, so
			// listeners refreshing on it see the new entry.
			BackgroundHandler.post(new Runnable() {
				@Override
				public void run() {
					HomeCacheHelper.insertToCache(collectionJson, homeCollectionCacheKey);
					LanretraEventBus.getInstance().postAsync(new UpdateHomeEvent(UpdateHomeEvent.Type.COLLECTION));
				}
			});
		} else {
			LanretraProvider.removeFromFilteredList(mFilter, collectionJson);
			BackgroundHandler.post(new Runnable() {
				@Override
				public void run() {
					HomeCacheHelper.removeFromCache(collectionJson, homeCollectionCacheKey);
					LanretraEventBus.getInstance().postAsync(new UpdateHomeEvent(UpdateHomeEvent.Type.COLLECTION));
				}
			});
		}
		
		// Posted for both directions so views showing this collection re-read the changed flag and
		// count.
		LanretraEventBus.getInstance().postAsync(new UpdateCollectionEvent(mCollectionId));
		Uri uri = LanretraProvider.getCollectionListUri(mFilter);
		// Without a Context no observers are notified, but the local updates above still stand.
		if (context != null) {
			context.getContentResolver().notifyChange(uri, null);
		}
	}

	/**
	 * Applies follow (true) or unfollow (false) to the collection and to the current user's
	 * counter, then stores the collection in the provider. The follower count is a string: "12"
	 * becomes "13" on follow, and unfollow floors at zero, so "0" stays "0". A non-numeric count
	 * is left as is while the flag still changes.
	 */
	private void updateCollectionFollowStatus(CollectionJson item, boolean follow) {
		if (item == null) {
			return;
		}
		item.followed = follow;
		try {
			int numFollowers = Integer.valueOf(item.followers_count);
			if (follow) {
				numFollowers += 1;
			} else {
				numFollowers = Math.max(numFollowers-1, 0);
			}
			item.followers_count = String.valueOf(numFollowers);
		} catch (NumberFormatException e) {
			// ignore
		}
		// Stored even when the count failed to parse, so the new followed flag is kept.
		LanretraProvider.insertCollection(item);
		
		// The user's following counter moves by one in the same direction as the collection's
		// follow state.
		AuthJson user = LanretraInstanceData.getCurrentUser(getContext());
		if (user != null) {
			if (follow) {
				user.following_collections_count = user.following_collections_count + 1;
			} else {
				user.following_collections_count = user.following_collections_count - 1;
			}
		}
	}
	@Override
	public void onErrorResponse(VolleyError error) {
		super.onErrorResponse(error);
		
		// Re-read from the provider; passing !mFollow undoes the earlier flag and count change, so
		// a failed follow takes "13" back to "12".
		final CollectionJson item = LanretraProvider.getCollection(mCollectionId);
		updateCollectionFollowStatus(item, !mFollow);
		
		final String homeCollectionCacheKey = HomeCollectionListRequest.getCacheKey(getContext());
		
		// Mirrors the constructor's branches: a failed unfollow puts the collection back into the
		// filtered list and home cache, and a failed follow removes it.
		if (!mFollow) {
			LanretraProvider.addToFilteredList(mFilter, item);
			BackgroundHandler.post(new Runnable() {
				@Override
				public void run() {
					HomeCacheHelper.insertToCache(item, homeCollectionCacheKey);
					LanretraEventBus.getInstance().postAsync(new UpdateHomeEvent(UpdateHomeEvent.Type.COLLECTION));
				}
			});
		} else {
			LanretraProvider.removeFromFilteredList(mFilter, item);
			BackgroundHandler.post(new Runnable() {
				@Override
				public void run() {
					HomeCacheHelper.removeFromCache(item, homeCollectionCacheKey);
					LanretraEventBus.getInstance().postAsync(new UpdateHomeEvent(UpdateHomeEvent.Type.COLLECTION));
				}
			});
		}
		
		LanretraEventBus.getInstance().postAsync(new UpdateCollectionEvent(mCollectionId));
		Uri uri = LanretraProvider.getCollectionListUri(mFilter);
		Context context = getContext();
		if (context != null) {
			context.getContentResolver().notifyChange(uri, null);
		}
	}
}
