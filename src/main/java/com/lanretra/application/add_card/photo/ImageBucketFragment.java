/*
 * Queries MediaStore once in onCreate, groups image content URIs by bucket name in query order,
 * and shows one list row per bucket. The selection arrives in the fragment arguments and is only
 * counted here. A row tap hands the whole selection to the next screen through the event bus, and
 * the bus handler swaps in the list that comes back and redraws the counts. Bus registration
 * follows onStart and onStop, so the handler runs only while the fragment is started.
 */
package com.lanretra.application.add_card.photo;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.squareup.otto.Subscribe;
import com.lanretra.android.R;
import com.lanretra.application.common.LanretraFragment;
import com.lanretra.application.data.Resource;
import com.lanretra.application.events.activity_events.ShowImageSelectEvent;
import com.lanretra.application.events.add_card.BackToImageBucketEvent;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.LanretraViewTager;
import com.lanretra.framework.picasso.LanretraPicasso;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The phone's image folders (MediaStore buckets), newest image first, each with its newest image,
 * its size and how many of its images are picked. A folder opens its images in ImageSelectFragment
 * with the whole selection so far, which comes back here (BackToImageBucketEvent) when that
 * screen is left.
 */
public class ImageBucketFragment extends LanretraFragment implements AdapterView.OnItemClickListener {
    /**
     * Only the row id and the bucket name are read; the id is enough to build each image's content
     * URI.
     */
    private static final String[] PROJECTION = {MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};

    /**
     * LinkedHashMap keeps insertion order, and the query is sorted newest first, so buckets appear
     * in the order of their newest image and each list starts with that image. A list is created
     * only when a URI is added to it, so no list is ever empty.
     */
    private final Map<String, ArrayList<Uri>> mBuckets = new LinkedHashMap<String, ArrayList<Uri>>();
    /**
     * Replaced as a whole, never edited in place, when the selection comes back from the image
     * screen.
     */
    private ArrayList<Resource> mSelectedResources = new ArrayList<Resource>();
    private String mViewName;
    private ArrayAdapter<String> mAdapter;

    /**
     * Kept as a separate subscriber object so that it alone is registered on the bus, in onStart,
     * and removed in onStop.
     */
    private final Object mEventHandler = new Object() {
        @Subscribe
        public void onBackToImageBucket(BackToImageBucketEvent event) {
            // Copied into a new list, then the adapter is told to redraw so every row recounts its
            // selected images.
            mSelectedResources = new ArrayList<Resource>(event.selectedImagePaths);
            mAdapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional: without them nothing is selected and mViewName stays null.
        Bundle args = getArguments();
        if (args != null) {
            ArrayList<Resource> selectedResources = args.getParcelableArrayList("selected_resources");
            if (selectedResources != null) mSelectedResources.addAll(selectedResources);
            mViewName = args.getString("view_name");
        }
        // Runs before onCreateView, which takes a snapshot of the bucket names for the adapter;
        // the buckets are not reloaded afterwards, so the two stay in step.
        loadBuckets();
    }

    private void loadBuckets() {
        Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = getActivity().getContentResolver().query(contentUri, PROJECTION, null, null,
                MediaStore.Images.Media.DATE_TAKEN + " DESC");
        // A null cursor leaves mBuckets empty, and the list then shows no rows.
        if (cursor == null) return;
        try {
            int idColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            int bucketColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            while (cursor.moveToNext()) {
                // A null bucket name is a valid key in the map, so such images are grouped under
                // one null-named row.
                String bucketName = cursor.getString(bucketColumn);
                ArrayList<Uri> uris = mBuckets.get(bucketName);
                if (uris == null) {
                    uris = new ArrayList<Uri>();
                    mBuckets.put(bucketName, uris);
                }
                // Each URI is the images content URI with the row id appended, which is what
                // Picasso and the next screen receive.
                uris.add(ContentUris.withAppendedId(contentUri, cursor.getLong(idColumn)));
            }
        } finally {
            // Closed in finally so the cursor is released even if reading a row throws.
            cursor.close();
        }
    }

    /**
     * Counts selected IMAGE resources whose provider equals the bucket name, with null matching
     * null. For example, 3 selected images of which 2 have provider "Camera" give 2 for the
     * "Camera" row.
     */
    private int getSelectCount(String bucketName) {
        int count = 0;
        for (Resource resource : mSelectedResources) {
            if (resource.getType() == Resource.Type.IMAGE && (bucketName == null ? resource.getProvider() == null
                    : bucketName.equals(resource.getProvider()))) count++;
        }
        return count;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.image_bucket_layout, container, false);
        ListView listView = (ListView) view.findViewById(R.id.image_bucket_list);
        // The layout resource 0 is never used, because getView below inflates the row itself.
        mAdapter = new ArrayAdapter<String>(getActivity(), 0, new ArrayList<String>(mBuckets.keySet())) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View itemView = convertView;
                if (itemView == null) {
                    // Inflates only when the list offers no recycled row; a recycled row is
                    // refilled below.
                    itemView = LayoutInflater.from(getContext()).inflate(R.layout.image_bucket_item, parent, false);
                }
                String bucketName = getItem(position);
                ArrayList<Uri> uris = mBuckets.get(bucketName);
                ImageView thumbnail = LanretraViewTager.findViewByIdInTag(itemView, R.id.image_bucket_thumbnail);
                TextView name = LanretraViewTager.findViewByIdInTag(itemView, R.id.image_bucket_name);
                TextView count = LanretraViewTager.findViewByIdInTag(itemView, R.id.image_bucket_count);
                // The first URI is the bucket's newest image; it is decoded at the thumbnail's
                // layout width and height and center-cropped.
                LanretraPicasso.with(getContext()).load(uris.get(0)).resize(thumbnail.getLayoutParams().width,
                        thumbnail.getLayoutParams().height).centerCrop().into(thumbnail);
                name.setText(bucketName);
                int selectCount = getSelectCount(bucketName);
                // With 12 images and 3 selected the format gets 12 and 3; with none selected the
                // row shows just "12".
                count.setText(selectCount > 0 ? getString(R.string.image_bucket_count_selected_format, uris.size(), selectCount)
                        : String.valueOf(uris.size()));
                return itemView;
            }
        };
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String bucketName = mAdapter.getItem(position);
        // Carries the view name, the bucket name, the current selection and that bucket's URIs;
        // the screen is opened by whoever handles ShowImageSelectEvent.
        LanretraEventBus.getInstance().post(new ShowImageSelectEvent(mViewName, bucketName, mSelectedResources, mBuckets.get(bucketName)));
    }

    @Override
    public void onStart() {
        super.onStart();
        LanretraEventBus.getInstance().register(mEventHandler);
    }

    @Override
    public void onStop() {
        super.onStop();
        LanretraEventBus.getInstance().unregister(mEventHandler);
    }

    @Override
    public boolean isDrawerEnabled() {
        // The navigation drawer is off on this screen.
        return false;
    }

    @Override
    protected boolean onCreateOptionsMenuImpl(Menu menu, MenuInflater inflater) {
        return true;
    }

    @Override
    protected void onInitActionBar(ActionBar actionBar) {
        super.onInitActionBar(actionBar);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        // Shows a title and the up icon while the home icon stays hidden.
        actionBar.setTitle(getString(R.string.choose_photos));
        showActionbarUpIcon();
    }

    @Override
    public boolean sendGAView() {
        // Reports the screen under the view name from the arguments and "Gallery_Folder";
        // returning true tells the caller it was sent here.
        sendGAView(mViewName, "Gallery_Folder");
        return true;
    }
}
