/*
 * Shows one collection as a card feed, with a header above the cards. The header is first filled
 * from the collection cached by LanretraProvider. It is then refreshed by a network request, and
 * updated again when an UpdateCollectionEvent arrives on the event bus while the fragment is
 * started. The collection id comes from the "collection_id" argument in onCreateView, and it keys
 * the feed, the provider filter and every request. Follow, like, edit, visibility and delete
 * actions become bus events or API requests. The cover image is cleared when the fragment becomes
 * invisible and reloaded when it becomes visible or the header scrolls back into view.
 */
package com.lanretra.application.collection;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.actionbarsherlock.widget.VingleActivitySortHelper;
import com.android.volley.VolleyError;
import com.huewu.pla.lib.internal.PLA_AbsListView;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Callback;
import com.lanretra.android.R;
import com.lanretra.application.collection.delete.DeleteCollectionInfoRequest;
import com.lanretra.application.collection.edit.EditCollectionDialogFragment;
import com.lanretra.application.common.LanretraUrl;
import com.lanretra.application.common.dialog.SingleChoiceDialogFragment;
import com.lanretra.application.common.dialog.TwoButtonMessageDialogFragment;
import com.lanretra.application.common.dialog.LanretraDialogFragment;
import com.lanretra.application.common.feed.AbsCardFeeder;
import com.lanretra.application.common.feed.AbstractFeedFragment;
import com.lanretra.application.common.feed.CardFeeder;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.events.activity_events.DeleteCollectionEvent;
import com.lanretra.application.events.activity_events.FollowCollectionEvent;
import com.lanretra.application.events.activity_events.HideLoadingEvent;
import com.lanretra.application.events.activity_events.LikeCollectionEvent;
import com.lanretra.application.events.activity_events.ShowCollectionFollowersEvent;
import com.lanretra.application.events.activity_events.ShowFragmentEvent;
import com.lanretra.application.events.activity_events.ShowInterestEvent;
import com.lanretra.application.events.activity_events.ShowLoadingEvent;
import com.lanretra.application.events.activity_events.ShowUserEvent;
import com.lanretra.application.events.collection.UpdateCollectionEvent;
import com.lanretra.application.helper.ShareHelper;
import com.lanretra.application.helper.LanretraGoogleAnalyticsHelper;
import com.lanretra.application.json.CardJson;
import com.lanretra.application.json.CollectionDeleteInfoJson;
import com.lanretra.application.json.CollectionJson;
import com.lanretra.custom_view.LanretraToast;
import com.lanretra.framework.BitmapHelper;
import com.lanretra.framework.CloudinaryUrl;
import com.lanretra.framework.FormatHelper;
import com.lanretra.framework.ScreenHelper;
import com.lanretra.framework.StringHelper;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.LanretraViewTager;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.DefaultAPIRequest;
import com.lanretra.framework.picasso.LanretraPicasso;

import java.util.Locale;

public class CollectionFeedFragment extends AbstractFeedFragment<CardJson[]> implements
		PLA_AbsListView.OnScrollListener, SingleChoiceDialogFragment.OnItemSelectListener {

	/**
	 * Starts at -1 so onStart can tell the id has not been read yet; onCreateView replaces it with
	 * the argument, which defaults to 0 when absent.
	 */
	private int mCollectionId = -1;
	private View mHeaderView;
	/**
	 * Set whenever a collection is applied to the header, and used as the analytics label and in
	 * the tweet text.
	 */
	private String mCollectionTitle = null;
	/**
	 * The previous first-visible list position, which onScroll uses to detect the header coming
	 * back on screen.
	 */
	private int mFirstVisibleItem = 0;
	/**
	 * Set on both success and error of a cover load; once true, later loads skip the fade so
	 * refreshes do not flash.
	 */
	private boolean mIsCoverImageLoaded = false;

	/**
	 * The list position onScroll compares against to decide whether the header is on screen.
	 */
	public static final int HEADER_VIEW_INDEX = 1;

	/**
	 * Shared by the author name, the followers count and every interest tag created in
	 * initHeaderMetaData; it dispatches on the clicked view's id.
	 */
	private final View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.collection_author:
				TextView authorNameView = (TextView) v;
				// The author text is set with a leading space, so trim yields the bare curator
				// name.
				LanretraEventBus.getInstance().post(new ShowUserEvent(authorNameView.getText().toString().trim(), ShowFragmentEvent.Type.ADD));
				break;
			case R.id.collection_meta_followers_count:
				LanretraEventBus.getInstance().postAsync(new ShowCollectionFollowersEvent(mCollectionId));
				break;
			case R.id.published_interest_tag:
				// The interest id was stored on the tag under R.id.interest_id when the tag view
				// was built.
				LanretraEventBus.getInstance().post(new ShowInterestEvent(((Integer) v.getTag(R.id.interest_id)).intValue(), null));
				break;
			}
		}

	};

	@Override
	protected boolean onCreateOptionsMenuImpl(Menu menu, MenuInflater inflater) {
		// The default menu is always inflated, but the collection menus are added only once the
		// collection is cached; initCoverImage later invalidates the menu so they appear.
		inflater.inflate(R.menu.default_menu, menu);

		CollectionJson collection = getCollection();
		if (collection != null) {
			// Owners get the edit menu and everyone else gets follow; the like item exists in both
			// menus and is updated either way.
			if (isMyCollection(collection)) {
				inflater.inflate(R.menu.my_collection_menu, menu);
			} else {
				inflater.inflate(R.menu.others_collection_menu, menu);
				updateFollowMenuItem(menu, collection);
			}

			updateLikeMenuItem(menu, collection);
		}

		MenuItem shareItem = menu.findItem(R.id.menu_share);
		if (shareItem != null) {
			ShareActionProvider actionProvider = (ShareActionProvider) shareItem.getActionProvider();
			actionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
				@Override
				public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
					sendGAEvent(LanretraGoogleAnalyticsHelper.EventName.CollectionShare);
					// The chosen target's package name decides how the share is built.
					String packageName = intent.getComponent().getPackageName();
					VingleActivitySortHelper.share(getActivity(), packageName);
					String webUrl = getWebUrl();
					// Three targets get dedicated handlers whose boolean becomes the listener's
					// result; every other target receives the web URL with a source query
					// parameter.
					if (packageName.contains("com.kakao.talk"))
						return handleKaKaoShare();
					else if (packageName.contains("com.facebook.katana"))
						return handleFacebookShare(intent);
					else if (packageName.contains("com.twitter.android"))
						return handleTwitterShare(intent);
					else {
						// For example, a generic mail app receives getWebUrl() plus "?cshsrc=v",
						// while the one matched package gets "?cshsrc=ks".
						if (packageName.contains("com.kakao.story"))
							webUrl += "?cshsrc=ks";
						else
							webUrl += "?cshsrc=v";
						intent.putExtra(Intent.EXTRA_TEXT, webUrl);
						// The listener launches the target itself with the completed intent and
						// reports the share as handled.
						startActivity(intent);
						return true;
					}
				}
			});
			actionProvider.setShareHistoryFileName(null);
			// The base intent is a plain-text SEND with no text; the text is added per target in
			// the listener above.
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.setType("text/plain");
			actionProvider.setShareIntent(intent);
		}

		return true;
	}

	@Override
	protected LanretraGoogleAnalyticsHelper.EventName getNoMoreCardEventName() {
		return LanretraGoogleAnalyticsHelper.EventName.NoMoreCardOnCollection;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = super.onCreateView(inflater, container, savedInstanceState);

		mHeaderView = inflater.inflate(R.layout.collection_header, null);
		View dividerView = inflater.inflate(R.layout.divider_dark_double, null);
		// Read before getCollection and the header request, both of which are keyed on it.
		mCollectionId = getArguments().getInt("collection_id", 0);

		CollectionJson collection = getCollection();
		// Fills the header from the cache when possible, and always requests a fresh copy from the
		// server.
		tryCreateCollectionHeader(mHeaderView, collection);
		addHeaderView(mHeaderView);
		// Added after the header, so the divider sits between the header and the cards.
		addHeaderView(dividerView);

		setOnScrollListener(this);
		return view;
	}

	@Override
	public void onDrawFragment(boolean shouldLoad) {
		super.onDrawFragment(shouldLoad);
		// The cover loads here only when the collection is already cached; otherwise it waits for
		// the network response in tryCreateCollectionHeader.
		if (shouldLoad) {
			CollectionJson collection = getCollection();
			if (collection != null && isAdded()) {
				initCoverImage(collection);
			}
		}
	}

	@Override
	protected void onInitActionBar(ActionBar actionBar) {
		super.onInitActionBar(actionBar);
		showActionbarUpIcon();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		CollectionJson collection = getCollection();
		switch (item.getItemId()) {
		case R.id.menu_follow:
			// The new follow state is the inverse of the cached flag, and the event is posted
			// synchronously.
			LanretraEventBus.getInstance().post(new FollowCollectionEvent(mCollectionId, !collection.followed));
			return true;
		case R.id.menu_like:
			// The toast appears only when liking, not when unliking.
			boolean liked = !collection.liked;
			if (liked)
				LanretraToast.show(getActivity(), getString(R.string.liked_this_collection));
			LanretraEventBus.getInstance().post(new LikeCollectionEvent(mCollectionId, liked));
			return true;
		case R.id.menu_edit:
			showEditCollectionDialog();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Reloads the cover when the list returns from a position past the header to the header or
		// above. For example, scrolling from item 5 to item 1 reloads it, but moving from 1 to 0
		// does not, because the previous position was not beyond 1.
		if (firstVisibleItem <= HEADER_VIEW_INDEX) {
			if (mFirstVisibleItem > HEADER_VIEW_INDEX && isAdded())
				initCoverImage(getCollection());
		}
		// Stored after the check so that the comparison above uses the previous position.
		mFirstVisibleItem = firstVisibleItem;
	}

	@Override
	public void onScrollStateChanged(PLA_AbsListView pla_absListView, int i) {

	}

	@Override
	public void onStart() {
		super.onStart();
		// Registering here and unregistering in onStop means header updates are received only
		// while the fragment is started.
		LanretraEventBus.getInstance().register(this);

		// Covers the case where the header was filled from the cache; when the title arrives from
		// the network, the response handler sends the analytics notification instead.
		if (mCollectionId != -1 && mCollectionTitle != null)
			notifyGAReadyOnCollectionFeedFragment();
	}

	@Override
	public void onStop() {
		super.onStop();
		LanretraEventBus.getInstance().unregister(this);
	}

	@Subscribe
	public void onUpdateCollectionHeader(UpdateCollectionEvent event) {
		// The event can arrive before the view exists or after it is destroyed.
		if (getView() == null)
			return;
		View headerView = getView().findViewById(R.id.collection_header);
		CollectionJson finalCollection = getCollection();
		if (finalCollection != null && isAdded()) {
			// Uses the cached collection rather than anything carried by the event.
			mCollectionTitle = finalCollection.title;
			initHeaderMetaData(headerView, finalCollection);
			initCoverImage(finalCollection);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setNoCardText(getStringWithoutException(R.string.no_cards_in_collection));
	}

	@Override
	protected void onInvisible() {
		super.onInvisible();
		if (mHeaderView != null) {
			ImageView coverView = getFrontCoverImageView();
			// Loading a null path with the grey placeholder clears the cover while hidden, and
			// onVisible reloads it. The mHeaderView check covers calls made before onCreateView.
			LanretraPicasso.with(getActivity()).load(null, R.drawable.grey_hex_f0_drawable).placeholder(R.drawable.grey_hex_f0_drawable).into(coverView);
		}
	}

	@Override
	protected void onVisible() {
		super.onVisible();
		// isAdded makes sure getActivity is available for the image loader.
		if (mHeaderView != null && isAdded())
			initCoverImage(getCollection());
	}

	@Override
	public DefaultAPIRequest<CardJson[]> createFeedRequest(AbsCardFeeder.CardFeedParams feedParams, APIResponseHandler<CardJson[]> responseHandler) {
		return CollectionFeedRequest.newRequest(getActivity(), feedParams, responseHandler);
	}

	@Override
	protected Object getFeedKey() {
		// Using the collection id as the key gives each collection its own feed.
		return mCollectionId;
	}

	@Override
	protected AbsCardFeeder.CardFeedType getFeedType() {
		return AbsCardFeeder.CardFeedType.Collection;
	}

	@Override
	protected AbsCardFeeder<CardJson[]> getCardFeeder() {
		// Builds a new feeder on every call from the current key, filter, language, type, user and
		// sort option.
		return new CardFeeder(getFeedKey(), getProviderFilter(), getLanguageCode(), getFeedType(), getUsername(), getSortOption());
	}

	private void showEditCollectionDialog() {
		CollectionJson collection = getCollection();
		// The item order must match the positions in onItemSelected: 0 edits the title, 1 toggles
		// visibility, 2 deletes. The middle label follows the cached is_public flag.
		String[] items = new String[]{getStringWithoutException(R.string.edit_collection_title),
				getStringWithoutException(collection.is_public ? R.string.make_collection_private : R.string.make_collection_public),
				getStringWithoutException(R.string.delete_collection),
		};

		SingleChoiceDialogFragment.Builder builder = new SingleChoiceDialogFragment.Builder();
		builder.items(items);
		builder.itemClickListener(this);
		builder.build().show(getFragmentManager(), "edit");
	}

	private void requestMakePublic(Context context, final boolean makePublic) {
		// The success handler only shows a toast; it does not touch the cached collection here.
		getLanretraService().request(CollectionUpdateRequest.newMakePublicRequest(context, mCollectionId, makePublic, new APIResponseHandler<CollectionJson>(context) {
			@Override
			public void onErrorResponse(VolleyError e) {
				super.onErrorResponse(e);
				LanretraToast.show(getContext(), getStringWithoutException(R.string.fail_to_connect_a_server));
			}

			@Override
			public void onResponse(CollectionJson response) {
				super.onResponse(response);
				LanretraToast.show(getContext(), getStringWithoutException(makePublic ? R.string.this_collection_was_changed_to_public : R.string.this_collection_was_changed_to_private));
			}
		}));
	}

	/**
	 * Fetches delete information first, and the reply decides whether deletion proceeds and which
	 * flag DeleteCollectionEvent carries.
	 */
	private void requestDeleteMessage() {
		getLanretraService().request(DeleteCollectionInfoRequest.newRequest(getActivity(), mCollectionId, new APIResponseHandler<CollectionDeleteInfoJson>() {

			@Override
			public void onReady() {
				// A loading overlay is shown before the request, and both reply paths hide it.
				LanretraEventBus.getInstance().postAsync(new ShowLoadingEvent(getString(R.string.delete_collection)));
			}

			@Override
			public void onResponse(CollectionDeleteInfoJson collectionDeleteInfoJson) {
				LanretraEventBus.getInstance().postAsync(new HideLoadingEvent());
				// The overlay is hidden before the isAdded check, so it clears even if the
				// fragment is gone.
				if (!isAdded())
					return;

				// Default collections are refused. A negative only_in_this_collection is treated
				// as a failure, 0 posts the event with false, and any positive count posts it with
				// true; for example, a count of 3 gives DeleteCollectionEvent(id, true).
				if (!collectionDeleteInfoJson.is_default) {
					if (collectionDeleteInfoJson.only_in_this_collection < 0) {
						LanretraToast.show(getActivity(), getStringWithoutException(R.string.fail_to_connect_a_server));
					} else {
						if(collectionDeleteInfoJson.only_in_this_collection == 0)
							LanretraEventBus.getInstance().post(new DeleteCollectionEvent(mCollectionId, false));
						else
							LanretraEventBus.getInstance().post(new DeleteCollectionEvent(mCollectionId, true));
					}
				}else{
					LanretraToast.show(getActivity(), getStringWithoutException(R.string.cannot_delete_default_collection));
				}
			}

			@Override
			public void onErrorResponse(VolleyError volleyError) {
				LanretraEventBus.getInstance().postAsync(new HideLoadingEvent());
				if (isAdded())
					LanretraToast.show(getActivity(), getString(R.string.fail_to_connect_a_server));
			}
		}));
	}

	private boolean isMyCollection(CollectionJson collection) {
		// Ownership is plain, case-sensitive string equality between the curator and the current
		// username.
		return collection.curator.equals(LanretraInstanceData.getCurrentUsername(getActivity()));
	}

	private void updateFollowMenuItem(Menu menu, CollectionJson collection) {
		// The follow item exists only in the menu for other users' collections, which is the only
		// path that calls this.
		menu.findItem(R.id.menu_follow).setTitle(collection.followed ? R.string.following : R.string.follow);
	}

	private void updateLikeMenuItem(Menu menu, CollectionJson collection) {
		MenuItem likeItem = menu.findItem(R.id.menu_like);
		likeItem.setTitle(collection.liked ? R.string.liked : R.string.like);
		// The filled icon is used when liked and the stroke icon when not.
		likeItem.setIcon(collection.liked ? R.drawable.ad_button_009_04_like_action_bar_fill_xx : R.drawable.ad_button_009_04_like_action_bar_stroke_xx);
	}

	private CollectionJson getCollection() {
		// Read from the provider on every call, so it reflects the latest cached state and can be
		// null before the collection loads.
		return LanretraProvider.getCollection(mCollectionId);
	}

	@Override
	protected String getProviderFilter() {
		return LanretraProvider.getCollectionFilter(mCollectionId);
	}

	private void tryCreateCollectionHeader(final View header, CollectionJson collection) {
		// With a cached copy the header fills immediately; otherwise a loading overlay stays until
		// initHeaderMetaData or the error handler hides it.
		if (collection != null) {
			mCollectionTitle = collection.title;
			initHeaderMetaData(header, collection);
		} else {
			LanretraEventBus.getInstance().post(new ShowLoadingEvent(getStringWithoutException(R.string.loading)));
		}
		// The request runs even when a cached copy exists, so the header is always refreshed from
		// the server.
		getLanretraService().request(CollectionRequest.newRequest(getActivity(), mCollectionId, new APIResponseHandler<CollectionJson>() {

			@Override
			public void onResponse(CollectionJson response) {
				// The title and analytics notification are handled before the isAdded check, so
				// they happen even when the fragment is detached.
				mCollectionTitle = response.title;
				notifyGAReadyOnCollectionFeedFragment();

				if (isAdded()) {
					initHeaderMetaData(header, response);
					initCoverImage(response);
				}
			}

			@Override
			public void onErrorResponse(VolleyError volleyError) {
				super.onErrorResponse(volleyError);
				// On success the overlay is hidden only through initHeaderMetaData, which returns
				// early when the fragment is detached.
				LanretraEventBus.getInstance().postAsync(new HideLoadingEvent());
			}
		}));
	}

	private void initHeaderMetaData(View header, CollectionJson collection) {
		// When any precondition fails, nothing happens, including hiding the loading overlay.
		if (header == null || collection == null || !isAdded())
			return;

		header.setVisibility(View.VISIBLE);
		LanretraEventBus.getInstance().post(new HideLoadingEvent());

		TextView authorView = (TextView) LanretraViewTager.findViewByIdInTag(header, R.id.collection_author);
		// The leading space separates the name from the text before it, and the click handler
		// trims it off.
		authorView.setText(" " + collection.curator);
		authorView.setOnClickListener(mClickListener);

		// The description view is shown here but never hidden, so an empty description leaves the
		// view as it was.
		if (!TextUtils.isEmpty(collection.description)) {
			TextView descriptionView = (TextView) LanretraViewTager.findViewByIdInTag(header, R.id.collection_description);
			descriptionView.setVisibility(View.VISIBLE);
			descriptionView.setText(collection.description.trim());
		}

		ViewGroup publishedInterestsLayout = (ViewGroup) LanretraViewTager.findViewByIdInTag(header, R.id.collection_published_interests);
		if (collection.published_parties != null && collection.published_parties.length > 0) {
			publishedInterestsLayout.setVisibility(View.VISIBLE);
			// Tags are added only while the layout holds exactly two children, so a second call
			// after tags were added keeps the first set instead of appending duplicates.
			if (publishedInterestsLayout.getChildCount() == 2) {
				int index = 0;
				for (CollectionJson.Interest item : collection.published_parties) {
					TextView textView = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.collection_header_published_interest_tag, null);
					String title = item.title;
					if (title != null) {
						// Every tag but the last ends with a comma, and the last ends with two
						// spaces. For example, ["art","food"] gives "ART," and "FOOD  ". A tag
						// with a null title is still added, with no text.
						if (collection.published_parties.length > 1
								&& index < collection.published_parties.length - 1) { // should not be last item
							textView.setText(title.toUpperCase(Locale.getDefault()) + ",");
						} else {
							textView.setText(title.toUpperCase(Locale.getDefault()) + "  ");
						}
					}
					textView.setTag(R.id.interest_id, item.id);
					textView.setGravity(Gravity.CENTER_VERTICAL);
					textView.setOnClickListener(mClickListener);
					publishedInterestsLayout.addView(textView);
					index++;
				}
			}
		} else {
			publishedInterestsLayout.setVisibility(View.GONE);
		}

		TextView collectionName = (TextView) LanretraViewTager.findViewByIdInTag(header, R.id.collection_name);
		collectionName.setText(FormatHelper.getFormattedCollectionTitle(collection.title));

		TextView cardsCountView = (TextView) LanretraViewTager.findViewByIdInTag(header, R.id.collection_meta_cards_count);
		// The count is formatted into a string resource and then parsed as HTML, so the resource
		// can carry markup.
		cardsCountView.setText(Html.fromHtml(getStringWithoutException(R.string.s_cards, collection.cards_count)));

		TextView followerssCountView = (TextView) LanretraViewTager.findViewByIdInTag(header, R.id.collection_meta_followers_count);
		followerssCountView.setText(Html.fromHtml(getStringWithoutException(R.string.s_followers, collection.followers_count)));
		followerssCountView.setOnClickListener(mClickListener);

		TextView likesCountView = (TextView) LanretraViewTager.findViewByIdInTag(header, R.id.collection_meta_likes_count);
		likesCountView.setText(Html.fromHtml(getStringWithoutException(R.string.s_likes, collection.likes_count)));
	}

	private void initCoverImage(CollectionJson collection) {
		ImageView coverImageView;
		if (collection == null)
			return;

		coverImageView = getFrontCoverImageView();

		// A processing collection gets a drawable generated from its title and counts as loaded
		// immediately.
		if (collection.isProcessing()) {
			Drawable drawable = BitmapHelper.getFakeCollectionDrawable(getActivity(), collection.title);
			coverImageView.setImageDrawable(drawable);
			setCoverImageLoaded();
		} else {
			Callback callback = new Callback() {
				@Override
				public void onSuccess() {
					setCoverImageLoaded();
				}

				@Override
				public void onError() {
					setCoverImageLoaded();
				}
			};

			// The URL is sized to the screen width, with 0 passed as the height.
			String url = CloudinaryUrl.getHighQualityUrl(collection.cover_page_url, ScreenHelper.getWidth(getActivity()), 0);
			// The two chains differ only in noFade, which is used after the first load.
			if (!mIsCoverImageLoaded)
				LanretraPicasso.with(getActivity())
						.load(url, R.drawable.grey_hex_f0_drawable)
						.placeholder(R.drawable.grey_hex_f0_drawable)
						.into(coverImageView, callback);
			else
				LanretraPicasso.with(getActivity())
						.load(url, R.drawable.grey_hex_f0_drawable)
						.placeholder(R.drawable.grey_hex_f0_drawable)
						.noFade()
						.into(coverImageView, callback);
		}
		// Rebuilds the menu after each cover load so the items that depend on the cached
		// collection show its current state.
		getSherlockActivity().supportInvalidateOptionsMenu();
	}

	private void setCoverImageLoaded() {
		// INVISIBLE hides the loading indicator while keeping its space in the layout.
		LanretraViewTager.findViewByIdInTag(mHeaderView, R.id.collection_cover_loading).setVisibility(View.INVISIBLE);
		mIsCoverImageLoaded = true;
	}

	private void notifyGAReadyOnCollectionFeedFragment() {
		// The analytics label joins the id and title with an underscore; for example, id 42 with
		// title "Trips" gives "42_Trips".
		registerPendingGA("Collection", StringHelper.join("_", String.valueOf(mCollectionId), mCollectionTitle));
		notifyGAReady();
	}

	/**
	 * returns original cover image view in the header
	 */
	private ImageView getFrontCoverImageView() {
		return (ImageView) LanretraViewTager.findViewByIdInTag(mHeaderView, R.id.collection_cover);
	}

	private String getAppUri() {
		// Both getAppUri and getWebUrl build the same collection URL object and differ only in
		// which form they return.
		LanretraUrl lanretraUrl = new LanretraUrl(LanretraUrl.Type.COLLECTION, mCollectionId);
		return lanretraUrl.getAppUri().toString();
	}

	private String getWebUrl() {
		LanretraUrl lanretraUrl = new LanretraUrl(LanretraUrl.Type.COLLECTION, mCollectionId);
		return lanretraUrl.getWebUrl().toString();
	}

	private ImageView getBackCoverImageView() {
		FrameLayout backLayout = getBackLayout();
		// Creates the squared image view on the first call and reuses it on later calls.
		ImageView coverImageView = (ImageView) LanretraViewTager.findViewByIdInTag(backLayout, R.id.squared_image_view);
		if (coverImageView == null) {
			coverImageView = (ImageView) LayoutInflater.from(getActivity()).inflate(R.layout.squared_image_view, null, false);
			backLayout.addView(coverImageView);
		}
		return coverImageView;
	}

	@Override
	public void onItemSelected(Dialog dialog, int position) {
		// The dialog is dismissed first, but its context is still used below to open the edit
		// dialog.
		dialog.dismiss();
		switch (position) {
			case 0:
				EditCollectionDialogFragment.newInstance(dialog.getContext(), mCollectionId, mCollectionTitle).show(getChildFragmentManager(), "edit collection");
				break;
			case 1:
				CollectionJson collection = getCollection();
				// Making a collection private asks for confirmation first; making it public sends
				// the request immediately.
				if (collection.is_public)
					showPrivateDialog();
				else {
					requestMakePublic(getActivity(), true);
				}
				break;

			case 2:
				requestDeleteMessage();
				break;
		}
	}

	private void showPrivateDialog() {
		new TwoButtonMessageDialogFragment.Builder()
				.message(getStringWithoutException(R.string.by_changing_your_collection_to_private_the_collection_will_not_be_discoverable_by_other))
				.positive(getStringWithoutException(android.R.string.ok), new LanretraDialogFragment.OnClickListener() {
					@Override
					public void onClick(LanretraDialogFragment dialog) {
						// The context is taken from the dialog's activity at click time.
						FragmentActivity context = dialog.getActivity();
						requestMakePublic(context, false);
						dialog.dismiss();
					}
				}).negative(getStringWithoutException(android.R.string.cancel), new LanretraDialogFragment.OnClickListener() {
			@Override
			public void onClick(LanretraDialogFragment dialog) {
				dialog.dismiss();
			}
		}).build().show(getChildFragmentManager(), "make collection private");
	}

	protected boolean handleKaKaoShare() {
		CollectionJson collection = getCollection();

		// Newlines are replaced with spaces so the title reads as a single line in the share.
		String title = collection.title.replace("\n", " ").trim();
		String content = ShareHelper.buildSummarizedContentText(title, collection.description);
		String imageUrl = collection.cover_page_url_320;
		String webUrl = getWebUrl() + "?cshsrc=ka";
		String extras = getAppUri();
		String appName = getStringWithoutException(R.string.app_name);

		// The newer share path is tried first with the 320-pixel cover; if it returns false, the
		// older method with the app name and title is used.
		boolean isImplemented = ShareHelper.handleKakaoShare(getActivity(), imageUrl, 320, 320, webUrl, extras, content);
		if (isImplemented) return true;
		else {
			return ShareHelper.handleKakaoShareOld(getActivity(), webUrl, appName, title);
		}
	}


	protected boolean handleFacebookShare(Intent intent) {
		final String webUrl = getWebUrl() + "?cshsrc=fb";
		return ShareHelper.handleFacebookShare(getActivity(), intent, webUrl);
	}

	protected boolean handleTwitterShare(Intent intent) {
		String webUrl = getWebUrl();
		webUrl += "?cshsrc=tw";
		// The tweet is the title, the source-tagged URL and a fixed suffix, separated by spaces; a
		// null title appears as the text "null".
		String tweet = "" + mCollectionTitle + " " + webUrl + " " + "via @vinglenet";
		return ShareHelper.handleTwitterShare(getActivity(), intent, tweet);
	}
}
