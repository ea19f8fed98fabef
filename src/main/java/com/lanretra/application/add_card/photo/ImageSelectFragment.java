/*
 * Shows the images of one bucket in a three-column grid and lets the user pick images against a
 * limit of ten selections shared across buckets. The selection list arrives in the fragment
 * arguments and is copied into mSelectedResources. The same list instance is handed to the grid
 * adapter and, on the first zoom, to a full-screen ViewPager used to view images zoomed. Selection
 * changes in the grid refresh the action bar title and Done button, while toggles in the zoom
 * pager are passed back to the grid adapter by position. Leaving the screen goes through the event
 * bus: back or up posts the current selection back to the bucket screen, and Done posts it as
 * finished.
 */
package com.lanretra.application.add_card.photo;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.GridView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.lanretra.android.R;
import com.lanretra.application.add_card.common.AbsGridResourceAdapter;
import com.lanretra.application.common.LanretraFragment;
import com.lanretra.application.data.Resource;
import com.lanretra.application.events.activity_events.BackPressedWithPropagationToFragmentEvent;
import com.lanretra.application.events.activity_events.BackPressedWithoutPropagationToFragmentEvent;
import com.lanretra.application.events.activity_events.DrawerEnableEvent;
import com.lanretra.application.events.activity_events.ShowActionBarBgEvent;
import com.lanretra.application.events.activity_events.ShowActionBarEvent;
import com.lanretra.application.events.add_card.BackToImageBucketEvent;
import com.lanretra.application.events.add_card.ImageSelectFinishEvent;
import com.lanretra.application.helper.LanretraGoogleAnalyticsHelper;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.LanretraViewTager;

import java.util.ArrayList;

public class ImageSelectFragment extends LanretraFragment implements
		AbsGridResourceAdapter.OnImageSelectChangeListener,
		OnClickListener,
		ImageSelectAdapter.OnZoomClickListener,
		ImageZoomingPagerAdapter.OnItemSelectListener {
	public static final int NUM_COLUMNS = 3;
	private ArrayList<Uri> mImageUris;
	private String mBucketName;
	/**
	 * Starts empty and is filled from the arguments; this one instance is shared with both
	 * adapters and sent in every outgoing selection event.
	 */
	private ArrayList<Resource> mSelectedResources = new ArrayList<Resource>();
	private ImageSelectAdapter mAdapter;
	/**
	 * Prefix for the analytics view names, combined with "Gallery" or "Gallery/View_Pictures".
	 */
	private String mViewPrefix;
	/**
	 * Its visibility is the flag onBackPressed uses to tell zoom mode from grid mode; its adapter
	 * stays null until the first zoom.
	 */
	private ViewPager mImageZoomingViewPager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle arguments = getArguments();
		// Without arguments the fragment asks to be popped and returns, leaving the bucket name,
		// URIs and view prefix unset.
		if (arguments == null) {
			LanretraEventBus.getInstance().post(new BackPressedWithPropagationToFragmentEvent());
			return;
		}
		mBucketName = arguments.getString("bucket_name");
		ArrayList<Resource> selectedResources = arguments.getParcelableArrayList("selected_resources");
		mSelectedResources.addAll(selectedResources);
		mImageUris = arguments.getParcelableArrayList("image_uris");
		mViewPrefix = arguments.getString("view_name");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.image_select_layout, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The grid adapter calls back into this fragment for selection changes and zoom taps;
		// NUM_COLUMNS goes to both adapter and GridView so they agree on the layout.
		mAdapter = new ImageSelectAdapter(getActivity(), NUM_COLUMNS, mBucketName, mImageUris, mSelectedResources);
		mAdapter.setOnZoomClickListener(this);
		mAdapter.setOnImageSelectChangeListener(this);
		GridView gridView = (GridView) LanretraViewTager.findViewByIdInTag(view, R.id.image_select_grid);
		gridView.setNumColumns(NUM_COLUMNS);
		gridView.setAdapter(mAdapter);
		mImageZoomingViewPager = (ViewPager) view.findViewById(R.id.zooming_view_pager);
	}

	@Override
	protected void onInitActionBar(ActionBar actionBar) {
		super.onInitActionBar(actionBar);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		// The Done button is a custom view pinned right; updateActionBarTitleAndDoneView later
		// shows or hides it through setDisplayShowCustomEnabled.
		View doneView = LayoutInflater.from(getActivity()).inflate(R.layout.action_bar_done, null);
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		actionBar.setCustomView(doneView, params);
		doneView.findViewById(R.id.done).setOnClickListener(this);
		showActionbarUpIcon();
		updateActionBarTitleAndDoneView();
	}

	@Override
	protected boolean onCreateOptionsMenuImpl(Menu menu, MenuInflater inflater) {
		// Adds no menu items of its own.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up posts the same bucket event as the grid branch of onBackPressed, followed by a back
		// event.
		if (isHomeMenuItem(item)) {
			LanretraEventBus.getInstance().post(new BackToImageBucketEvent(mSelectedResources));
			LanretraEventBus.getInstance().post(new BackPressedWithoutPropagationToFragmentEvent());
			return true;
		}
		return false;
	}

	@Override
	public boolean isDrawerEnabled() {
		return false;
	}

	@Override
	public boolean onBackPressed() {
		// While zoomed, back only closes the pager. Clearing its adapter makes the next zoom build
		// a fresh one that reads the current selection. The action bar and drawer are restored and
		// the gallery view is reported again, and the press is consumed.
		if (mImageZoomingViewPager.getVisibility() == View.VISIBLE) {
			mImageZoomingViewPager.setAdapter(null);
			mImageZoomingViewPager.setVisibility(View.GONE);
			LanretraEventBus.getInstance().post(new ShowActionBarEvent(true));
			LanretraEventBus.getInstance().post(new ShowActionBarBgEvent(true));
			LanretraEventBus.getInstance().postAsync(new DrawerEnableEvent(true));
			sendGAView();
			return true;
		}
		LanretraEventBus.getInstance().post(new BackToImageBucketEvent(mSelectedResources));
		return super.onBackPressed();
	}

	@Override
	public void onImageSelected(Resource resource) {
		updateActionBarTitleAndDoneView();
	}

	@Override
	public void onImageUnSelected(Resource resource) {
		updateActionBarTitleAndDoneView();
	}

	private void updateActionBarTitleAndDoneView() {
		ActionBar actionBar = getSherlockActivity().getSupportActionBar();
		int selectCountInThisBucket = getSelectCountInThisBucket();
		// Example: 5 selected in total, 3 of them in this bucket, so the title gets 3 and 3 + (10
		// − 5) = 8. With none in this bucket the title falls back to the choose prompt and Done is
		// hidden.
		if (selectCountInThisBucket > 0) {
			// second value: how many may be selected in this bucket, out of a total of 10
			actionBar.setTitle(getString(R.string.resource_selected_format,
					selectCountInThisBucket,
					selectCountInThisBucket + (10 - mSelectedResources.size())));
			actionBar.setDisplayShowCustomEnabled(true);
		} else {
			actionBar.setTitle(getString(R.string.choose_photos));
			actionBar.setDisplayShowCustomEnabled(false);
		}
	}

	/**
	 * Counts image resources whose provider equals the bucket name; a null bucket name matches
	 * only resources with a null provider. Other types and other buckets are left out here, but
	 * they still lower the limit shown in the title.
	 */
	private int getSelectCountInThisBucket() {
		int result = 0;
		for (Resource resource : mSelectedResources) {
			if (resource.getType().equals(Resource.Type.IMAGE)
					&& (mBucketName == null ? resource.getProvider() == null
							: mBucketName.equals(resource.getProvider()))) {
				result++;
			}
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.done:
			// Posts the finished selection, then two back events, one more than the up path posts.
			LanretraEventBus.getInstance().post(new ImageSelectFinishEvent(mSelectedResources));
			LanretraEventBus.getInstance().post(new BackPressedWithoutPropagationToFragmentEvent());
			LanretraEventBus.getInstance().post(new BackPressedWithoutPropagationToFragmentEvent());
			sendGAEvent(LanretraGoogleAnalyticsHelper.EventCategory.AndroidWriteNewCard,
					LanretraGoogleAnalyticsHelper.EventAction.ButtonPressOneTime,
					LanretraGoogleAnalyticsHelper.EventName.PictureDoneButton);
			break;
		}
	}

	@Override
	public void onZoomClicked(int position) {
		LanretraEventBus.getInstance().post(new ShowActionBarEvent(false));
		LanretraEventBus.getInstance().post(new ShowActionBarBgEvent(false));
		LanretraEventBus.getInstance().postAsync(new DrawerEnableEvent(false));
		// The pager adapter is built only when none is set, that is, on the first zoom or after
		// back has cleared it.
		if (mImageZoomingViewPager.getAdapter() == null) {
			ImageZoomingPagerAdapter adapter = new ImageZoomingPagerAdapter(getActivity(), mImageUris, mSelectedResources);
			adapter.setOnItemSelectListener(this);
			mImageZoomingViewPager.setAdapter(adapter);
		}
		mImageZoomingViewPager.setVisibility(View.VISIBLE);
		// false jumps straight to the tapped image with no scroll animation.
		mImageZoomingViewPager.setCurrentItem(position, false);
		sendGAView(mViewPrefix, "Gallery/View_Pictures");
	}

	@Override
	public boolean sendGAView() {
		// Reports the plain gallery view; also called when leaving zoom mode.
		sendGAView(mViewPrefix, "Gallery");
		return true;
	}

	@Override
	public void onItemSelected(int position) {
		// A toggle in the zoom pager is replayed on the grid adapter by position; the grid redraws
		// only when performThumbnailClick returns true.
		if (mAdapter.performThumbnailClick(position)) {
			mAdapter.notifyDataSetChanged();
		}
	}
}
