/*
 * Builds an _ID-only cursor of explore ids in ascending weight order.
 */
package com.lanretra.application.cursor;

import android.database.MatrixCursor;
import android.provider.BaseColumns;

import com.lanretra.application.json.ExploreJson;

import java.util.Arrays;
import java.util.Comparator;

public class ExploreCursor extends MatrixCursor {
    private static final String[] COLUMNS = new String[] {BaseColumns._ID};
    private static final Comparator<ExploreJson> mWeightComparator = new Comparator<ExploreJson> () {
	    @Override
	    public int compare(final ExploreJson lhs, final ExploreJson rhs) {
	        return lhs.weight - rhs.weight;
	    }
    };
    
    public ExploreCursor(ExploreJson[] exploresJson) {
        super(COLUMNS);

        // Sorts the caller's array in place, so the caller also sees it reordered; equal weights
        // keep their relative order.
        Arrays.sort(exploresJson, mWeightComparator);
        
        for(ExploreJson exploreJson : exploresJson) {
            addRow(new Object[]{exploreJson.id});
        }
    }
}
