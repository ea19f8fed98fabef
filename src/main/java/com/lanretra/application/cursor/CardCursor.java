/*
 * Builds an _ID-only cursor of card ids from either one card or a list. Null or empty input yields
 * an empty cursor.
 */
package com.lanretra.application.cursor;

import android.database.MatrixCursor;
import android.provider.BaseColumns;

import com.lanretra.application.json.CardJson;

import java.util.ArrayList;

public class CardCursor extends MatrixCursor {
    private static final String[] COLUMNS = new String[] {BaseColumns._ID};

	public CardCursor(CardJson card) {
        super(COLUMNS);

        if (card == null) {
        	return;
        }

        addRow(new Object[]{card.id});
	}

	public CardCursor(ArrayList<CardJson> cardsJson) {
		super(COLUMNS);

        if (cardsJson == null || cardsJson.isEmpty()) {
        	return;
        }

        // Iterates over a copy, so the rows come from the list as it was at this point.
        for(CardJson card : new ArrayList<CardJson>(cardsJson)) {
            addRow(new Object[]{card.id});
        }
	}
}
