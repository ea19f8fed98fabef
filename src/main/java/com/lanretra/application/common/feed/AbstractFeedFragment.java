/*
 * Shows a two-column card list read through a cursor loader over the provider's card list for one
 * filter, and fetches further pages through an AbsCardFeeder as the user scrolls. onCreateView
 * calls setCardFeedView, which has to happen before onActivityCreated; onActivityCreated then
 * builds the adapter, starts loader 0 and links the feeder's completion and request callbacks back
 * to this fragment. Fetched cards go into the provider, and the loader hands the new cursor to
 * onLoadFinished, which swaps it into the adapter and picks a footer. While the pending flag is
 * set, onLoadFinished and onFeedComplete only store their work, and executePendingJobs runs it
 * later. UpdateCardEvent from the bus, received between onStart and onStop, rebinds just the
 * visible row for that card.
 */
package com.lanretra.application.common.feed;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.IPullToRefresh;
import com.handmark.pulltorefresh.library.PLAPullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnPullScrollChangeListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.State;
import com.huewu.pla.lib.internal.PLA_AbsListView;
import com.huewu.pla.lib.internal.PLA_ListView;
import com.squareup.otto.Subscribe;
import com.lanretra.android.R;
import com.lanretra.application.common.IScrollable;
import com.lanretra.application.common.LanretraCursorLoader;
import com.lanretra.application.common.LanretraFragment;
import com.lanretra.application.common.adapters.CardListAdapter;
import com.lanretra.application.common.feed.AbsCardFeeder.CardFeedType;
import com.lanretra.application.common.feed.AbsCardFeeder.CardSortOption;
import com.lanretra.application.common.feed.AbsCardFeeder.FeedRequestCreatable;
import com.lanretra.application.common.feed.AbsCardFeeder.OnFeedCompletedListener;
import com.lanretra.application.common.network.LikeCardRequest;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.events.activity_events.ShowCardEvent;
import com.lanretra.application.events.activity_events.ShowClipCardEvent;
import com.lanretra.application.events.activity_events.ShowFragmentEvent;
import com.lanretra.application.events.card.UpdateCardEvent;
import com.lanretra.application.helper.LanretraGoogleAnalyticsHelper.EventAction;
import com.lanretra.application.helper.LanretraGoogleAnalyticsHelper.EventName;
import com.lanretra.application.json.CardJson;
import com.lanretra.framework.ClickableHelper;
import com.lanretra.framework.ScreenHelper;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.LanretraLog;
import com.lanretra.framework.LanretraViewTager;

public abstract class AbstractFeedFragment<T> extends LanretraFragment implements LoaderManager.LoaderCallbacks<Cursor>,
		OnClickListener, OnFeedCompletedListener, IScrollable, FeedRequestCreatable<T> {

	/**
	 * Pull-scroll steps whose downward change between two callbacks reaches this many pixels do
	 * not move the back layout. For example, t going from 10 to 70 (a change of 60) is dropped,
	 * while 10 to 40 moves it.
	 */
	public static final int SCROLL_THRESHOLD = 50;

	private CardListAdapter mAdapter = null;
	private PLA_ListView mListView = null;
	private FrameLayout mBackLayout = null;

	/**
	 * Last state reported by the pull-to-refresh widget; the pull-scroll listener reads it to tell
	 * a running refresh from a plain pull.
	 */
	private PullToRefreshBase.State mLastPullToRefreshState;

	private IPullToRefresh<PLA_ListView> mPullToRefresh = null;

	private View mLoadingFooter = null;
	private View mNoCardFooter = null;
	private View mFeedEndFooter = null;

	private AbsCardFeeder<T> mFeedHelper = null;

	/**
	 * While true, onLoadFinished and onFeedComplete only build their runnables; each runnable sets
	 * it back to false when it runs.
	 */
	private boolean mPendingLoadFinished = false;
	/**
	 * Row count of the newest cursor; set before the runnable is stored, so a deferred run reads
	 * the latest count.
	 */
	private int mCurCount = 0;

	protected abstract String getProviderFilter();

	protected abstract CardFeedType getFeedType();

	protected abstract Object getFeedKey();

	protected abstract AbsCardFeeder<T> getCardFeeder();

	protected CardSortOption getSortOption() {
		return CardSortOption.Recent;
	};

	/**
	 * Passed through to refreshFeed; subclasses may return a code.
	 */
	protected String getLanguageCode() {
		return null;
	};

	protected String getUsername() {
		return LanretraInstanceData.getCurrentUsername(getActivity());
	};

	private final UpdateCardEventHandler mUpdateCardEventHandler = new UpdateCardEventHandler();

	/**
	 * Registered on the event bus in onStart and unregistered in onStop, so updates arrive only
	 * while the fragment is started.
	 */
	public class UpdateCardEventHandler {
		@SuppressWarnings("unused")
		@Subscribe
		public void updateCard(UpdateCardEvent event) {
			// Rebinding needs an attached fragment and an existing list, so the event is dropped
			// otherwise.
			if (getActivity() == null || mListView == null || !isAdded())
				return;
			final int card_id = event.cardId;
			// The scan is posted to sHandler, covers only the currently attached child views and
			// stops at the first one tagged with the card id.
			sHandler.post(new Runnable() {
				@Override
				public void run() {
					int child_count = mListView.getChildCount();
					for (int i = 0; i < child_count; i++) {
						View view = mListView.getChildAt(i);
						int card_id_tag = LanretraViewTager.getCardIdTag(view);

						if (card_id_tag == card_id) {
							CardJson card = LanretraProvider.getCard(card_id_tag);
							mAdapter.bindView(view, card);
							break;
						}
					}
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		final int view_id = v.getId();

		// A click is handled only if ClickableHelper accepts this view id, and the id is marked as
		// clicked before any work is done.
		if (ClickableHelper.isClickable(view_id)) {
			ClickableHelper.setClicked(view_id);

			final int card_id = LanretraViewTager.getCardIdTag(v);
			final CardJson card = LanretraProvider.getCard(card_id);
			// A tagged id with no card in the provider makes the click do nothing.
			if (card != null) {
				switch (view_id) {
				case R.id.card_btn_like:
					LikeCardRequest request = LikeCardRequest.newRequest(getActivity(), card.id, null);
					getLanretraService().request(request);
					break;
				case R.id.card_btn_clip:
					// The user's own cards count as clipped; for example, an own card with clipped
					// false still posts a ShowClipCardEvent with true.
					final boolean is_own_card = (card.user_id == LanretraInstanceData.getCurrentUserID(getActivity()));
					final boolean clipped = card.clipped || is_own_card;
					LanretraEventBus.getInstance().post(new ShowClipCardEvent(card.id, clipped));
					break;
				// Any other accepted view carrying a card tag opens that card with the ADD
				// fragment type.
				default:
					LanretraEventBus.getInstance().post(new ShowCardEvent(card.id, ShowFragmentEvent.Type.ADD));
					break;
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanvingleState) {
		View v = inflater.inflate(R.layout.card_list, container, false);

		mBackLayout = (FrameLayout) v.findViewById(R.id.back_layout);

		PLAPullToRefreshListView listView = (PLAPullToRefreshListView) v.findViewById(R.id.content);
		listView.setPadding(0, 0, 0, 0);

		listView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<PLA_ListView>() {
			@Override
			public void onPullEvent(PullToRefreshBase<PLA_ListView> refreshView, State state, Mode direction) {
				mLastPullToRefreshState = state;
			}
		});
		listView.setOnPullScrollChangeListener(new OnPullScrollChangeListener() {

			@Override
			public void onPullScrollChanged(int l, int t, int oldl, int oldt, int maxOverScrollX, int maxOverScrollY) {
				// While refreshing, the back layout is held at an offset taken from the
				// over-scroll limit; in other states it follows the pull scroll.
				if (State.REFRESHING.equals(mLastPullToRefreshState)) {
					final int translationY = -maxOverScrollX;
					mBackLayout.scrollTo(0, translationY);
				} else {
					if (t - oldt >= SCROLL_THRESHOLD) {
						return;
					}
					mBackLayout.scrollTo(l, t);
				}
			}
		});
		// Must run before onActivityCreated, which throws otherwise; it also installs the scroll
		// wrapper that triggers paging.
		setCardFeedView(listView.getRefreshableView());
		setRefreshView(listView, new OnRefreshListener<PLA_ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<PLA_ListView> refreshView) {
				// A pull-to-refresh stamps the current date and time as the last-updated label,
				// then reloads the feed.
				String label = DateUtils.formatDateTime(getActivity().getApplicationContext(),
						System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);

				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				reloadFeed();
			}
		});

		// The loading footer is shown at once, before any results. The no-card footer is then
		// added hidden, and the feed-end footer is only inflated here.
		showLoading();

		addNoCardFooter();
		initFeedEndFooter();

		// Spacer footer with the height of card_top_padding, added after the loading and no-card
		// footers.
		View bottomView = new View(getActivity());
		bottomView.setLayoutParams(new PLA_AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources()
				.getDimensionPixelSize(R.dimen.card_top_padding)));
		addBottomMargin(bottomView);

		return v;
	}

	/**
	 * Headers are added as non-selectable; the call does nothing until the list view is set.
	 */
	protected void addHeaderView(View v) {
		if (mListView != null) {
			mListView.addHeaderView(v, null, false);
		}
	}

	protected void removeHeaderView(View v) {
		if (mListView != null) {
			mListView.removeHeaderView(v);
		}
	}

	protected void addBottomMargin(View v) {
		if (mListView != null) {
			mListView.addFooterView(v, null, false);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanvingleState) {
		super.onActivityCreated(savedInstanvingleState);

		if (mListView == null) {
			throw new IllegalStateException(
					"FeedView(PLA_ListView) should be set before onActivityCreated is called");
		}

		// initAdapter needs mListView. Loader id 0 is the same one that reloadFeed restarts and
		// onDetach abandons.
		initAdapter();

		getLoaderManager().initLoader(0, null, this);

		// The feeder reports completion through onFeedComplete and asks this fragment to create
		// its requests.
		mFeedHelper = getCardFeeder();
		mFeedHelper.setOnFeedCompletedListener(this);
		mFeedHelper.setFeedRequestCreatable(this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String filter = getProviderFilter();
		// The loader queries the card-list URI built from this fragment's provider filter.
		return new LanretraCursorLoader(getActivity(), LanretraProvider.getCardListUri(filter));
	}

	private Runnable pendingFeedCompleteRunnable = null;

	@Override
	public void onFeedComplete() {
		// When run, the runnable hides the loading footer if more pages remain; otherwise it takes
		// the footer out of the list.
		pendingFeedCompleteRunnable = new Runnable() {
			@Override
			public void run() {
				mPendingLoadFinished = false;
				if (isAdded() && mListView != null) {
					if (!mFeedHelper.hasNoMoreContent()) {
						hideLoading();
					} else {
						removeLoadingFooter();
					}
				}
			}
		};

		if (!mPendingLoadFinished) {
			pendingFeedCompleteRunnable.run();
		}
	}

	/**
	 * Forwards every scroll callback to an optional inner listener, then either starts the next
	 * page or records that the end of the feed was seen.
	 */
	private class ScrollListenerWrapper implements PLA_AbsListView.OnScrollListener {
		private final PLA_AbsListView.OnScrollListener mOnScrollListener;
		/**
		 * Per wrapper instance, so the end-of-feed analytics event is sent at most once until
		 * setOnScrollListener installs a new wrapper.
		 */
		private boolean mHasSentFeedEndGAEvent = false;

		public ScrollListenerWrapper(PLA_AbsListView.OnScrollListener onScrollListener) {
			mOnScrollListener = onScrollListener;
		}

		@Override
		public void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if (mOnScrollListener != null) {
				mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}

			if (mFeedHelper == null || mAdapter == null)
				return;

			if (mFeedHelper.hasNoMoreContent()) {
				if (!mHasSentFeedEndGAEvent) {
					// The event fires only when the last list position, footers included, is
					// visible and a subclass supplies an event name.
					if (firstVisibleItem + visibleItemCount == totalItemCount) {
						mHasSentFeedEndGAEvent = true;
						EventName noMoreCardEventName = getNoMoreCardEventName();
						if (noMoreCardEventName != null) {
							sendGAEvent(EventAction.SeeMessage, noMoreCardEventName);
						}
					}
				}
			} else {
				// Paging starts once the visible range reaches the adapter count; for example,
				// first 8 plus 4 visible is 12, which is at least 12 cards, so startFeed runs. An
				// empty adapter never starts paging by scrolling.
				int itemCount = mAdapter.getCount();
				if (itemCount == 0)
					return;
				int lastItemIndex = firstVisibleItem + visibleItemCount;
				if (lastItemIndex >= itemCount) {
					startFeed();
				}
			}
		}

		@Override
		public void onScrollStateChanged(PLA_AbsListView view, int scrollState) {
			if (mOnScrollListener != null) {
				mOnScrollListener.onScrollStateChanged(view, scrollState);
			}
		}

	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, final Cursor cursor) {
		mCurCount = cursor.getCount();
		// The runnable shows the no-card footer only with zero rows and no more content. Any rows
		// lead to feedSuccessed, and zero rows with more pages still to come leave the footers as
		// they are.
		pendingLoadFinishedRunnable = new Runnable() {

			private void setNotificationUri() {
				String filter = getProviderFilter();
				cursor.setNotificationUri(getActivity().getContentResolver(), LanretraProvider.getCardListUri(filter));
			}

			@Override
			public void run() {
				mPendingLoadFinished = false;
				if (mAdapter != null) {
					mAdapter.changeCursor(cursor);
					if (mFeedHelper.hasNoMoreContent() && mCurCount == 0) {
						feedNoResult();
					} else if (mCurCount > 0) {
						feedSuccessed();
					}
				}
				// Set after the cursor is swapped, so later provider changes to this filter's list
				// reload it.
				setNotificationUri();
			}
		};

		if (!mPendingLoadFinished) {
			pendingLoadFinishedRunnable.run();
		} else {
			// Cards that arrive while the runnable waits still reload the list.
			cursor.setNotificationUri(getActivity().getContentResolver(), LanretraProvider.getCardListUri(getProviderFilter()));
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's cursor when the loader resets.
		if (mAdapter != null) {
			LanretraLog.LogInfo("data changed onLoadReset!!!");
			mAdapter.changeCursor(null);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// The loader is abandoned and the feeder stopped and released. After this, startFeed and
		// reloadFeed do nothing, and stopFeed only hides the loading footer.
		Loader<Cursor> loader = getLoaderManager().getLoader(0);
		if (loader != null)
			loader.abandon();

		if (mFeedHelper != null)
			mFeedHelper.stopFeed();

		mFeedHelper = null;
	}

	protected void addLoadingFooterIfNeeded() {
		if (mListView == null)
			return;
		// Inflated once. On later calls it is removed first, so adding it again puts it after any
		// other footer and never adds it twice.
		if (mLoadingFooter == null) {
			mLoadingFooter = LayoutInflater.from(mListView.getContext()).inflate(R.layout.card_deck_loading_footer,
					null, false);
		} else {
			removeLoadingFooter();
		}

		mListView.addFooterView(mLoadingFooter, null, false);
	}

	protected void removeLoadingFooter() {
		if (mListView == null || mLoadingFooter == null)
			return;
		// A NullPointerException during removal is swallowed, and the footer is treated as gone.
		try {
			mListView.removeFooterView(mLoadingFooter);
		} catch (final NullPointerException npe) {
			return;
		}
	}

	protected void addNoCardFooter() {
		if (mListView == null)
			return;
		// Added only once and hidden; showNoCard reveals it.
		if (mNoCardFooter == null) {
			mNoCardFooter = View.inflate(getActivity(), R.layout.no_contents_text_box, null);
			mListView.addFooterView(mNoCardFooter, null, false);
			mNoCardFooter.setVisibility(View.GONE);
		}
	}

	protected void removeNoCard() {
		if (mNoCardFooter != null) {
			// The reference stays non-null after removal, so addNoCardFooter will not add it
			// again.
			mListView.removeFooterView(mNoCardFooter);
		}
	}

	protected void setNoCardText(String text) {
		if (mNoCardFooter != null) {
			TextView description_view = (TextView) mNoCardFooter.findViewById(R.id.description);
			description_view.setText(text);
		}
	}

	protected void initFeedEndFooter() {
		// Only inflated and given zero top padding here; showFeedEnd is what puts it into the
		// list.
		if (mFeedEndFooter == null) {
			mFeedEndFooter = View.inflate(getActivity(), R.layout.no_contents_text_box, null);
		}
		mFeedEndFooter.setPadding(mFeedEndFooter.getPaddingLeft(), 0, mFeedEndFooter.getPaddingRight(), mFeedEndFooter
				.getPaddingBottom());
	}

	protected void setFeedEndText(String text) {
		if (mFeedEndFooter != null) {
			TextView description_view = (TextView) mFeedEndFooter.findViewById(R.id.description);
			description_view.setText(text);
		}
	}

	protected void showLoading() {
		addLoadingFooterIfNeeded();
		if (mListView != null && mLoadingFooter != null) {
			mLoadingFooter.setVisibility(View.VISIBLE);
		}
	}

	protected void hideLoading() {
		if (mListView != null && mLoadingFooter != null) {
			mLoadingFooter.setVisibility(View.GONE);
		}
	}

	protected void showNoCard() {
		if (mNoCardFooter != null) {
			mNoCardFooter.setVisibility(View.VISIBLE);
		}
	}

	protected void hideFeedEnd() {
		if (mListView == null || mFeedEndFooter == null)
			return;
		mListView.removeFooterView(mFeedEndFooter);
	}

	protected void showFeedEnd() {
		if (mListView == null || mFeedEndFooter == null)
			return;
		TextView description_view = (TextView) mFeedEndFooter.findViewById(R.id.description);
		// The footer appears only after setFeedEndText has given it text.
		if (TextUtils.isEmpty(description_view.getText().toString())) {
			return;
		}
		// Removing before adding keeps it last and present just once.
		mListView.removeFooterView(mFeedEndFooter);
		mListView.addFooterView(mFeedEndFooter, null, false);
	}

	protected void feedSuccessed() {
		removeNoCard();
		// The feed-end footer is shown only once the feeder reports no more content.
		if (mFeedHelper.hasNoMoreContent()) {
			showFeedEnd();
		}
	}

	protected void feedNoResult() {
		showNoCard();
	}

	protected void scrollTo(int y) {
		// Keeps the first item y pixels above the top of the list.
		mListView.setSelectionFromTop(0, -y);
	}

	protected void smoothScroll(int dx, int dy) {
		if (mListView != null) {
			mListView.smoothScrollBy(dx, dy);
		}
	};

	protected void startFeed() {
		if (mFeedHelper != null) {
			// The loading footer is shown and the feed-end footer removed before the feeder is
			// asked for more.
			showLoading();
			hideFeedEnd();
			mFeedHelper.startFeed();
		}
	}

	protected void stopFeed() {
		if (mFeedHelper != null) {
			mFeedHelper.stopFeed();
		}
		hideLoading();
	}

	@Override
	public void onDrawFragment(boolean forceRefresh) {
		if (forceRefresh) {
			startFeed();
		}
	}

	protected void reloadFeed() {
		if (mFeedHelper != null) {
			// Refreshes with the current key, filter, language, type, user and sort. Restarting
			// loader 0 then queries the cursor again.
			mFeedHelper.refreshFeed(getFeedKey(), getProviderFilter(), getLanguageCode(), getFeedType(),
					getUsername(), getSortOption());
			getLoaderManager().restartLoader(0, null, AbstractFeedFragment.this);
			showLoading();
		}
	}

	private void initAdapter() {
		mAdapter = CardListAdapter.create(getActivity(), getProviderFilter(), this);

		// Six card paddings are split off and the rest halved into two columns; for example, a
		// width of 1080 with a padding of 12 gives (1080 - 72) / 2 = 504.
		int total_padding_size = (getResources().getDimensionPixelSize(R.dimen.card_padding)) * 6;
		int screen_width = ScreenHelper.getWidth(getActivity());
		int card_width = (screen_width - total_padding_size) / 2;

		mAdapter.setCardWidth(card_width);

		mListView.setAdapter(mAdapter);
	}

	protected void setCardFeedView(PLA_ListView listView) {
		// Can be set only once; a second call throws.
		if (mListView != null) {
			throw new IllegalStateException("CardFeedView is already set");
		}
		mListView = listView;
		mListView.setOnScrollListener(new ScrollListenerWrapper(null));
	}

	protected void setRefreshView(IPullToRefresh<PLA_ListView> ptrView,
			OnRefreshListener refreshListener) {
		// Can be set only once; a second call throws.
		if (mPullToRefresh != null) {
			throw new IllegalStateException("PullToRefresh View is already set");
		}
		mPullToRefresh = ptrView;
		mPullToRefresh.setOnRefreshListener(refreshListener);
	}

	@Override
	public void onRefreshComplete() {
		if (getActivity() != null && isAdded() && mPullToRefresh != null) {
			mPullToRefresh.onRefreshComplete();
		}
	}

	/**
	 * Replaces the current wrapper with a new one that forwards to the given listener, which also
	 * resets the end-of-feed event flag.
	 */
	protected void setOnScrollListener(PLA_AbsListView.OnScrollListener onScrollListener) {
		if (mListView != null) {
			mListView.setOnScrollListener(new ScrollListenerWrapper(onScrollListener));
		}
	}

	protected FrameLayout getBackLayout() {
		return mBackLayout;
	}

	@Override
	public void onStart() {
		super.onStart();
		LanretraEventBus.getInstance().register(mUpdateCardEventHandler);
	}

	@Override
	public void onStop() {
		super.onStop();
		LanretraEventBus.getInstance().unregister(mUpdateCardEventHandler);
	}

	public void executePendingJobs() {
		// Acts only while the pending flag is set, running the feed-complete work before the
		// load-finished work.
		if (mPendingLoadFinished) {
			if (pendingFeedCompleteRunnable != null) {
				pendingFeedCompleteRunnable.run();
			}

			if (pendingLoadFinishedRunnable != null) {
				pendingLoadFinishedRunnable.run();
			}
		}
	}

	protected EventName getNoMoreCardEventName() {
		return null;
	}

	@Override
	protected void onVisible() {
		super.onVisible();
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onInvisible() {
		super.onInvisible();
		// Cached images are cleared and the feeder stopped while hidden.
		if (mAdapter != null)
			mAdapter.clearAllImages();

		stopFeed();
	}

	public void setIsPendingLoadFinished(boolean pending) {
		this.mPendingLoadFinished = pending;
	}

	private Runnable pendingLoadFinishedRunnable = null;

	@Override
	public void scrollToTop() {
		// Starts a large upward smooth scroll. 400 ms later, if the first visible position is
		// still past 0, the adapter is invalidated.
		mListView.smoothScrollBy(-10000, 600);
		mListView.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (isAdded() && mListView.getFirstVisiblePosition() > 0) {
					mAdapter.notifyDataSetInvalidated();
				}

			}
		}, 400);
	}
}
