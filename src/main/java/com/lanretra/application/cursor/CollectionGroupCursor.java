/*
 * Builds a fixed two-row cursor of collection groups. Id 0 holds the curated label and id 1 the
 * follow label, both read from the context's string resources.
 */
package com.lanretra.application.cursor;

import android.content.Context;
import android.database.MatrixCursor;
import android.provider.BaseColumns;

import com.lanretra.android.R;

public class CollectionGroupCursor extends MatrixCursor {
    private static final String[] COLUMNS = new String[] {BaseColumns._ID, "title"};

	public CollectionGroupCursor(Context context) {
        super(COLUMNS);
        
        String curatedLabel = context.getResources().getString(R.string.curated_s_collections);
        String followLabel = context.getResources().getString(R.string.follow_s_collections);

        addRow(new Object[]{0, curatedLabel});
        addRow(new Object[]{1, followLabel});
	}
}
