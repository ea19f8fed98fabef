/*
 * Feeds a grid of best collections whose first row is blank spacer cells as tall as the fragment's
 * header, followed by collection cells. Positions below the column count are spacers, so adapter
 * position p shows collection p minus mHeaderCount. Cells in the final row get extra bottom
 * padding. Each collection cell shows a cover sized from the first measured cover width, the title
 * and the curator, and has click targets that post events to open the collection or the curator's
 * profile.
 */
package com.lanretra.application.collection.best;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanretra.android.R;
import com.lanretra.application.events.activity_events.ShowCollectionEvent;
import com.lanretra.application.events.activity_events.ShowFragmentEvent;
import com.lanretra.application.events.activity_events.ShowUserEvent;
import com.lanretra.application.json.CollectionJson;
import com.lanretra.framework.CloudinaryUrl;
import com.lanretra.framework.ViewHelper;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.LanretraViewTager;
import com.lanretra.framework.picasso.LanretraPicasso;

import java.util.ArrayList;

public class BestCollectionsAdapter extends ArrayAdapter<CollectionJson> {
	/**
	 * View type ids returned by getItemViewType; getViewTypeCount must stay at 3 to match them.
	 */
	private static final int HEADER = 0;
	private static final int DEFAULT = 1;
	private static final int LAST_ROW = 2;

	/**
	 * Set equal to mColumnCount, so exactly one row of spacer cells comes before the data.
	 */
	private int mHeaderCount;
	private int mHeaderHeight;
	private int mColumnCount;
	/**
	 * Zero until a cover view has been laid out; after that, every cover request uses this width
	 * for both image dimensions.
	 */
	private int mCollectionCoverSize = 0;

	/**
	 * One listener shared by every cell; the tags set in bindContentsView carry the collection id
	 * or curator name that it reads.
	 */
	private OnClickListener mListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.collection_selector: {
					Integer collectionId = (Integer)v.getTag(R.id.collection_id);
					LanretraEventBus.getInstance().post(new ShowCollectionEvent(collectionId, ShowFragmentEvent.Type.ADD));
					break;
				}
			
				case R.id.collection_author_touchview: {
					String nickname = (String)v.getTag(R.id.username);
					LanretraEventBus.getInstance().post(new ShowUserEvent(nickname, ShowFragmentEvent.Type.ADD));
					break;
				}
			}
		}
	};

	public BestCollectionsAdapter(Context context, int headerHeight, int columnCount) {
		super(context, 0, new ArrayList<CollectionJson>());
		
		mHeaderHeight = headerHeight;
		mColumnCount = columnCount;
		mHeaderCount = columnCount;
	}

	private void bindContentsView(View view, final CollectionJson item) {
		final ImageView coverView = LanretraViewTager.findViewByIdInTag(view, R.id.collection_cover);
		// While the width is unknown, each cell bound registers its own layout listener and loads
		// once measured; cells bound afterwards load at once.
		if (mCollectionCoverSize == 0) {
			ViewHelper.addFirstGlobalLayoutListener(coverView, new ViewHelper.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout(View v) {
					mCollectionCoverSize = v.getWidth();
					
					if (v instanceof ImageView) {
						requestImage((ImageView)v, item.cover_page_url_320);
					}
				}
			});
		} else {
			requestImage(coverView, item.cover_page_url_320);
		}

		TextView collectionName = LanretraViewTager.findViewByIdInTag(view, R.id.collection_name);
		// Line breaks collapse into one space, so "Best\r\nPicks" becomes "Best Picks".
		String titleWithoutLineBreak = getStringWtthLineBreakRemoved(item.title);
		collectionName.setText(titleWithoutLineBreak);

		// display curated by
		String curatedBy = getContext().getString(R.string.curated_by) + " ";
		TextView curated = LanretraViewTager.findViewByIdInTag(view, R.id.curated_by);
		curated.setText(curatedBy);

		// display author name
		String author = item.curator;
		TextView authorView = LanretraViewTager.findViewByIdInTag(view, R.id.collection_author);
		authorView.setText(author);
		View touchView = LanretraViewTager.findViewByIdInTag(view, R.id.collection_author_touchview);
		touchView.setTag(R.id.username, author);
		touchView.setOnClickListener(mListener);

		View touchViewToViewCollection = LanretraViewTager.findViewByIdInTag(view, R.id.collection_selector);
		touchViewToViewCollection.setTag(R.id.collection_id, item.id);
		touchViewToViewCollection.setOnClickListener(mListener);
	}


	private void bindView(int position, View view) {
		switch (getItemViewType(position)) {
			case HEADER:
				break;
			// Both DEFAULT and LAST_ROW cells hold data; with 2 columns, position 5 shows
			// collection 3.
			default: {
					CollectionJson collection = getItem(position - mHeaderCount);
					bindContentsView(view, collection);
				}
				break;
		}
	}

	/**
	 * Returns the adapter position where the final row starts, counting the spacer row. With 2
	 * columns and 5 collections, getCount is 7 and 7 % 2 is 1, so the last row begins at 6. With 6
	 * collections, getCount is 8 and the remainder 0 is widened to 2, so positions 6 and 7 both
	 * form the last row.
	 */
	private int getCountWithoutLastRow() {
		int count = getCount();
		int lastRowCount = count % mColumnCount;

		//if last row has exactly mColumnCount views, entire last row is specially treated.
		if (lastRowCount == 0) {
			lastRowCount += mColumnCount;
		}
		return count - lastRowCount;
	}


	private static String getStringWtthLineBreakRemoved(String title) {
		return title.replaceAll("(\\n|\\r)+", " ");
	}

	private View newDefaultView(ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View view = inflater.inflate(R.layout.best_collections_item, parent, false);
		return view;
	}
	
	private View newHeaderView() {
		View view = new View(getContext());
		view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, this.mHeaderHeight));
		return view;
	}

	/**
	 * Bottom padding is set equal to the top padding, giving the last row the same gap below as
	 * above.
	 */
	private View newLastRowView(ViewGroup parent) {
		LayoutInflater inflater =LayoutInflater.from(getContext());
		View view = inflater.inflate(R.layout.best_collections_item, parent, false);
		view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingTop());
		return view;
	}

	/**
	 * The layout is chosen by position only; getView reuses convertView, which the list hands back
	 * only for a matching view type.
	 */
	private View newView(int position, ViewGroup parent) {
		switch (getItemViewType(position)) {
		case HEADER:
			return newHeaderView();
		case LAST_ROW:
			return newLastRowView(parent);
		default:
			return newDefaultView(parent);
		}
	}

	private void requestImage(ImageView imageView, String url) {
		String imageUrl = CloudinaryUrl.getHighQualityUrl(url, mCollectionCoverSize, mCollectionCoverSize);
		LanretraPicasso.with(getContext())
				.load(imageUrl, R.drawable.grey_hex_f0_drawable)
				.into(imageView);
	}

	@Override
	public int getCount() {
		// Includes the spacer cells, so getCountWithoutLastRow and getItemViewType work in adapter
		// positions, not collection indexes.
		return super.getCount() + mHeaderCount;
	}

	@Override
	public int getItemViewType(int position) {
		// Compares against mColumnCount, which equals mHeaderCount as set in the constructor.
		if (position < mColumnCount) {
			return HEADER;
		}

		if (position < getCountWithoutLastRow()) {
			return DEFAULT;
		}

		return LAST_ROW;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = newView(position, parent);
		}
		// Binding runs on reused views too, so every cell's tags and text are refreshed.
		bindView(position, view);

		return view;
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}
}
