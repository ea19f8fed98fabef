/*
 * Fills a grid from a content-provider cursor of collection ids. Each grid cell is a single
 * ImageView, which bindView points at the collection's cover url, or at a drawable generated from
 * the title while the collection is processing. The cell is also tagged with the collection id.
 */
package com.lanretra.application.common.adapters;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanretra.android.R;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.json.CollectionJson;
import com.lanretra.framework.BitmapHelper;
import com.lanretra.framework.LanretraViewTager;
import com.lanretra.framework.picasso.LanretraPicasso;

public class CollectionGridAdapter extends CursorAdapter {
    private CollectionGridAdapter(Context context, Cursor c) {
        super(context, c, false);
    }

    /**
     * Queries the provider's collection list uri and hands the cursor to the adapter.
     */
    public static CollectionGridAdapter create(Context context, String lanretraUrl) {
        Uri uri = LanretraProvider.getCollectionListUri(lanretraUrl);
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        return new CollectionGridAdapter(context, cursor);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Column 0 holds the collection id, which is resolved through LanretraProvider.
        CollectionJson collectionJson = LanretraProvider.getCollection(cursor.getInt(0));
        updateView(collectionJson, view);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public long getItemId(int position) {
        Cursor cursor = (Cursor) getItem(position);
        // Returns -1 when there is no cursor or it has moved past the last row.
        if (cursor == null || cursor.isAfterLast()) return -1;
        return cursor.getInt(0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // The layout's root must be an ImageView, because updateView casts the whole view to one.
        return layoutInflater.inflate(R.layout.collection_grid_item, null);
    }

    public void updateView(CollectionJson collectionJson, View view) {
        // The tag lets later code find the collection from the cell.
        LanretraViewTager.setCollectionIdTag(view, collectionJson.id);

        if (collectionJson.isProcessing()) {
            ((ImageView) view).setImageDrawable(BitmapHelper.getFakeCollectionDrawable(mContext, collectionJson.title));
        } else {
            // mContext here is CursorAdapter's own context field.
            LanretraPicasso.with(mContext).load(collectionJson.cover_page_url, R.drawable.grey_hex_f0_drawable).placeholder(R.drawable.grey_hex_f0_drawable).into((ImageView) view);
        }
    }
}
