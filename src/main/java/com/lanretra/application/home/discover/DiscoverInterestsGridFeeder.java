/*
 * Pages discover interests into the interest grid, fetching a suggested-interests list before the
 * first regular page. On the first startFeed call, the suggested request's handler stores every
 * returned interest and adds each one not yet joined to the filtered list for getProviderFilter.
 * It then posts an InterestLoadedEvent with that added count, notifies content observers of the
 * list URI, and calls request() to continue with the paged discover requests. Each regular page
 * response posts an event carrying its item count. The Context is held weakly, so observer
 * notification is skipped once it has been collected.
 */
package com.lanretra.application.home.discover;

import android.content.Context;
import android.net.Uri;

import com.android.volley.VolleyError;
import com.lanretra.application.common.interest.AbsInterestsGridFeeder;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.events.interest.InterestLoadedEvent;
import com.lanretra.application.json.InterestJson;
import com.lanretra.application.service.ILanretraService;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.network.APIResponseHandler;

import java.lang.ref.WeakReference;

public class DiscoverInterestsGridFeeder extends AbsInterestsGridFeeder {

	/**
	 * Held weakly so the feeder does not keep the activity alive. If it is gone, the change
	 * notification is skipped and a null context is passed when building the suggested request.
	 */
	private final WeakReference<Context> mContextRef;
	private final String mUsername;
	private final String mLanguageCode;

	public DiscoverInterestsGridFeeder(Context context, String accessToken,
			String languageCode) {
		super(new DiscoverInterestsRequest.Builder(context), accessToken, languageCode);
		// The token string doubles as the username in the suggested URL and in the provider
		// filter.
		mUsername = accessToken;
		mLanguageCode = languageCode;
		mContextRef = new WeakReference<Context>(context);
	}

	private final APIResponseHandler<InterestJson[]> mFacebookRequestListener = new APIResponseHandler<InterestJson[]>()
	{

		@Override
		public void onResponse(InterestJson[] response) {
			super.onResponse(response);
			// Counts only interests the user has not joined. Joined ones are still stored by
			// insertInterest but are not added to the discover list.
			int newAdded = 0;
			for (InterestJson interest : response) {
				LanretraProvider.insertInterest(interest);
                if (!interest.joined) {
                    LanretraProvider.addToFilteredList(getProviderFilter(), interest);
                    newAdded++;
                }
			}

			LanretraEventBus.getInstance().postAsync(new InterestLoadedEvent(newAdded));
			Uri uri = LanretraProvider.getInterestListUri(getProviderFilter());
			Context context = mContextRef.get();
			if (context != null) {
				context.getContentResolver().notifyChange(uri, null);
			}

			// call actual request
			request();
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			super.onErrorResponse(error);
			// A failed suggested load still moves on to the regular paged requests, then reports 0
			// new items.
			request();
			LanretraEventBus.getInstance().post(new InterestLoadedEvent(0));
		}
	};

	@Override
	protected int getMaxFailCount() {
		return 10;
	}

	@Override
	public void startFeed(ILanretraService lanretra) {
		// Returns early while a load is running, without a service, or once paging has ended, so
		// overlapping calls do not start a second session.
		if (mIsWorking || lanretra == null || hasNoMoreContent())
			return;

		mIsWorking = true;
		mLanretra = lanretra;
		mLoadedPageNumberInSession = 0;
		// mPage stays at 0 (the first page here) only until the first session, so the suggested
		// request is sent once per feeder.
		if (mPage == 0) {
			// load suggested
			request(
					FacebookSuggestedInterestsRequest.newRequest(mContextRef.get(), mUsername, mLanguageCode, mFacebookRequestListener));
			// Moving to 1 keeps later startFeed calls from repeating the suggested request.
			mPage = 1;
		}

		request();
	}

	@Override
	protected int getFirstPage() {
		return 0;
	}

	@Override
	public void onResponse(InterestJson[] response) {
		super.onResponse(response);
		// Posts the raw page size, including interests already joined, unlike the suggested
		// handler's count.
		LanretraEventBus.getInstance().post(new InterestLoadedEvent(response.length));
	}

	@Override
	public String getProviderFilter() {
		// Scopes stored interests by user and language. For example, username "u1" with language
		// "en" gives "discover_u1_en".
		return "discover_" + mUsername + "_" + mLanguageCode;
	}

}
