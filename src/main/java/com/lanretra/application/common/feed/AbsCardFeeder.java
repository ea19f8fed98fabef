/*
 * Pages through a server card feed in batches and acts as the response handler for the requests it
 * sends. startFeed sends a request that the FeedRequestCreatable builds from the current cursor
 * (last id, page and sequence). Each non-empty response moves the cursor and chains the next
 * request until MAX_REQUEST_COUNT responses have arrived or an empty page ends the feed, and both
 * cases call the listener's onFeedComplete. Failures retry at once while the feeder is working,
 * and refreshFeed resets the cursor and marks the next request as a refresh. A
 * FeedRequestCreatable must be set before startFeed, since requestFeed calls it without a check.
 */
package com.lanretra.application.common.feed;

import com.android.volley.VolleyError;
import com.lanretra.application.json.CardJson;
import com.lanretra.application.service.LanretraService;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.DefaultAPIRequest;

public abstract class AbsCardFeeder<T> extends APIResponseHandler<T> {
    
    /**
     * Snapshot of the feeder's state handed to FeedRequestCreatable for one request.
     */
    public static class CardFeedParams {
        public CardFeedType cardFeedType;
        public String filter;
        public Object feedKeyObj;
        public int count;
        public int last_id;
        public int last_page;
        public String last_sequence;
        public String language_code;
        public String userName;
        public String sortOption;
        public boolean refresh;

        @Override
        public String toString() {
            // Requires cardFeedType and feedKeyObj to be non-null, as both are dereferenced.
            return String.format("%s: %s [%d, %d, %s, %d][%s]", cardFeedType.name(), feedKeyObj.toString(), count, last_id, last_sequence, last_page, language_code);
        }
    }

    public static interface FeedRequestCreatable<T> {
        public DefaultAPIRequest<T> createFeedRequest(final CardFeedParams params, final APIResponseHandler<T> responseHandler);
    }

    /**
     * onRefreshComplete fires on the first successful response after refreshFeed; onFeedComplete
     * fires when a batch ends, when the feed runs out, or when startFeed finds nothing left.
     */
    public static interface OnFeedCompletedListener {
        public void onFeedComplete();
        public void onRefreshComplete();
    }
    
    private static final int MAX_REQUEST_COUNT = 4;
    private final static int REQUEST_CARD_COUNT = 16;
    private FeedRequestCreatable<T> mFeedRequestCreatable;
    /**
     * True from startFeed until stopFeed; responses that arrive while it is false are counted but
     * do not move the cursor or chain requests.
     */
    private boolean mIsWorking = false;
    private CardFeedType mCardFeedType;
    private boolean mHasMoreContents = true;
    private boolean mRefreshFeedRequest = false;
    private Object mFeedKey = null;
    private String mFilter = null;
    private int mLastId = 0;
    private int mLastPage = 0;
    private String mLastSequence = null;
    private String mLanguageCode = "";
    /**
     * Successful responses in the current batch; reset to 0 only when it reaches
     * MAX_REQUEST_COUNT.
     */
    private int mRequestCount = 0;
    private DefaultAPIRequest<T> mFeedReq = null;
    private OnFeedCompletedListener mListener = null;
    /**
     * Failures in a row; any non-null response resets it to 0.
     */
    private int mFailCount = 0;
    private CardSortOption mSortOption;
    private String mUserName;
    public AbsCardFeeder(Object feedKey, String filter, String languageCode, CardFeedType cardFeedType,
            final String userName, final CardSortOption option) {
        super();
        initFeeder(feedKey, filter, languageCode, cardFeedType, userName, option);
    }

    /**
     * Clears the paging cursor and marks content as available, so the next request starts from the
     * first page.
     */
    private void initFeeder(Object feedKey, String filter, String languageCode, CardFeedType cardFeedType,
            final String userName, final CardSortOption option) {
        mFeedKey = feedKey;
        mCardFeedType = cardFeedType;
        mFilter = filter;
        mLanguageCode = languageCode;
        mUserName = userName;
        mSortOption = option;
        mLastId = 0;
        mLastPage = 0;
        mLastSequence = null;
        mHasMoreContents = true;
    }
    
    private void requestFeed() {
        CardFeedParams preBuild = buildFeedParams();
        mFeedReq = mFeedRequestCreatable.createFeedRequest(preBuild, this);
        LanretraService.getLanretraService().request(mFeedReq);
    }
    
    /**
     * Copies the current cursor and filters into a new params object, always asking for
     * REQUEST_CARD_COUNT (16) cards. mSortOption must not be null, since its toString is called.
     */
    public CardFeedParams buildFeedParams() {
        
        CardFeedParams preBuild = new CardFeedParams();
        preBuild.cardFeedType = mCardFeedType;
        preBuild.filter = mFilter;
        preBuild.feedKeyObj = mFeedKey;
        preBuild.count = REQUEST_CARD_COUNT;
        preBuild.last_id = mLastId;
        preBuild.last_page = mLastPage;
        preBuild.last_sequence = mLastSequence;
        preBuild.language_code = mLanguageCode;
        preBuild.userName = mUserName;
        preBuild.sortOption = mSortOption.toString();
        preBuild.refresh = mRefreshFeedRequest;
        return preBuild;
    }

    protected void handleResponse(CardJson[] response) {

        // A null response is treated as a failed request and goes through the retry path in
        // onErrorResponse.
        if (response == null) {
            onErrorResponse(new VolleyError());
        } else {
            mFailCount = 0;
            mRequestCount++;
            // The refresh flag is cleared after the first successful response, so the requests
            // chained after it send refresh as false.
            if (mRefreshFeedRequest) {
                if (mListener != null) {
                    mListener.onRefreshComplete();
                }
                mRefreshFeedRequest = false;
            }
            if (mIsWorking) {        

                // An empty page means no more cards: the feeder stops, and later startFeed calls
                // report completion without sending a request.
                if (response.length == 0) {
                    stopFeed();
                    mHasMoreContents = false;
                    if (mListener != null) {
                        mListener.onFeedComplete();
                    }
                } else {
                    // The cursor moves to the id of the last card and to the next page. Example: a
                    // batch starting with mRequestCount at 0 chains another request after
                    // responses 1 to 3; the fourth brings the count to 4, which stops the feed and
                    // resets the count.
                    mLastId = response[response.length - 1].id;
                    ++mLastPage;

                    // keep chaining requests until a batch of MAX_REQUEST_COUNT pages is loaded
                    if (mRequestCount < MAX_REQUEST_COUNT) {
                        requestFeed();
                    } else {
                        stopFeed();
                        mRequestCount = 0;
                        if (mListener != null) {
                            mListener.onFeedComplete();
                        }
                    }

                }
            }
        }
    }

    public boolean hasNoMoreContent() {
        if (mHasMoreContents) {
            return false;
        }
        return true;
    }

    /**
     * Example: the eleventh failure in a row makes mFailCount 11, which stops the feed. Before
     * that, each failure resends the request at once with the same cursor, since a failure does
     * not move it.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        mFailCount++;
        if (mFailCount > 10) {
            stopFeed();
        }
        if (mIsWorking) {
            requestFeed();
        }
    }

    @Override
    public void onResponse(T response) {
        super.onResponse(response);
    }

    /**
     * Cancels the pending request before resetting the cursor. The refresh flag makes the first
     * new request send refresh as true and lets its response trigger onRefreshComplete.
     */
    public void refreshFeed(Object feedKey, String filter, String languageCode, CardFeedType cardFeedType,
            final String userName, final CardSortOption option) {
        stopFeed();
        initFeeder(feedKey, filter, languageCode, cardFeedType, userName, option);
        mRefreshFeedRequest = true;
        startFeed();
    }

    public void setFeedRequestCreatable(final FeedRequestCreatable<T> feedRequestor) {
        mFeedRequestCreatable = feedRequestor;
    }

    /**
     * Setting it to true lets startFeed request again after an empty page has ended the feed.
     */
    public void setHasMoreContent(final boolean hasMore) {
        mHasMoreContents = hasMore;
    }

    public void setLastSequence(String lastSequence) {
        mLastSequence = lastSequence;
    }

    public void setOnFeedCompletedListener(OnFeedCompletedListener listener) {
        this.mListener = listener;
    }

    /**
     * Calling it while a request chain is running does nothing.
     */
    public void startFeed() {
        if (mIsWorking) {
            return;
        }
        if (!hasNoMoreContent()) {
            mIsWorking = true;
            requestFeed();
        } else if (mListener != null) {
            mListener.onFeedComplete();
        }
    }

    /**
     * Clears mFeedReq, so a second stopFeed has nothing to cancel.
     */
    public void stopFeed() {
        if (mFeedReq != null) {
            mFeedReq.cancel();
        }
        mFeedReq = null;
        mIsWorking = false;
    }
    
    public static enum CardFeedType {
        HomeFeed, Collection, CoverPage, Interest, Explore, Search
    }

    public static enum CardSortOption {
        Recommend ("recommend"),
        Comment ("comment"),
        Like ("like"),
        Clip ("clipping"),
        Recent ("recent");

        private final String mOption;

        private CardSortOption(String option) {
            mOption = option;
        }

        /**
         * Matches the wire strings, not the enum names: "clipping" gives Clip, while "Clip" or
         * null gives null.
         */
        public static CardSortOption getOption(final String value) {
            for (final CardSortOption option : CardSortOption.values()) {
                if (option.mOption.equals(value)) {
                    return option;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return mOption;
        }
    }
}
