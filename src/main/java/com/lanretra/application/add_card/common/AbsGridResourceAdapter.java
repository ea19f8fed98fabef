/*
 * Shows resources as a grid of square cells and lets the user pick them for a card. The cell side
 * is the screen width divided by the column count. The selected list is the caller's own object,
 * so every pick or unpick changes the caller's list in place. getView binds each cell's thumbnail,
 * checked state and position tag. A tap goes through performThumbnailClick, and the grid is
 * redrawn only when the selection changed.
 */
package com.lanretra.application.add_card.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.lanretra.android.R;
import com.lanretra.application.data.Resource;
import com.lanretra.custom_view.AddCardResourceView;
import com.lanretra.custom_view.LanretraToast;
import com.lanretra.framework.LanretraViewTager;
import com.lanretra.framework.ScreenHelper;
import com.lanretra.framework.picasso.LanretraPicasso;

import java.util.ArrayList;

/**
 * Square cells of resources to pick for a card, checked when they are in the selected list. A tap
 * adds the resource to the list or takes it out; a card holds at most 10, counting those picked
 * elsewhere that the list already holds.
 */
public abstract class AbsGridResourceAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * The limit counts the whole shared list, including resources that were already in it when the
     * adapter was created.
     */
    public static final int MAX_RESOURCE_COUNT = 10;

    public interface OnImageSelectChangeListener {
        public void onImageSelected(Resource resource);

        public void onImageUnSelected(Resource resource);
    }

    protected final Context mContext;
    /**
     * This is the same list object the constructor received; no copy is made.
     */
    protected final ArrayList<Resource> mSelectedResources;
    protected final int mItemWidth;
    private OnImageSelectChangeListener mOnImageSelectChangeListener;

    public AbsGridResourceAdapter(Context context, int numColumns, ArrayList<Resource> selectedResources) {
        mContext = context;
        mSelectedResources = selectedResources;
        // Integer division: a 1080 px wide screen with 3 columns gives 360 px cells, and a 1081 px
        // screen also gives 360.
        mItemWidth = ScreenHelper.getWidth(context) / numColumns;
    }

    protected abstract Resource getResource(int position);

    public void setOnImageSelectChangeListener(OnImageSelectChangeListener listener) {
        mOnImageSelectChangeListener = listener;
    }

    @Override
    public Resource getItem(int position) {
        return getResource(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids are not tied to a particular resource.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Only newly inflated cells get the square size; recycled cells keep the size they were
        // given when created.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.add_card_grid_resource_item, parent, false);
            view.setLayoutParams(new AbsListView.LayoutParams(mItemWidth, mItemWidth));
        }
        Resource resource = getResource(position);
        AddCardResourceView thumbnail = LanretraViewTager.findViewByIdInTag(view, R.id.grid_resource_thumbnail);
        // The image is resized to the cell and centre-cropped, so it fills the square.
        LanretraPicasso.with(mContext).load(resource.getThumbnailUri()).resize(mItemWidth, mItemWidth).centerCrop().into(thumbnail);
        // The checked state comes from list membership found through equals(), so a resource equal
        // to one picked earlier shows as checked.
        thumbnail.setChecked(mSelectedResources.contains(resource));
        // The position is stored on every bind so that onClick reads the right index even after a
        // cell is recycled.
        thumbnail.setTag(position);
        thumbnail.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // A refused pick returns false, so the grid is not redrawn.
        if (performThumbnailClick((Integer) v.getTag())) {
            notifyDataSetChanged();
        }
    }

    /**
     * Toggles the resource at position; false (with a notice) when the list is already full.
     */
    public boolean performThumbnailClick(int position) {
        Resource resource = getResource(position);
        // A resource that is already picked is removed first, so unpicking is never blocked by the
        // limit.
        if (mSelectedResources.remove(resource)) {
            if (mOnImageSelectChangeListener != null) mOnImageSelectChangeListener.onImageUnSelected(resource);
            return true;
        }
        // With 10 resources already picked, the tap only shows the notice; with 9, the resource is
        // added and the list reaches 10.
        if (mSelectedResources.size() >= MAX_RESOURCE_COUNT) {
            LanretraToast.show(mContext, mContext.getString(R.string.add_card_resource_max_error));
            return false;
        }
        mSelectedResources.add(resource);
        // The listener is optional and is told only after the list has changed.
        if (mOnImageSelectChangeListener != null) mOnImageSelectChangeListener.onImageSelected(resource);
        return true;
    }
}
