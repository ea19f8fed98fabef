/*
 * Array adapter for the clip grid that draws three kinds of cell. Position 0 is always the "add
 * new collection" cell, TempNewCollection items show a text button with their title, and other
 * items show a cover image with a check mark. Check marks come from the id list passed to
 * setCheckedItems, not from the grid itself. Cover images are requested as squares sized to the
 * width of the first laid-out cover view, which is measured once and then reused.
 */
package com.lanretra.application.collection;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.lanretra.android.R;
import com.lanretra.application.json.CardJson;
import com.lanretra.custom_view.ClippingCollectionCoverView;
import com.lanretra.custom_view.SquaredTextView;
import com.lanretra.framework.BitmapHelper;
import com.lanretra.framework.CloudinaryUrl;
import com.lanretra.framework.ViewHelper;
import com.lanretra.framework.LanretraViewTager;
import com.lanretra.framework.picasso.LanretraPicasso;

import java.util.ArrayList;
import java.util.List;

public class CollectionClipGridAdapter extends ArrayAdapter<CardJson.SimpleCollection> {
	private final static int ADD_NEW_COLLECTION_VIEW = 0;
	private final static int COLLECTION_VIEW = 1;
	private final static int OPEN_NEW_COLLECTION_VIEW = 2;

	/**
	 * Holds ids boxed as Long, which is why getCollectionView casts the id to long before
	 * contains; a boxed Integer would never equal a Long.
	 */
	List<Long> checked = null;
	private int mCoverSize = 0;

	// ////////////////////////////////////////////////////
	// Life Cycle
	// ///////////////////////////////////////////////////

	public CollectionClipGridAdapter(Context context) {
		// getView is overridden for every type, so no layout resource is passed to ArrayAdapter.
		super(context, -1);
		checked = new ArrayList<Long>();
	}

	// ////////////////////////////////////////////////////
	// Getter
	// ///////////////////////////////////////////////////

	private View getAddNewCollectionView(View convertView, ViewGroup parent) {
		View result = convertView;

		if (result == null) {
			result = LayoutInflater.from(getContext()).inflate(R.layout.collection_grid_item_new, parent, false);
		}

		return result;
	}

	private View getCollectionView(int position, View convertView, ViewGroup parent) {
		View result = convertView;

		if (result == null) {
			result = LayoutInflater.from(getContext()).inflate(R.layout.collection_grid_item_with_clip, parent, false);
		}

		final CardJson.SimpleCollection collection = getItem(position);

		ClippingCollectionCoverView collectionView = (ClippingCollectionCoverView) LanretraViewTager.findViewByIdInTag(result, R.id.collection);
		// A collection still processing gets a placeholder drawable built locally from its title
		// instead of a network image.
		if (collection.isProcessing()) {
			collectionView.setImageDrawable(BitmapHelper.getFakeCollectionDrawable(getContext(), collection.title));
		} else if (mCoverSize == 0) {
			ViewHelper.addFirstGlobalLayoutListener(collectionView, new ViewHelper.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout(View v) {
					mCoverSize = v.getWidth();
					if (v instanceof ImageView) {
						requestImage(collection, (ImageView) v);
					}
				}

			});
		} else {
			requestImage(collection, collectionView);
		}

		if (checked.contains((long) collection.id)) {
			collectionView.setChecked(true);
		} else {
			collectionView.setChecked(false);
		}

		return result;
	}

	private View getTempNewCollection(int position, View convertView, ViewGroup parent) {
		View result = convertView;

		if (result == null) {
			result = LayoutInflater.from(getContext()).inflate(R.layout.collection_grid_item_temp, parent, false);
		}

		// The cast is on the whole inflated view, so the temp layout's root must be a
		// SquaredTextView.
		SquaredTextView button = (SquaredTextView) result;
		CardJson.TempNewCollection newCollection = (CardJson.TempNewCollection) getItem(position);
		button.setText(newCollection.getTitle());

		return result;
	}

	private void requestImage(final CardJson.SimpleCollection collection, final ImageView view) {
		// Width and height are both mCoverSize, so the requested image is square.
		String url = CloudinaryUrl.getHighQualityUrl(collection.image_url, mCoverSize, mCoverSize);
		LanretraPicasso.with(getContext()).load(url, R.color.grey_hex_f0).into(view);
	}

	// ////////////////////////////////////////////////////
	// Override
	// ///////////////////////////////////////////////////
	@Override
	public long getItemId(int position) {
		// Position 0 reports -1 whatever item is stored there; the fragment counts this id as the
		// add cell when totalling checked items.
		if (position == 0) {
			return -1L;
		} else {
			return getItem(position).id;
		}
	}

	@Override
	public int getItemViewType(int position) {
		if (position == 0) {
			return ADD_NEW_COLLECTION_VIEW;
		} else {
			CardJson.SimpleCollection item = getItem(position);
			if (item instanceof CardJson.TempNewCollection) {
				return OPEN_NEW_COLLECTION_VIEW;
			} else if (item instanceof CardJson.SimpleCollection) {
				return COLLECTION_VIEW;
			}
		}

		// An item that matches neither type, such as null, falls back to the add-new cell type.
		return ADD_NEW_COLLECTION_VIEW;
	}

	/**
	 * Linear scan over all items, position 0 included; returns -1 when no item has the id.
	 */
	public int getPositionFromId(long id) {
		for (int i = 0; i < getCount(); i++) {
			if (getItem(i).id == id) {
				return i;
			}
		}

		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		switch (getItemViewType(position)) {
		case ADD_NEW_COLLECTION_VIEW:
			return getAddNewCollectionView(convertView, parent);
		case COLLECTION_VIEW:
			return getCollectionView(position, convertView, parent);
		case OPEN_NEW_COLLECTION_VIEW:
			return getTempNewCollection(position, convertView, parent);
		}

		return null;
	}

	@Override
	public int getViewTypeCount() {
		// Must equal the number of type constants, 0 to 2, so that a recycled convertView is
		// always of the type requested.
		return 3;
	}

	@Override
	public boolean hasStableIds() {
		// Stable ids are what let the grid's getCheckedItemIds return collection ids.
		return true;
	}

	public void setCheckedItems(long[] checkedIds) {
		// Replaces the list rather than merging, so ids left out of the array lose their check
		// mark.
		checked.clear();
		for (long id : checkedIds) {
			checked.add(id);
		}
	}

}
