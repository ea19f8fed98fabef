/*
 * Builds an _ID-only cursor of comment ids. The no-argument constructor gives an empty cursor with
 * the same column; the list constructor needs a non-null list and iterates over a copy of it.
 */
package com.lanretra.application.cursor;

import android.database.MatrixCursor;
import android.provider.BaseColumns;

import com.lanretra.application.json.CommentJson;

import java.util.ArrayList;
import java.util.List;

public class CommentCursor extends MatrixCursor {

    private static final String[] COLUMNS = new String[] {BaseColumns._ID};

	public CommentCursor(List<CommentJson> commentsJson) {
		this();

        ArrayList<CommentJson> list = new ArrayList<CommentJson>(commentsJson);
        for(CommentJson comment : list) {
            addRow(new Object[]{comment.id});
        }

	}

	public CommentCursor() {
		super(COLUMNS);
	}

}
