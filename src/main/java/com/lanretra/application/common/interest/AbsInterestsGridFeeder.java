/*
 * Loads pages of interests by acting as its own response handler: each request is built from the
 * shared builder with the current page, and each non-empty response advances the page and chains
 * another request, up to three pages per start. An empty or null response marks the feed finished,
 * and errors re-request until the subclass's failure limit is exceeded, when the feed stops and
 * the listener is told.
 */
package com.lanretra.application.common.interest;

import com.android.volley.VolleyError;
import com.lanretra.application.common.IFeeder;
import com.lanretra.application.json.InterestJson;
import com.lanretra.application.service.ILanretraService;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.DefaultAPIRequest;

public abstract class AbsInterestsGridFeeder extends
		APIResponseHandler<InterestJson[]> implements
		IFeeder {
	protected ILanretraService mLanretra = null;
	protected final Object mRequestKey;
	protected AbsInterestGridFeederRequestBuilder mFeedBuilder;
	protected String mLanguageCode = null;
	protected int mPage;
	protected boolean mIsWorking = false;
	protected boolean mHasMoreContents = true;
	protected int mLoadedPageNumberInSession = 0;
	protected DefaultAPIRequest<InterestJson[]> mInterestsListReq = null;
	protected OnFeedCompletedListener mListener = null;
	private int mFailCount = 0;

	public AbsInterestsGridFeeder(
			AbsInterestGridFeederRequestBuilder feedBuilder, Object requestKey,
			String language) {
		mFeedBuilder = feedBuilder;
		mRequestKey = requestKey;
		mPage = getFirstPage();
		mLanguageCode = language;
	}

	public int getPageNo() {
		return mPage;
	}

	@Override
	public boolean hasNoMoreContent() {
		if (!mHasMoreContents)
			return true;
		else
			return false;
	}

	protected abstract int getMaxFailCount();

	protected abstract int getFirstPage();

	@Override
	public void onErrorResponse(VolleyError error) {
		mFailCount++;
		// With a limit of 2, the third consecutive failure stops the feed; earlier ones re-request
		// the same page while working, and any response resets the count.
		if (mFailCount > getMaxFailCount()) {
			stopFeed();
			if (mListener != null)
				mListener.onFeedComplete();
		} else if (mIsWorking) {
			request();
		}
		super.onErrorResponse(error);
	}

	@Override
	public void onResponse(InterestJson[] response) {
		mFailCount = 0;
		// Responses after stopFeed, with the request cleared or canceled or the working flag off,
		// are dropped without reaching the base handler.
		if (mInterestsListReq == null || mInterestsListReq.isCanceled()
				|| !mIsWorking)
			return;
		if (response == null || response.length == 0) {
			stopFeed();
			mHasMoreContents = false;
			if (mListener != null) {
				mListener.onFeedComplete();
			}
			return;
		} else {
			mPage++;
		}

		mLoadedPageNumberInSession++;
		// The counter is reset to 0 on start, so responses 1 and 2 chain a request and the third
		// sets the feed idle: three pages per start.
		if (mLoadedPageNumberInSession < 3) {
			request();
		} else {
			mIsWorking = false;
		}
		super.onResponse(response);
	}

	/**
	 * Each build overwrites the builder's filter, key, page and handler with this feeder's current
	 * values.
	 */
	protected void request() {
		mInterestsListReq = mFeedBuilder.providerFilter(getProviderFilter())
				.feedKey(mRequestKey).page(mPage)
				.handler(this).build();
		mLanretra.request(mInterestsListReq);
	}

	protected void request(DefaultAPIRequest<InterestJson[]> interestsListReq) {
		mInterestsListReq = interestsListReq;
		mLanretra.request(mInterestsListReq);
	}

	@Override
	public void setOnFeedCompletedListener(OnFeedCompletedListener listener) {
		mListener = listener;
	}

	@Override
	public void startFeed(ILanretraService lanretra) {
		// A running feed or a null service ignores the call; a finished feed just reports
		// completion again.
		if (mIsWorking || lanretra == null)
			return;

		if (hasNoMoreContent()) {
			if (mListener != null) {
				mListener.onFeedComplete();
			}
			return;
		}

		mIsWorking = true;
		mLanretra = lanretra;
		mLoadedPageNumberInSession = 0;
		request();
	}

	@Override
	public void stopFeed() {
		// Canceling and clearing the request makes any late response fail the check in onResponse.
		if (mInterestsListReq != null) {
			mInterestsListReq.cancel();
		}
		mInterestsListReq = null;
		mIsWorking = false;
	}
}
