/*
 * Feeds a home grid with three kinds of cells in a fixed order: mEmptyHeaderCount blank, disabled
 * cells of mEmptyHeaderHeight, then one cover per item, then a single trailing cover with its own
 * text. Item positions are shifted by the header count before the items are read. Both cover kinds
 * use mListener for clicks, and item cells are tagged with their item id. Thumbnails are loaded
 * square at the width the first thumbnail is laid out with, and each inflated thumbnail is tracked
 * so clearAllImages can reach it.
 */
package com.lanretra.application.home.common;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanretra.android.R;
import com.lanretra.application.common.adapters.AdapterImageViewList;
import com.lanretra.application.helper.NumberHelper;
import com.lanretra.application.json.HomeGridItemProvider;
import com.lanretra.framework.CloudinaryUrl;
import com.lanretra.framework.ViewHelper;
import com.lanretra.framework.LanretraViewTager;
import com.lanretra.framework.picasso.LanretraPicasso;

public class HomeGridAdapter<T extends HomeGridItemProvider> extends ArrayAdapter<T> {
	private static final int ITEM_COVER  = 0;  
	private static final int LAST_COVER  = 1;
	private static final int EMPTY_HEADER = 2;

	private View.OnClickListener mListener = null;
	private final String mLastCoverText;
	private int mEmptyHeaderHeight = 0;
	private int mEmptyHeaderCount = 0; 	
	private int mItemSize;
	private int mItemBottomTopPadding = 0;
	private AdapterImageViewList mAdapterImageViewList = new AdapterImageViewList();
	private Context mContext;

	public HomeGridAdapter(Context context, View.OnClickListener listener, String lastCoverText) {
		// getView is overridden for every position, so the resource given here is not used to
		// build cells.
		super(context, android.R.id.empty);
		mContext = context;
		mListener = listener;
		mItemBottomTopPadding = context.getResources().getDimensionPixelSize(R.dimen.grid_item_paddingTopAndBottom);
		mLastCoverText = lastCoverText;
	}

	public HomeGridAdapter (Context context, View.OnClickListener listener, int emptyHeaderHeight, int emptyHeaderCount, String lastCoverText) {
		this(context, listener, lastCoverText);
		mEmptyHeaderHeight = emptyHeaderHeight;
		mEmptyHeaderCount = emptyHeaderCount;
	}

	public void clearAllImages() {
		mAdapterImageViewList.clearAllImages(mContext);
	}

	public void setEmptyHeaderHeight(int eHeaderHeight){
		mEmptyHeaderHeight = eHeaderHeight;
	}

	@Override
	public int getCount() {
		// Adds the blank cells and the trailing cover to the item count: three blank cells and
		// five items give 9 positions.
		return super.getCount() + mEmptyHeaderCount + 1/*LAST_COVER*/;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final int itemType = getItemViewType(position);
		// With 3 blank cells, position 3 reads item 0; the trailing cover's real position equals
		// the item count, which setViewPadding uses.
		final int realPosition = mEmptyHeaderCount>0 ? position - mEmptyHeaderCount : position;
		final View view;
		switch(itemType) {
		case ITEM_COVER: view = getItemCover(realPosition, convertView); break;
		case LAST_COVER: view = getLastCover(convertView); break;
		case EMPTY_HEADER: return getEmptyHeader(convertView);
		default: return null;
		}
		return setViewPadding(realPosition, view);	
	}

	@Override
	public boolean isEnabled(int position) {
		// Blank cells are disabled, and because the enabled state varies, areAllItemsEnabled
		// returns false.
		if(mEmptyHeaderCount > 0 && position < mEmptyHeaderCount)
			return false;
		else {
			return true;
		}
	}

	@Override
	public int getItemViewType(int position) {
		if(mEmptyHeaderCount > 0 && position < mEmptyHeaderCount) return EMPTY_HEADER;
		if(position == getCount()-1) return LAST_COVER;
		else return ITEM_COVER;
	}

	@Override
	public int getViewTypeCount() {
		// Blank cells are a third view type only when they exist; otherwise getItemViewType
		// returns only types 0 and 1.
		if(mEmptyHeaderCount > 0) return 3;
		else return 2;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	private View getEmptyHeader(View cachedView) {
		final View view;
		if(cachedView != null) {
			view = cachedView;
		}
		else
			view = new View(getContext());
		ViewGroup.LayoutParams param = view.getLayoutParams();
		// Layout params are replaced only when missing or outdated, so a height from
		// setEmptyHeaderHeight reaches recycled blank cells on their next bind.
		if(param==null || param.height != mEmptyHeaderHeight)
			view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mEmptyHeaderHeight));
		return view;
	}

	private View getItemCover(int position, View cachedView) {
		final View view;

		if(cachedView != null) view = cachedView;
		else { 
			view = LayoutInflater.from(getContext()).inflate(R.layout.main_grid_item, null);
			final ImageView thumbnailView = (ImageView)LanretraViewTager.findViewByIdInTag(view, R.id.thumbnail);
			// Only freshly inflated cells are registered; recycled ones are already in the list.
			mAdapterImageViewList.addImageView(thumbnailView);
		}

		final T item = (T)getItem(position);
		// The view is returned without binding when the item is null.
		if(item == null) return view;

		// HomeCollectionsFragment's onClick reads this tag to tell item cells apart from other
		// views.
		view.setTag(R.id.grid_id, item.getId());
		view.setOnClickListener(mListener);

		final ImageView imageView = (ImageView)LanretraViewTager.findViewByIdInTag(view, R.id.thumbnail);
		loadImage(imageView, item.getCoverUrl());

		final TextView unreadCountView = (TextView)LanretraViewTager.findViewByIdInTag(view, R.id.unread_count);
		unreadCountView.setText(NumberHelper.getMaxTwoDigitNumberString(item.getUnreadCount()));					
		if (item.getUnreadCount() > 0){
			unreadCountView.setVisibility(View.VISIBLE);
		}else{	unreadCountView.setVisibility(View.GONE);}

		final TextView titleView = (TextView)LanretraViewTager.findViewByIdInTag(view, R.id.title);
		// Items with no title hide the title view, which also resets a recycled cell.
		if(TextUtils.isEmpty(item.getTitleInLanguage())) {
			titleView.setVisibility(View.GONE);
		}
		else {
			titleView.setText(item.getTitleInLanguage());
			titleView.setVisibility(View.VISIBLE);
		}
		return view;
	}

	private View getLastCover(View cachedView) {
		// A recycled cover of this type already has its listener and text, so it is returned as it
		// is.
		if(cachedView == null) {
			final View view = LayoutInflater.from(getContext()).inflate(R.layout.cover_last, null);
			view.setOnClickListener(mListener);
			if (mLastCoverText != null){
				final TextView textView = (TextView)view.findViewById(R.id.cover_last_title);
				textView.setText(mLastCoverText);
			}			
			return view;
		}
		else
			return cachedView;
	}

	private void loadImage(final ImageView view, final String url) {
		// The first call waits for the thumbnail's first layout, stores its width as the square
		// target size and then makes the request; later calls use the stored size at once.
		if(mItemSize == 0) {
			ViewHelper.addFirstGlobalLayoutListener(view, new ViewHelper.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout(View view) {
					mItemSize = view.getWidth();
					if(view instanceof ImageView)
						requestImage((ImageView)view, url);
				}
			});
		}
		else {
			requestImage(view, url);
		}
	}

	private void requestImage(ImageView imageView, String url) {
		
		// Asks for an image of mItemSize by mItemSize, with a placeholder drawable shown until it
		// loads.
		String imageURL = CloudinaryUrl.getMidQualityUrl(url, mItemSize, mItemSize);
		LanretraPicasso.with(getContext())
		.load(imageURL, R.drawable.grey_hex_f0_drawable)
		.into(imageView);
	}
	
	
	private View setViewPadding(int position, View view) {
		// Real positions 0 to 2 get both top and bottom padding and all later ones only bottom
		// padding, so only the first three cells carry extra space above.
		if (position < 3){
			view.setPadding(view.getPaddingLeft(), mItemBottomTopPadding,
					view.getPaddingRight(), mItemBottomTopPadding);
		}else{view.setPadding(view.getPaddingLeft(), 0,
				view.getPaddingRight(), mItemBottomTopPadding);
		}
		return view;
	}		
}
