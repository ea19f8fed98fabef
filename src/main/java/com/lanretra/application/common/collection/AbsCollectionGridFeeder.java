/*
 * Pages through a collection feed from the server, acting as its own response handler. startFeed
 * begins a session that loads up to three consecutive pages, sending the next request only after
 * the previous one succeeds, and then reports completion through the listener. An empty or null
 * page marks the feed as exhausted. Failed requests are retried at once until more than ten fail
 * in a row. stopFeed cancels the pending request and ends the session, and the mPage counter
 * carries across sessions.
 */
package com.lanretra.application.common.collection;

import com.android.volley.VolleyError;
import com.lanretra.application.common.IFeeder;
import com.lanretra.application.json.CollectionJson;
import com.lanretra.application.service.ILanretraService;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.DefaultAPIRequest;

public abstract class AbsCollectionGridFeeder extends APIResponseHandler<CollectionJson[]> implements IFeeder {
    protected AbsCollectionGridFeederRequestBuilder mFeederRequestBuilder;
    protected final Object mFeedKey;
    protected String mLanguageCode = "";
    /**
     * Set by startFeed; request() needs it, so request() must not run before the first accepted
     * startFeed.
     */
    protected ILanretraService mLanretra = null;
    protected boolean mIsWorking = false;
    /**
     * Counts consecutive failures; only a successful response resets it, so stopping and starting
     * again does not clear it.
     */
    protected int mFailCount;
    protected DefaultAPIRequest<CollectionJson[]> mCollectionGridReq = null;
    protected IFeeder.OnFeedCompletedListener mListener = null;
    protected boolean mHasMoreContents = true;
    /**
     * Pages loaded since the last startFeed; when it reaches 3, the session ends without
     * exhausting the feed.
     */
    protected int mLoadedPageNumberInSession = 0;

    public int getPageNo() {
        return mPage;
    }

    /**
     * 서버로부터 받아온 페이징 begin
     */
    protected int mPage = 1;

    public AbsCollectionGridFeeder(AbsCollectionGridFeederRequestBuilder builder, Object feedKey, String languageCode) {
        super();
        mFeederRequestBuilder = builder;
        mFeedKey = feedKey;
        mLanguageCode = languageCode;
    }

    @Override
    public void setOnFeedCompletedListener(IFeeder.OnFeedCompletedListener listener) {
        mListener = listener;
    }

    @Override
    public void startFeed(ILanretraService lanretra) {
        // Calls made while a session is running, or with no service, are dropped without any
        // callback.
        if (mIsWorking || lanretra == null) {
            return;
        }
        if (hasNoMoreContent() == true) {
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
    public boolean hasNoMoreContent() {
        return mHasMoreContents == false ? true : false;
    }

    @Override
    public void stopFeed() {
        if (mCollectionGridReq != null) {
            mCollectionGridReq.cancel();
        }
        mCollectionGridReq = null;
        mLoadedPageNumberInSession = 0;
        mIsWorking = false;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        mFailCount++;
        // The eleventh consecutive failure ends the session and reports completion, so the caller
        // stops waiting.
        if (mFailCount > 10) {
            stopFeed();
            if (mListener != null) { mListener.onFeedComplete(); }
            return;
        }

        if (!mIsWorking) {
            return;
        }
        if (mPage == 0) {
            onFirstRequestIsErrored();
        }

        // Retries the same page right away, because mPage only advances on success.
        request();
    }

    protected void onFirstRequestIsErrored() {

    }

    @Override
    public void onResponse(CollectionJson[] response) {
        super.onResponse(response);
        mFailCount = 0;

        // Ignores responses that arrive after their request was cancelled or after stopFeed
        // cleared mIsWorking.
        if (mCollectionGridReq != null && mCollectionGridReq.isCanceled() == true) {
            return;
        }
        if (mIsWorking == false) {
            return;
        }
        if (hasNoMoreContent() == true) {
            if (mListener != null) {
                mListener.onFeedComplete();
            }
        } else if (response == null || response.length == 0) {
            stopFeed();
            mHasMoreContents = false;
            if (mListener != null) {
                mListener.onFeedComplete();
            }
        } else {
            if (mPage == 0) {
                onFirstRequestIsFinished(response);
            }

            // A non-empty page advances the page number. The session then chains another request,
            // giving three in a row: session counts 1 and 2 request again, and 3 ends the session.
            mPage++;
            mLoadedPageNumberInSession++;

            if (mLoadedPageNumberInSession < 3) {
                request();
            } else {
                mIsWorking = false;
                if (mListener != null) {
                    mListener.onFeedComplete();
                }
            }
        }
    }

    protected void onFirstRequestIsFinished(CollectionJson[] response) {
        //override when you need
    }

    /**
     * Builds the request from the current page and registers this feeder as the handler. mLanretra
     * must already be set by startFeed.
     */
    protected void request() {
        mCollectionGridReq = mFeederRequestBuilder
                .providerFilter(getProviderFilter())
                .feedKey(mFeedKey)
                .page(mPage)
                .languageCode(mLanguageCode)
                .handler(this)
                .build();

        mLanretra.request(mCollectionGridReq);
    }

    /**
     * Lets a subclass send a request it built itself while keeping it in mCollectionGridReq, so
     * stopFeed can still cancel it.
     */
    protected void request(DefaultAPIRequest<CollectionJson[]> req) {
        mCollectionGridReq = req;
        mLanretra.request(mCollectionGridReq);
    }
}
