/*
 * Gives the grid a fixed number of cells, fills the first ones from the shared resource list and
 * leaves the rest blank. Each cell view is tagged with its position, and each delete button with
 * its resource. A click on a delete button tells the listener first, then removes the resource
 * from the list and redraws. Subclasses read mResources and the position tag, as the reorder
 * adapter does.
 */
package com.lanretra.application.add_card;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lanretra.android.R;
import com.lanretra.application.data.Resource;
import com.lanretra.framework.LanretraViewTager;
import com.lanretra.framework.picasso.LanretraPicasso;

import java.util.ArrayList;

/**
 * The card's resources as square grid cells, each with a delete button, followed by empty cells
 * up to the limit of 10. The list is the card's own, so a change to it shows after
 * notifyDataSetChanged.
 */
public class SelectedResourceAdapter extends BaseAdapter implements View.OnClickListener {
    public static final int MAX_RESOURCE_COUNT = 10;

    public interface OnResourceDeleteListener {
        public void onResourceDeleted(Resource resource);
    }

    protected final Context mContext;
    protected final ArrayList<Resource> mResources;
    private final int mItemWidth;
    private OnResourceDeleteListener mOnResourceDeleteListener;

    public SelectedResourceAdapter(Context context, ArrayList<Resource> resources, int itemWidth) {
        mContext = context;
        mResources = resources;
        mItemWidth = itemWidth;
    }

    public void setOnResourceDeleteListener(OnResourceDeleteListener listener) {
        mOnResourceDeleteListener = listener;
    }

    public int getResourceCount() {
        return mResources.size();
    }

    @Override
    public int getCount() {
        // The count never depends on the list. With 3 resources, positions 3 to 9 are empty; with
        // more than 10, those past position 9 are not shown.
        return MAX_RESOURCE_COUNT;
    }

    /**
     * Null for the empty cells past the resources.
     */
    @Override
    public Resource getItem(int position) {
        return position < mResources.size() ? mResources.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids belong to cells, not to resources.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.add_card_selected_resource_item, parent, false);
            // The square size is set only when a view is inflated; a recycled view keeps the size
            // it already has.
            view.setLayoutParams(new AbsListView.LayoutParams(mItemWidth, mItemWidth));
        }
        ImageView imageView = LanretraViewTager.findViewByIdInTag(view, R.id.add_card_resource_image);
        View deleteView = LanretraViewTager.findViewByIdInTag(view, R.id.add_card_resource_delete_iv);
        View itemLayout = LanretraViewTager.findViewByIdInTag(view, R.id.add_card_resource_item_layout);

        Resource resource = getItem(position);
        if (resource == null) {
            // A recycled cell may still show an earlier resource, so the image, the delete button
            // and the background are all reset.
            imageView.setImageDrawable(null);
            deleteView.setVisibility(View.GONE);
            itemLayout.setBackgroundResource(R.drawable.transparent);
        } else {
            LanretraPicasso.with(mContext).load(resource.getThumbnailUri()).resize(mItemWidth, mItemWidth).centerCrop().into(imageView);
            deleteView.setVisibility(View.VISIBLE);
            // The resource on this tag is the one onClick later removes.
            deleteView.setTag(resource);
            deleteView.setOnClickListener(this);
            itemLayout.setBackgroundResource(R.drawable.add_card_grid_item_shadow);
        }
        // ReorderableSelectedResourceAdapter.reorder reads this position tag as the drop target,
        // and it is set on empty cells too.
        view.setTag(position);
        return view;
    }

    @Override
    public void onClick(View v) {
        Resource resource = (Resource) v.getTag();
        if (mOnResourceDeleteListener != null) {
            // The listener is called while the resource is still in mResources.
            mOnResourceDeleteListener.onResourceDeleted(resource);
        }
        // remove(Object) matches by equals and drops only the first match.
        mResources.remove(resource);
        notifyDataSetChanged();
    }
}
