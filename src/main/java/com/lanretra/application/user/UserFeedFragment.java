/*
 * Shows one user's card feed under a header that carries the user's name, bio, like, view and
 * clipping counts, profile image and collection covers, and on the signed-in user's own page it
 * lets the profile image be replaced. The username comes from the fragment arguments. onCreateView
 * fills the header at once from the user cached in LanretraProvider when there is one, then asks
 * the server for the user and starts the feed, and the reply handler rebuilds the header from the
 * provider. A new profile image goes from camera or gallery to CropActivity, and then to an upload
 * on a background thread whose public id is sent in an UpdateAuthRequest, while the cropped bitmap
 * is shown locally. On other users' pages an action-bar dropdown offers messaging and blocking or
 * unblocking of messages and comments.
 */
package com.lanretra.application.user;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PLAPullToRefreshListView;
import com.huewu.pla.lib.internal.PLA_AbsListView;
import com.squareup.otto.Subscribe;
import com.lanretra.android.R;
import com.lanretra.application.collection.PopupMenuAdapter;
import com.lanretra.application.common.adapters.CollectionCoverAdapter;
import com.lanretra.application.common.dialog.TwoButtonMessageDialogFragment;
import com.lanretra.application.common.dialog.LanretraDialogFragment;
import com.lanretra.application.common.feed.AbsCardFeeder;
import com.lanretra.application.common.feed.AbstractFeedFragment;
import com.lanretra.application.common.feed.CardFeeder;
import com.lanretra.application.common.network.AuthRequest;
import com.lanretra.application.crop.CropActivity;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.events.activity_events.BackPressedWithoutPropagationToFragmentEvent;
import com.lanretra.application.events.activity_events.HideLoadingEvent;
import com.lanretra.application.events.activity_events.ShowCollectionEvent;
import com.lanretra.application.events.activity_events.ShowFragmentEvent;
import com.lanretra.application.events.activity_events.ShowLoadingEvent;
import com.lanretra.application.events.activity_events.ShowMessageEvent;
import com.lanretra.application.events.collection.UpdateCollectionEvent;
import com.lanretra.application.events.message.UpdateMessagePreviewEvent;
import com.lanretra.application.events.user.UpdateAuthEvent;
import com.lanretra.application.json.AuthJson;
import com.lanretra.application.json.CardJson;
import com.lanretra.application.json.MessagePreviewJson;
import com.lanretra.application.json.MessageUserJson;
import com.lanretra.application.json.UserJson;
import com.lanretra.application.message.MessagePreviewDeleteRequest;
import com.lanretra.custom_view.HorizontalListView;
import com.lanretra.custom_view.LanretraDropdownWindow;
import com.lanretra.custom_view.LanretraToast;
import com.lanretra.framework.BackgroundHandler;
import com.lanretra.framework.BitmapHelper;
import com.lanretra.framework.CloudinaryUrl;
import com.lanretra.framework.DipPixelHelper;
import com.lanretra.framework.FormatHelper;
import com.lanretra.framework.StringHelper;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.LanretraViewTager;
import com.lanretra.framework.WeakRunnable;
import com.lanretra.framework.cloudinary.CloudinaryHelper;
import com.lanretra.framework.cloudinary.CloudinaryJson;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.DefaultAPIRequest;
import com.lanretra.framework.picasso.LanretraPicasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class UserFeedFragment extends AbstractFeedFragment<CardJson[]> implements PLA_AbsListView.OnScrollListener {
	/**
	 * Request codes for startActivityForResult. onActivityResult switches on them: a capture or a
	 * pick leads to a crop, and a crop leads to the upload.
	 */
	public static final int IMAGE_CAPTURE = 0x1;
	public static final int IMAGE_PICK = 0x2;
	public static final int IMAGE_CROP = 0x3;

	/**
	 * Caps requestUserInfo. The counter counts every call, the first included, so calls 1 to 3
	 * send a UserRequest and call 4 or later returns without sending.
	 */
	private static final int MAX_USER_REQUEST_TRY_COUNT = 3;
	/**
	 * List position that onScroll treats as the edge of the header area, used to decide when
	 * header images are reloaded.
	 */
	private static final int HEADER_VIEW_INDEX = 2;
	/**
	 * Bundle key under which mFileUri is kept across recreation, so a camera result can still find
	 * the file it wrote.
	 */
	public static final String EXTRA_FILE_URI = "file_uri";

	/**
	 * -1 means no user has been applied yet. The error handler, onStart and
	 * onUpdateCollectionHeader all test it.
	 */
	private int mUserId = -1;
	private boolean mIsUsersCoverpage;
	private View mHeaderView;
	/**
	 * Used as the provider lookup key, the feed key, the provider filter argument and the
	 * UserRequest argument. It starts empty and is set from the trimmed "username" argument.
	 */
	private String mUsername = "";
	/**
	 * The file the camera app is told to write. It is set in startCamera and then cropped in the
	 * IMAGE_CAPTURE case.
	 */
	private Uri mFileUri;
	/**
	 * Stays null until a user with at least one collection is shown, so every reload path checks
	 * it first.
	 */
	private CollectionCoverAdapter mCollectionsAdapter;
	private int mUserRequestTryCount = 0;

	/**
	 * Handles the UserRequest reply. It reads the user back from LanretraProvider by mUsername, not
	 * from the reply object.
	 */
	private final APIResponseHandler<UserJson> mUserResponseHandler = new APIResponseHandler<UserJson>() {
		@Override
		public void onErrorResponse(VolleyError error) {
			super.onErrorResponse(error);
			// When the fragment is no longer attached, there is no activity to close or show a
			// toast on, so the reply is dropped.
			if (!isAdded()) {
				return;
			}
			LanretraEventBus.getInstance().postAsync(new HideLoadingEvent());
			// A failed user load with no cached user leaves the screen with no header, so it is
			// closed through a back event. A header already filled from cached data stays open.
			if (mUserId == -1) {
				LanretraEventBus.getInstance().post(new BackPressedWithoutPropagationToFragmentEvent());
			}
			LanretraToast.show(getActivity(), getStringWithoutException(R.string.fail_to_connect_a_server));
		}

		@Override
		public void onResponse(UserJson result) {
			super.onResponse(result);
			// If the provider still has no entry for mUsername, another request is sent. The
			// counter in requestUserInfo ends this loop after three requests in all.
			UserJson user = LanretraProvider.getUser(mUsername);
			if(user == null) {
				requestUserInfo();
				return;
			}
			// The id and username are taken from the stored user, so later lookups and the feed
			// key use the stored form of the name.
			mUserId = user.id;
			mUsername = user.username;
			createBasicUserHeader(mHeaderView, user);
			createDetailedUserHeader(user);
			notifyGAReadyOnUserFeedFragment();
		}
	};

	/**
	 * Fills the text parts of the header and makes it visible. It does nothing when the view or
	 * the user is null. It also hides the loading indicator that tryCreateUserHeader shows when no
	 * cached user exists.
	 */
	private void createBasicUserHeader(View view, UserJson user) {
		if(view == null || user == null) {
			return;
		}

		LanretraEventBus.getInstance().post(new HideLoadingEvent());
		view.setVisibility(View.VISIBLE);

		if (mIsUsersCoverpage) {

			// The edit button and the profile image each open a context menu on the clicked view.
			// onCreateContextMenu inflates add_image, and onContextItemSelected sends the choice
			// to the camera or the gallery.
			View.OnClickListener coverpageClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					registerForContextMenu(v);
					getActivity().openContextMenu(v);
				}
			};

			Button profileEditButton =
					(Button)LanretraViewTager.findViewByIdInTag(view, R.id.user_header_profile_edit);
			profileEditButton.setOnClickListener(coverpageClickListener);
			profileEditButton.setVisibility(View.VISIBLE);
			LanretraViewTager.findViewByIdInTag(view, R.id.user_header_profile)
					.setOnClickListener(coverpageClickListener);
		}
		TextView nameView = (TextView)LanretraViewTager.findViewByIdInTag(view, R.id.user_header_name);
		nameView.setText(user.username);

		TextView bioView = (TextView)LanretraViewTager.findViewByIdInTag(view, R.id.user_header_bio);
		// A null or empty bio is hidden with GONE, so it takes up no space in the header.
		if (user.bio != null && user.bio.length() > 0) {
			bioView.setText(user.bio);
			bioView.setVisibility(View.VISIBLE);
		}
		else {
			bioView.setVisibility(View.GONE);;
		}
		TextView meta;
		meta = (TextView)LanretraViewTager.findViewByIdInTag(view, R.id.user_header_meta_likes_count);
		meta.setText(FormatHelper.geFormattedNumberString(user.likes_count));

		meta = (TextView)LanretraViewTager.findViewByIdInTag(view, R.id.user_header_meta_views_count);
		meta.setText(FormatHelper.geFormattedNumberString(user.views_count));

		meta = (TextView)LanretraViewTager.findViewByIdInTag(view, R.id.user_header_meta_clippings_count);
		meta.setText(FormatHelper.geFormattedNumberString(user.clippings_count));
	}

	/**
	 * Runs only from the server reply. It needs an attached fragment because image loading uses
	 * getActivity.
	 */
	private void createDetailedUserHeader(UserJson user) {
		if (!isAdded()) {
			return;
		}
		updateProfileImage(user);
		updateCollections(user.collections) ;
	}

	/**
	 * Looks up and keeps mProfileImage. A pending cropped bitmap is shown in place of the network
	 * image once and then cleared, so later calls load from the URL again.
	 */
	private void updateProfileImage(final UserJson user) {
		mProfileImage = (ImageView)LanretraViewTager.findViewByIdInTag(mHeaderView, R.id.user_header_profile);
		// load image only when there is no saved bitmap
		if (mSavedProfileBitmap == null) {
			// The image is requested as a square whose side is the view's layout width.
			int width = mProfileImage.getLayoutParams().width;
			String url = CloudinaryUrl.getHighQualityUrl(user.profile_image_138, width, width);
			LanretraPicasso.with(getActivity()).load(url, R.drawable.grey_hex_f0_drawable).noFade().into(mProfileImage);
		}else {
			mProfileImage.setImageBitmap(mSavedProfileBitmap);
			mSavedProfileBitmap = null;
		}
	}

	/**
	 * With a cached user, the header is drawn at once. Without one, a loading event is posted and
	 * later hidden by createBasicUserHeader or by the error handler. In both cases the user is
	 * fetched and the feed starts.
	 */
	private void tryCreateUserHeader(View view, UserJson user) {
		if(user != null) {
			mUserId = user.id;
			mUsername = user.username;
			createBasicUserHeader(view, user);
			notifyGAReadyOnUserFeedFragment();
		}else {
			LanretraEventBus.getInstance().post(new ShowLoadingEvent(getResources().getString(R.string.loading)));
		}
		requestUserInfo();
		startFeed();
	}

	/**
	 * Runs only when arguments are present. Otherwise mUsername keeps its current value.
	 */
	private void initUserName() {
		Bundle args = getArguments();
		if(args != null) {
			mUsername = args.getString("username").trim();
		}
	}

	/**
	 * Compares the signed-in username with this page's username. The flag drives the edit
	 * controls, the up icon, the options menu and the dropdown.
	 */
	private void initIsUserCoverpage() {
		mIsUsersCoverpage =
				LanretraInstanceData.getCurrentUsername(getActivity()).equals(getUserName());
	}

	/**
	 * Paired with onVisible: header images are released while the fragment is hidden and loaded
	 * again when it is shown.
	 */
	@Override
	protected void onInvisible() {
		super.onInvisible();
		clearHeaderImages();
	}

	@Override
	protected void onVisible() {
		super.onVisible();
		restoreHeaderImages();
	}

	/**
	 * A new adapter is built for each non-empty collections array. A null or empty array leaves
	 * any existing list untouched.
	 */
	private void updateCollections(CardJson.SimpleCollection[] collections) {
		HorizontalListView fLayout =
				(HorizontalListView) LanretraViewTager.findViewByIdInTag(mHeaderView, R.id.user_header_collections);
		if (collections != null && collections.length > 0) {
			mCollectionsAdapter = new CollectionCoverAdapter(fLayout.getContext(), mClickListener);
			for (CardJson.SimpleCollection c : collections) {
				mCollectionsAdapter.add(c);
			}
			fLayout.setAdapter(mCollectionsAdapter);
		}
	}

	private final View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch(view.getId()) {
				case R.id.cover:
					// The cast expects the cover view to carry an Integer tag under
					// R.id.collection_id.
					int collectionId = (Integer) view.getTag(R.id.collection_id);
					LanretraEventBus.getInstance().post(new ShowCollectionEvent(collectionId, ShowFragmentEvent.Type.ADD));
					break;
			}
		}
	};

	@Override
	protected Object getFeedKey() {
		// Each user's feed is keyed by username, so different users' cover pages keep separate
		// feeds.
		return mUsername;
	}

	@Override
	protected AbsCardFeeder<CardJson[]> getCardFeeder() {
		return new CardFeeder(getFeedKey(), getProviderFilter(),
				getLanguageCode(), getFeedType(), getUsername(), getSortOption()
		);
	}


	@Override
	protected String getProviderFilter() {
		return LanretraProvider.getCoverPageFilter(mUsername);
	}

	@Override
	protected AbsCardFeeder.CardFeedType getFeedType() {
		// Every feed built here is the CoverPage type, filtered by the provider's cover-page
		// filter for mUsername.
		return AbsCardFeeder.CardFeedType.CoverPage;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		// Inflated without a parent, because it is later added to the list as a header view that
		// scrolls with the cards.
		mHeaderView = inflater.inflate(R.layout.user_header, null);

		// init username and isUserCoverPage for GA
		initUserName();
		initIsUserCoverpage();

		UserJson user = LanretraProvider.getUser(mUsername);
		tryCreateUserHeader(mHeaderView, user);

		PLAPullToRefreshListView content = (PLAPullToRefreshListView) v.findViewById(R.id.content);
		// Clears the list's padding so the header and the cards start at its edges.
		content.setPadding(0, 0, 0, 0);
		content.getRefreshableView().addHeaderView(mHeaderView);
		// The fragment receives its own scroll callbacks, which onScroll uses to reload header
		// images.
		setOnScrollListener(this);
		return v;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.take_a_photo:
				startCamera();
				return true;
			case R.id.choose_photo_from_gallery:
				startGallery();
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Builds a path of the form Pictures/<app name>/IMG_<yyyyMMdd>_<HHmmss>.jpg in public external
	 * storage. It returns null when the folder is missing and cannot be created.
	 */
	@SuppressLint("SimpleDateFormat")
	private Uri getOutputMediaFileUri(){

		File mediaStorageDir = new File(
				Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				getStringWithoutException(R.string.app_name)
		);
		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
			return null;
		}

		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		File mediaFile = new File(
				mediaStorageDir.getPath() + File.separator + "IMG_"+ timeStamp + ".jpg"
		);

		return Uri.fromFile(mediaFile);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getSherlockActivity().getMenuInflater().inflate(R.menu.add_image, menu);
	}

	private void startCamera() {
		Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The path is stored before launching, because the IMAGE_CAPTURE case crops mFileUri
		// rather than reading a path from the result intent.
		mFileUri = getOutputMediaFileUri();
		captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mFileUri);
		startActivityForResult(
				captureIntent, IMAGE_CAPTURE);
	}

	private void startGallery() {
		// The picker is wrapped in a chooser, and the picked image's Uri comes back through
		// data.getData().
		Intent getIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		getIntent.setType("image/*");

		startActivityForResult(
				Intent.createChooser(getIntent, getStringWithoutException(R.string.select_photo)), IMAGE_PICK);
	}

	private void startCropActivity(Uri photoUri) {
		Intent intent = new Intent(getActivity(), CropActivity.class);
		intent.setData(photoUri);
		// Asks for a 1:1 crop scaled to 600 by 600. The result is read as the "data" byte array in
		// the IMAGE_CROP case.
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 600);
		intent.putExtra("outputY", 600);
		startActivityForResult(intent, UserFeedFragment.IMAGE_CROP);
	}

	public  void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The activity may be destroyed while the camera is in front, so the target Uri is saved
		// here and restored in onActivityCreated.
		outState.putParcelable(EXTRA_FILE_URI, mFileUri);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null) {
			mFileUri = (Uri) savedInstanceState.getParcelable(EXTRA_FILE_URI);
		}
	}


	/**
	 * Holds a cropped bitmap that arrived before mProfileImage existed. updateProfileImage uses it
	 * once and clears it.
	 */
	private Bitmap mSavedProfileBitmap = null;
	private ImageView mProfileImage;
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancel or a failure at any step ends the chain with no change.
		if(resultCode != Activity.RESULT_OK) {
			return;
		}

		switch (requestCode) {
			case IMAGE_CAPTURE :
				startCropActivity(mFileUri);
				break;
			case IMAGE_PICK :
				Uri photoUri = data.getData();
				startCropActivity(photoUri);
				break;
			case IMAGE_CROP :
				// The same bytes are both uploaded and decoded for the local preview, so the new
				// image shows before the upload finishes.
				final byte[] bytes = data.getByteArrayExtra("data");
				uploadProfileImage(bytes);

				Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				updateImageView(bitmap);
				break;
		}
	}

	private void updateImageView(Bitmap bitmap) {
		// The original bitmap is recycled only when centerCrop returned a different bitmap, so the
		// bitmap being displayed is never recycled.
		final Bitmap croppedBitmap = BitmapHelper.centerCrop(bitmap);
		if(croppedBitmap != bitmap) {
			bitmap.recycle();
		}
		if(mProfileImage != null) {
			// Posting to the view runs the update on its UI thread. Without a view, the bitmap
			// waits in mSavedProfileBitmap.
			mProfileImage.post(new Runnable() {
				@Override
				public void run() {
					mProfileImage.setImageBitmap(croppedBitmap);
				}
			});
		}else {
			mSavedProfileBitmap = croppedBitmap;
		}
	}

	private void uploadProfileImage(final byte[] bytes) {
		// The upload runs through BackgroundHandler. The runnable is built with the activity and
		// receives a Context in run.
		BackgroundHandler.post(new WeakRunnable<Context>(getActivity()) {
			@Override
			public void run(Context context) {
				try {
					CloudinaryJson response = CloudinaryHelper.uploadImage(context, bytes);
					// An upload that returns no public id stops silently, with no request sent and
					// no toast shown.
					if(TextUtils.isEmpty(response.public_id)) return;

					APIResponseHandler<AuthJson> handler = new APIResponseHandler<AuthJson>(context) {
						@Override
						public void onErrorResponse(VolleyError error) {
							super.onErrorResponse(error);
							showUploadFailed(getContext());
						}

						@Override
						public void onResponse(AuthJson result) {
							// After the server accepts the new image, the signed-in user's auth
							// data is requested again.
							getLanretraService().request(AuthRequest.newRequest(getContext(), null));
						}
					};
					getLanretraService().request(UpdateAuthRequest.newRequest(context, response.public_id, handler));
				}catch(Exception e) {
					showUploadFailed(context);
				}
			}

			// Shows a toast and posts UpdateAuthEvent, so updateAuth reloads the image from the
			// stored auth data and replaces the local preview.
			private void showUploadFailed(Context context) {
				LanretraToast.show(context, getStringWithoutException(R.string.fail_to_upload));
				LanretraEventBus.getInstance().postAsync(new UpdateAuthEvent());
			}
		});
	}

	public String getUserName() {
		return mUsername;
	}

	@Override
	public DefaultAPIRequest<CardJson[]> createFeedRequest(AbsCardFeeder.CardFeedParams params, APIResponseHandler<CardJson[]> handler) {
		// Feed pages for this screen are fetched with UserFeedRequest.
		return UserFeedRequest.newRequest(getActivity(), params, handler);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setNoCardText(getStringWithoutException(R.string.no_cards));
		setFeedEndText(getStringWithoutException(R.string.no_more_cards));
	}

	/**
	 * The first visible position from the previous onScroll call. It starts at 0 so that the first
	 * callback cannot count as a crossing.
	 */
	private int mFirstVisibleItem = 0;
	@Override
	public void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		// Fires only when the list crosses back into the header area. For example, going from 5 to
		// 2 reloads the header images, but going from 2 to 1 does not, because the previous
		// position was not above 2.
		if (mFirstVisibleItem > HEADER_VIEW_INDEX && firstVisibleItem <= HEADER_VIEW_INDEX) {
			UserJson user = LanretraProvider.getUser(mUsername);
			if (user != null) {
				updateProfileImage(user);
			}
			if (mCollectionsAdapter != null) {
				mCollectionsAdapter.notifyDataSetChanged();
			}
		}
		mFirstVisibleItem = firstVisibleItem;
	}

	@Override
	public void onScrollStateChanged(PLA_AbsListView view, int scrollState) {
	}

	@Override
	public void onStart() {
		super.onStart();
		// The subscriber methods receive events only between this call and unregister in onStop.
		LanretraEventBus.getInstance().register(this);

		// When a user was already applied, the GA call is repeated on each start.
		if(mUserId != -1 && mUsername != null) {
			notifyGAReadyOnUserFeedFragment();
		}
	}

	private void notifyGAReadyOnUserFeedFragment() {
		// The label joins the id and the username with "_". For example, id 42 and username abc
		// give "42_abc".
		registerPendingGA("User", StringHelper.join("_", new String[] {String.valueOf(mUserId), mUsername}));
		notifyGAReady();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Sets the username and the owner flag as soon as the fragment is attached, before any
		// view exists.
		initUserName();
		initIsUserCoverpage();
	}

	@Override
	public void onStop() {
		super.onStop();
		LanretraEventBus.getInstance().unregister(this);
	}

	@Subscribe
	public void updateAuth(UpdateAuthEvent e) {
		if(getActivity() == null || mProfileImage == null) {
			return;
		}
		AuthJson auth = LanretraInstanceData.getCurrentUser(getActivity());
		// Reloads the image only on the signed-in user's own page, where the stored auth id equals
		// mUserId, and only once the image view exists.
		if(auth == null || auth.id != mUserId) {
			return;
		}
		int width = mProfileImage.getLayoutParams().width;
		String url = CloudinaryUrl.getHighQualityUrl(auth.profile_image_138, width, width);
		LanretraPicasso.with(getActivity()).load(url, R.drawable.grey_hex_f0_drawable).noFade().into(mProfileImage);
	}

	private void restoreHeaderImages() {
		if(mProfileImage != null) {
			// Goes through updateProfileImage, so a pending cropped bitmap is applied there before
			// any URL load.
			updateProfileImage(LanretraProvider.getUser(mUsername));
		}
		if(mHeaderView != null) {
			traverseViewTreeToRequestImage(mHeaderView);
		}
		if(mCollectionsAdapter != null) {
			// Notifying the adapter makes the collection covers bind again and reload their
			// images.
			mCollectionsAdapter.notifyDataSetChanged();
		}
	}

	private void clearHeaderImages() {
		if(mProfileImage != null) {
			// Loading null shows the placeholder drawable in place of the profile image.
			LanretraPicasso.with(getActivity()).load(null, R.drawable.grey_hex_f0_drawable).noFade().into(mProfileImage);
		}
		if(mCollectionsAdapter != null) {
			mCollectionsAdapter.clearAllImages();
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The item exists only when message_user_menu was inflated, which happens only on other
		// users' pages. The null check covers the owner's page.
		com.actionbarsherlock.view.MenuItem blockAndSendMessage = menu.findItem(R.id.menu_message_about_user);
		if (blockAndSendMessage != null) {
			blockAndSendMessage.setVisible(true);
		}
	}

	@Override
	protected void onInitActionBar(ActionBar actionBar) {
		super.onInitActionBar(actionBar);
		// The up icon is shown only on other users' pages.
		if (!mIsUsersCoverpage) {
			showActionbarUpIcon();
		}
	}

	@Override
	protected boolean onCreateOptionsMenuImpl(Menu menu, MenuInflater inflater) {
		// Other users' pages get the message menu. The owner's page falls back to the superclass
		// menu.
		if (!mIsUsersCoverpage) {
			inflater.inflate(R.menu.message_user_menu, menu);
			return true;
		}
		return super.onCreateOptionsMenuImpl(menu, inflater);
	}


	/**
	 * Each popup item holds a label and an action. getPopupMenuItems decides which items appear.
	 */
	private class SendMessagePopupMenuItem extends PopupMenuAdapter.PopupMenuItem {
		public SendMessagePopupMenuItem() {
			super(getStringWithoutException(R.string.send_a_message));
		}

		@Override
		public void onItemClick() {
			LanretraEventBus.getInstance().post(new ShowMessageEvent(mUsername, mUserId));
		}
	}

	private class BlockPopupMenuItem extends PopupMenuAdapter.PopupMenuItem {
		public BlockPopupMenuItem() {
			super(getStringWithoutException(R.string.block_messages));
		}

		@Override
		public void onItemClick() {
			showMessageBlockDialog();
		}
	}

	private class UnblockPopupMenuItem extends PopupMenuAdapter.PopupMenuItem {
		public UnblockPopupMenuItem() {
			super(getStringWithoutException(R.string.unblock_messages));
		}

		@Override
		public void onItemClick() {
			// Sends an unblock, since the flag is false, for messages from this user, with no
			// reply handler.
			getLanretraService().request(BlockUserRequest.newBlockRequest(getActivity(), BlockTarget.message, mUserId, false, null));
		}
	}

	private class BlockCommentPopupMenuItem extends PopupMenuAdapter.PopupMenuItem {
		public BlockCommentPopupMenuItem() {
			super(getStringWithoutException(R.string.block_this_user_comment));
		}

		@Override
		public void onItemClick() {
			showCommentBlockDialog();
		}
	}

	private class UnblockCommentPopupMenuItem extends PopupMenuAdapter.PopupMenuItem {
		public UnblockCommentPopupMenuItem() {
			super(getStringWithoutException(R.string.unblock_this_user_comment));
		}

		@Override
		public void onItemClick() {
			getLanretraService().request(BlockUserRequest.newBlockRequest(getActivity(), BlockTarget.comment, mUserId, false, null));
		}
	}

	/**
	 * A blocked message channel shows only Unblock, while an open one shows Send and Block. A
	 * comment item always follows. For example, with neither blocked the list is Send a message,
	 * Block messages, Block this user's comments.
	 */
	private ArrayList<PopupMenuAdapter.PopupMenuItem> getPopupMenuItems () {
		ArrayList<PopupMenuAdapter.PopupMenuItem> menuItems = new ArrayList<PopupMenuAdapter.PopupMenuItem>();
		boolean isMessageBlocked = LanretraInstanceData.isUserBlocked(BlockTarget.message, mUserId);
		boolean isCommentBlocked = LanretraInstanceData.isUserBlocked(BlockTarget.comment, mUserId);

		if(isMessageBlocked) {
			menuItems.add(new UnblockPopupMenuItem());
		}else {
			menuItems.add(new SendMessagePopupMenuItem());
			menuItems.add(new BlockPopupMenuItem());
		}

		if(isCommentBlocked) {
			menuItems.add(new UnblockCommentPopupMenuItem());
		}else {
			menuItems.add(new BlockCommentPopupMenuItem());
		}
		return menuItems;
	}

	private void showDropdownMenu (View anchorView) {
		// Items are rebuilt on each show, so the list matches the current block state.
		ArrayList<PopupMenuAdapter.PopupMenuItem> objects = getPopupMenuItems();
		PopupMenuAdapter mMenuAdapter = new PopupMenuAdapter(getActivity(), 0, objects);
		mOptionMenuDropdown = new LanretraDropdownWindow(getActivity());
		mOptionMenuDropdown.setAdapter(mMenuAdapter);
		mOptionMenuDropdown.setContentWidth((int) getResources().getDimension(R.dimen.message_menu_dropdown_width));
		mOptionMenuDropdown.setModal(true);
		mOptionMenuDropdown.setBackgroundResource(R.drawable.ad_dropdown_menu_dropshadow);
		mOptionMenuDropdown.setAllowScrollingAnchorParent(true);
		mOptionMenuDropdown.setDivider(getResources().getColor(R.color.grey_hex_eb));
		mOptionMenuDropdown.setDividerHeight(DipPixelHelper.getPixel(getActivity(), 1));
		mOptionMenuDropdown.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
				PopupMenuAdapter.PopupMenuItem item = (PopupMenuAdapter.PopupMenuItem) ((PopupMenuAdapter) adapterView.getAdapter()).getItem(position);
				// Runs the item's action first and then dismisses the dropdown.
				item.onItemClick();
				mOptionMenuDropdown.dismiss();
			}
		});
		mOptionMenuDropdown.setAnchorView(anchorView);
		mOptionMenuDropdown.show();
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		if (!mIsUsersCoverpage) {
			switch (item.getItemId()) {
				case R.id.menu_message_about_user:
					// The action-bar view of the menu item serves as the dropdown anchor.
					showDropdownMenu(getActivity().findViewById(R.id.menu_message_about_user));
					return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Created on first use and reused after that, so it keeps the username and id captured at
	 * creation.
	 */
	private LanretraDialogFragment mCommentBlockDialog;
	private void showCommentBlockDialog() {
		if(mCommentBlockDialog == null) {
			mCommentBlockDialog = UserCommentBlockDialog.newInstance(getActivity(), mUsername, mUserId);
		}
		mCommentBlockDialog.show(getFragmentManager(), "comment block");
	}

	private LanretraDialogFragment mMessageBlockDialog;
	private void showMessageBlockDialog() {
		if(mMessageBlockDialog == null) {
			mMessageBlockDialog = new TwoButtonMessageDialogFragment.Builder()
					.message(getStringWithoutException(R.string.block_user_message))
					.positive(getStringWithoutException(R.string.ok), new LanretraDialogFragment.OnClickListener() {
						@Override
						public void onClick(LanretraDialogFragment fragment) {
							// Dismisses first, then sends the block and clears any message preview
							// with this user.
							fragment.dismiss();
							requestBlockMessage(getActivity());
							requestDeleteMessageIfNeeded(getActivity());
						}
					})
					.negative(getStringWithoutException(R.string.cancel), null)
					.build();
		}
		mMessageBlockDialog.show(getFragmentManager(), "message block");
	}

	private LanretraDropdownWindow mOptionMenuDropdown;

	private void requestUserInfo() {
		// The counter is raised before the check, so a skipped call still counts toward the cap.
		++mUserRequestTryCount;
		if(mUserRequestTryCount > MAX_USER_REQUEST_TRY_COUNT) {
			return;
		}
		getLanretraService().request(UserRequest.newRequest(getActivity(), mUsername, mUserResponseHandler));
	}

	private void requestDeleteMessageIfNeeded(Context context) {
		// If the stored preview was sent by the current user, it is deleted on the server.
		// Otherwise it is only removed locally. In both cases UpdateMessagePreviewEvent is posted
		// so preview lists refresh.
		MessagePreviewJson preview = LanretraInstanceData.getMessagePreviewByUserId(mUserId);
		if(preview != null) {
			MessageUserJson sender = preview.sender;
			int userId = LanretraInstanceData.getCurrentUserID(context);
			if(sender != null && sender.id == userId) {
				requestDeleteMessage(context, preview.id);
			}else {
				LanretraInstanceData.removeMessagePreview(preview);
			}
			LanretraEventBus.getInstance().post(new UpdateMessagePreviewEvent());
		}
	}

	private void requestBlockMessage(Context context) {
		// The flag is true here, which asks for a block rather than an unblock.
		getLanretraService().request(BlockUserRequest.newBlockRequest(context, BlockTarget.message, mUserId, true, null));
	}

	private void requestDeleteMessage(Context context, int messageId) {
		MessagePreviewDeleteRequest request = MessagePreviewDeleteRequest.newRequest(context, messageId, null);
		getLanretraService().request(request);
	}

	@Subscribe
	@SuppressWarnings("unused")
	public void onUpdateCollectionHeader(UpdateCollectionEvent event) {
		// Redraws only the text parts of the header, found by id inside the fragment's view, when
		// the stored user still matches mUserId.
		View userHeader = getView().findViewById(R.id.user_header);
		UserJson user = LanretraProvider.getUser(mUsername);
		if (user.id == mUserId)
			createBasicUserHeader(userHeader, user);
	}
}
