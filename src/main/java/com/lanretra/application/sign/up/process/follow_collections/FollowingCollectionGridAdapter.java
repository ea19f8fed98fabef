/*
 * Feeds a sectioned grid of collections from a content provider cursor, using sticky headers to
 * split the grid into two parts. create queries the collection list URI for the given filter
 * suffix and wraps the resulting cursor. For each row, bindView reads the collection id from the
 * cursor and looks the collection up in the provider. It then hands the collection to updateView,
 * which tags the cell, sets its checked state from followed and loads its cover. Until
 * setFirstSectionChildNumber is called, the boundary is Integer.MAX_VALUE, so every position
 * belongs to the first header.
 */
package com.lanretra.application.sign.up.process.follow_collections;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;
import com.lanretra.android.R;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.json.CollectionJson;
import com.lanretra.framework.BitmapHelper;
import com.lanretra.framework.CloudinaryUrl;
import com.lanretra.framework.LanretraViewTager;
import com.lanretra.framework.picasso.LanretraPicasso;

public class FollowingCollectionGridAdapter extends CursorAdapter implements StickyGridHeadersSimpleAdapter {

    /**
     * Position where the second section starts; positions below it get header id 0 and the rest
     * get 1.
     */
    private int mFirstSectionNumber = Integer.MAX_VALUE;
    private int mDefaultTopPadding = 0;
    private int mHeaderTopPadding = 0;
    private int mTextHeaderPadding = 0;

    public static FollowingCollectionGridAdapter create(Context context, String providerFilterSuffix, int actionBarHeight) {
        Uri uri = LanretraProvider.getCollectionListUri(providerFilterSuffix);
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        return new FollowingCollectionGridAdapter(context, cursor, actionBarHeight);
    }

    private FollowingCollectionGridAdapter(Context context, Cursor c, int actionBarHeight) {
        super(context, c, false);
        mDefaultTopPadding = context.getResources().getDimensionPixelSize(R.dimen.grid_paddingTop);
        // Header padding clears the action bar plus half the grid padding, e.g. actionBarHeight 56
        // and grid_paddingTop 16 give 56 + 8 = 64 pixels.
        mHeaderTopPadding = actionBarHeight + mDefaultTopPadding / 2;
        mTextHeaderPadding = context.getResources().getDimensionPixelSize(R.dimen.empty_header_textbox_paddingLeftAndRight);
    }

    private Context getContext() {
        return mContext;
    }

    /**
     * Asks the image service for a square variant of imageSize pixels when the size is positive;
     * otherwise the stored URL is used unchanged.
     */
    private String getCoverImageUrl(String imageUrl, int imageSize) {
        if (imageSize > 0) {
            imageUrl = CloudinaryUrl.getHighQualityUrl(imageUrl, imageSize, imageSize);
        }
        return imageUrl;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Column 0 holds the collection id; the cell's state comes from the provider lookup, not
        // from the other cursor columns.
        CollectionJson json = LanretraProvider.getCollection(cursor.getInt(0));
        updateView(json, view);
    }

    @Override
    public long getHeaderId(int position) {
        // With a boundary of 5, positions 0 to 4 map to header 0 and positions 5 and up map to
        // header 1.
        return position < mFirstSectionNumber ? 0 : 1;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.following_collection_textheader, null);
        }
        // The first header uses the top padding computed from the action bar height; the other
        // header uses twice the default grid padding to separate it from the cells above.
        if (position == 0) {
            ((TextView) convertView).setText(R.string.collections_you_will_love);
            convertView.setPadding(mTextHeaderPadding, mHeaderTopPadding, 0, 0);
        } else {
            ((TextView) convertView).setText(R.string.other_interesting_collections_to_see);
            convertView.setPadding(mTextHeaderPadding, 2 * mDefaultTopPadding, 0, 0);
        }
        return convertView;
    }

    @Override
    public long getItemId(int position) {
        // Ids are grid positions rather than cursor row ids, so they do not identify a collection;
        // the view tag carries that instead.
        return position;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.collection_grid_item_with_follow, null);
    }

    public void setFirstSectionChildNumber(int number) {
        mFirstSectionNumber = number;
    }

    public void updateView(CollectionJson json, View view) {
        // Views that are not both Checkable and ImageView are left untouched, as are null inputs.
        if (json != null && view != null && view instanceof Checkable && view instanceof ImageView) {
            LanretraViewTager.setCollectionIdTag(view, json.id);
            ((Checkable)view).setChecked(json.followed);
            // Collections still processing get a drawable built from their title instead of a
            // network image.
            if (json.isProcessing()) {
                ((ImageView) view).setImageDrawable(BitmapHelper.getFakeCollectionDrawable(mContext, json.title));
            } else {
                // Measured width serves as the square image size; before the first layout pass it
                // is 0, so the unresized cover URL is loaded.
                int imageSize = view.getMeasuredWidth();
                LanretraPicasso.with(getContext())
                        .load(getCoverImageUrl(json.cover_page_url, imageSize), R.drawable.grey_hex_cc_drawable)
                        .fit()
                        .placeholder(R.drawable.grey_hex_cc_drawable)
                        .into(((ImageView) view));
            }
        }
    }

}
