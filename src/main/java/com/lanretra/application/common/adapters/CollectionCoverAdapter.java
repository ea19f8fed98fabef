/*
 * Shows collection covers from an in-memory list set through setItems. Entries with an id of zero
 * or below render as a loading cover, and all others as a cover image. A cover view gets padding
 * based on its position, the click listener and the collection id as a tag. Cover image views are
 * registered once, on inflation, so clearAllImages can blank them later.
 */
package com.lanretra.application.common.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanretra.android.R;
import com.lanretra.application.json.CardJson;
import com.lanretra.framework.BitmapHelper;
import com.lanretra.framework.CloudinaryUrl;
import com.lanretra.framework.LanretraViewTager;
import com.lanretra.framework.picasso.LanretraPicasso;

public class CollectionCoverAdapter extends ArrayAdapter<CardJson.SimpleCollection> {
    private Context mContext = null;
    private View.OnClickListener mListener = null;
    private AdapterImageViewList mAdapterImageViewList = new AdapterImageViewList();

    public CollectionCoverAdapter(Context context, View.OnClickListener listener) {
        // Passes android.R.id.empty as the resource argument; getView is overridden, so
        // ArrayAdapter's own inflation is not used.
        super(context, android.R.id.empty);

        mContext = context;
        mListener = listener;
    }

    /**
     * A null array leaves the list untouched; an empty call clears it; otherwise the contents are
     * replaced.
     */
    public void setItems(CardJson.SimpleCollection... collections) {
        if (collections != null) {
            this.clear();
            for (CardJson.SimpleCollection collection : collections) {
                add(collection);
            }
        }
    }

    private View getCollectionCover(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (convertView == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.cover_xxx, parent, false);
            // Inflating against the parent without attaching it, then forcing wrap_content in both
            // directions.
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            ImageView coverImageView = (ImageView) LanretraViewTager.findViewByIdInTag(view, R.id.cover_image);
            // Registered only when first inflated, so a recycled view is not added twice.
            mAdapterImageViewList.addImageView(coverImageView);
        }

        CardJson.SimpleCollection item = getItem(position);
        if (item == null) {
            return view;
        }

        int paddingPx = getContext().getResources().getDimensionPixelSize(R.dimen.cover_padding);
        int paddingPxHalf = getContext().getResources().getDimensionPixelSize(R.dimen.cover_padding);

        // Both padding values come from the same dimension. So the first cover is padded on the
        // left and right, and every later cover, including the last, only on the right; a single
        // item takes the first branch.
        if (position == 0) {
            view.setPadding(paddingPx, 0, paddingPxHalf, 0);
        } else if (position == getCount() - 1) {
            view.setPadding(0, 0, paddingPx, 0);
        } else {
            view.setPadding(0, 0, paddingPxHalf, 0);
        }

        // The collection id is stored on the view that gets the click.
        view.setTag(R.id.collection_id, item.id);
        view.setOnClickListener(mListener);

        ImageView coverImageView = (ImageView) LanretraViewTager.findViewByIdInTag(view, R.id.cover_image);

        // A collection still processing gets a drawable generated from its title instead of a
        // network load.
        if (item.isProcessing()) {
            coverImageView.setImageDrawable(BitmapHelper.getFakeCollectionDrawable(getContext(), item.title));
        } else {
            // The image view's layout width sets the size of the square Cloudinary variant; urls
            // that are not Cloudinary are loaded unchanged.
            int imageSize = coverImageView.getLayoutParams().width;
            String image_url = item.image_url;
            CloudinaryUrl cloudinaryUrl = new CloudinaryUrl(image_url);
            if (cloudinaryUrl.isCloudinaryUrl()) {
                image_url = cloudinaryUrl.buildUpon().square(imageSize).build().toString();
            }

            LanretraPicasso.with(getContext()).load(image_url, R.drawable.grey_hex_99_drawable).placeholder(R.drawable.grey_hex_99_drawable).into(coverImageView);
        }

        TextView coverUnreadCount = (TextView) LanretraViewTager.findViewByIdInTag(view, R.id.cover_unread_count);
        // The unread count is always hidden here.
        coverUnreadCount.setVisibility(View.GONE);

        return view;
    }

    private View getLoadingCollectionCover(View convertView, ViewGroup parent) {
        View view = convertView;
        // Padding is set only on first inflation; recycled loading views keep it.
        if (convertView == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.cover_loading, parent, false);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            int paddingPx = getContext().getResources().getDimensionPixelSize(R.dimen.cover_padding);
            int paddingPxHalf = getContext().getResources().getDimensionPixelSize(R.dimen.cover_padding);
            view.setPadding(paddingPx, 0, paddingPxHalf, 0);
        }

        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        switch (type) {
            case 0:
                // Type 0 (id of zero or below) gets the loading view and type 1 the cover;
                // getItemViewType returns no other value.
                return getLoadingCollectionCover(convertView, parent);
            case 1:
                return getCollectionCover(position, convertView, parent);
        }

        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // An id of zero or below marks a placeholder entry still loading.
        if (getItem(position).id <= 0) {
            return 0;
        }

        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    public void clearAllImages() {
        mAdapterImageViewList.clearAllImages(mContext);
    }
}
