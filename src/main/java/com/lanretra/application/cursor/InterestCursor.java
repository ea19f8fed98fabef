/*
 * Builds an _ID-only cursor of interest ids from either one interest or a list; null input yields
 * an empty cursor. With LanretraLog.DEBUG set, the list constructor also logs up to the first five
 * interests.
 */
package com.lanretra.application.cursor;

import android.database.MatrixCursor;
import android.provider.BaseColumns;

import com.lanretra.application.json.InterestJson;
import com.lanretra.framework.LanretraLog;

import java.util.ArrayList;

public class InterestCursor extends MatrixCursor {
    private static final String[] COLUMNS = new String[] {BaseColumns._ID};

	public InterestCursor(InterestJson interest) {
        super(COLUMNS);

        if (interest == null) {
            return;
        }

        addRow(new Object[]{interest.id});
	}

	public InterestCursor(ArrayList<InterestJson> interestsJson) {
		super(COLUMNS);

        if (interestsJson == null) {
        	return;
        }

        // A single array snapshot feeds both the rows and the debug dump, so the two always agree.
        InterestJson[] interests = interestsJson.toArray(new InterestJson[0]);
		for(InterestJson interest : interests) {
            addRow(new Object[]{interest.id});
		}
		
		if (LanretraLog.DEBUG) {
			dumpCursor(interests);
		}
	}

	//XXX for Debug
	private void dumpCursor(InterestJson[] interests) {
		// Caps the dump at five entries; an empty list logs only the header.
		int headCount = Math.min(5, interests.length);
		LanretraLog.LogDebug("Dump Interest Cursor");
		for (int i=0; i<headCount; i++) {
			LanretraLog.LogDebug("Interest: " + interests[i]);
		}
	}
}
