/*
 * Lists collections from a content-provider cursor of collection ids. Each row shows a thumbnail,
 * a "curated by" line with the curator's name, and a single-line title. The row box and the
 * username both use one shared click listener. The box is tagged with the collection id and the
 * username with the curator, so the listener can tell the clicks apart. Thumbnails are registered
 * on inflation for clearAllImages.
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
import android.widget.TextView;

import com.lanretra.android.R;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.json.CollectionJson;
import com.lanretra.framework.BitmapHelper;
import com.lanretra.framework.LanretraViewTager;
import com.lanretra.framework.picasso.LanretraPicasso;

public class CollectionListAdapter extends CursorAdapter {
    private AdapterImageViewList mAdapterImageViewList = new AdapterImageViewList();
    final View.OnClickListener mListener;
    /**
     * Hides CursorAdapter's own mContext field; the constructor sets both from the same context.
     */
    final Context mContext;

    private CollectionListAdapter(Context context, Cursor c, View.OnClickListener listener) {
        super(context, c, false);
        mContext = context;
        mListener = listener;
    }

    public static CollectionListAdapter create(Context context, String lanretraUrl, View.OnClickListener listener) {
        Uri uri = LanretraProvider.getCollectionListUri(lanretraUrl);
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        return new CollectionListAdapter(context, cursor, listener);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        CollectionJson collectionJson = LanretraProvider.getCollection(cursor.getInt(0));
        updateView(collectionJson, view);
    }

    private void updateView(CollectionJson collection, View view) {
        // A null collection leaves a recycled view showing whatever it held before.
        if (collection == null) return;

        ImageView imageView = (ImageView) view.findViewById(R.id.thumbnail);

        if (collection.isProcessing()) {
            imageView.setImageDrawable(BitmapHelper.getFakeCollectionDrawable(mContext, collection.title));
        } else {
            LanretraPicasso.with(mContext).load(collection.cover_page_url, R.drawable.grey_hex_f0_drawable).placeholder(R.drawable.grey_hex_f0_drawable).into(imageView);
        }

        TextView curatedBy = (TextView) view.findViewById(R.id.curated_by);
        // The label gets a trailing space so it sits apart from the username text.
        curatedBy.setText(mContext.getString(R.string.curated_by) + " ");

        TextView textView = (TextView) view.findViewById(R.id.username);
        textView.setText(collection.curator);

        String content = collection.title;
        content = content.replaceAll("\n", " ");
        content = content.replaceAll("\r", " ");
        content = content.replaceAll("\\n", " ");
        content = content.replaceAll("\\r", " ");
        // Each line break becomes a space, and then runs of whitespace collapse to one, so
        // "Best\r\n  of" becomes "Best of".
        content = content.replaceAll("\\s+", " ");
        textView = (TextView) view.findViewById(R.id.title);
        textView.setText(content);

        View boxLayout = view.findViewById(R.id.collection_item);
        // The whole row shares the listener with the username below; the tags tell which was
        // clicked.
        boxLayout.setOnClickListener(mListener);
        LanretraViewTager.setCollectionIdTag(boxLayout, collection.id);

        TextView username = (TextView) view.findViewById(R.id.username);
        LanretraViewTager.setUsernameTag(username, collection.curator);
        username.setOnClickListener(mListener);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.collection_list_item, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.thumbnail);
        // Registered once per inflated row, so recycling does not add it again.
        mAdapterImageViewList.addImageView(imageView);

        return view;
    }

    /**
     * Resets every registered thumbnail that is still alive to the grey placeholder.
     */
    public void clearAllImages() {
        mAdapterImageViewList.clearAllImages(mContext);
    }
}
