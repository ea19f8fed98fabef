/*
 * Builds an _ID-only cursor of collection ids from an array, skipping null entries. The array
 * itself must not be null.
 */
package com.lanretra.application.cursor;

import android.database.MatrixCursor;
import android.provider.BaseColumns;

import com.lanretra.application.json.CollectionJson;

public class CollectionCursor extends MatrixCursor {
    private static final String[] COLUMNS = new String[] {BaseColumns._ID};

	public CollectionCursor(CollectionJson[] collectionsJson) {
        super(COLUMNS);
        for(CollectionJson collection : collectionsJson) {
        	if (collection == null) {
        	    continue;
        	}
            addRow(new Object[]{collection.id});
        }
	}

}
