package com.lanretra.application.add_card.photo;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.lanretra.android.R;
import com.lanretra.application.add_card.common.AbsGridResourceAdapter;
import com.lanretra.application.data.Resource;
import com.lanretra.framework.LanretraViewTager;

import java.util.ArrayList;

/**
 * The images of one phone folder (bucket). Each is a Resource whose provider is the bucket's
 * name, so the selection can be counted per bucket; the zoom button on a cell opens it large.
 */
public class ImageSelectAdapter extends AbsGridResourceAdapter {

    public interface OnZoomClickListener {
        public void onZoomClicked(int position);
    }

    private final String mBucketName;
    private final ArrayList<Uri> mImageUris;
    private OnZoomClickListener mOnZoomClickListener;

    public ImageSelectAdapter(Context context, int numColumns, String bucketName, ArrayList<Uri> imageUris, ArrayList<Resource> selectedResources) {
        super(context, numColumns, selectedResources);
        mBucketName = bucketName;
        // Kept as the same list object, not a copy; getCount follows its size.
        mImageUris = imageUris;
    }

    public void setOnZoomClickListener(OnZoomClickListener listener) {
        mOnZoomClickListener = listener;
    }

    @Override
    protected Resource getResource(int position) {
        // A new Resource on each call. The folder name as provider lets ImageBucketFragment count
        // picks per folder.
        return new Resource(Resource.Type.IMAGE, mImageUris.get(position), mBucketName);
    }

    @Override
    public int getCount() {
        return mImageUris.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        View zoomView = LanretraViewTager.findViewByIdInTag(view, R.id.grid_resource_zoom);
        zoomView.setVisibility(View.VISIBLE);
        // Set again on every bind, because a recycled cell would otherwise keep the listener of
        // its old position.
        zoomView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Zoom clicks do nothing until a listener is set.
                if (mOnZoomClickListener != null) mOnZoomClickListener.onZoomClicked(position);
            }
        });
        return view;
    }
}
