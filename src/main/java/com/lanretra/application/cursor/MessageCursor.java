/*
 * Turns messages into chat rows sorted by MessageJson's natural order. A DATE row is inserted
 * before the first message and again whenever the calendar day changes. Each row holds an id, the
 * message_id as preview id, a Type ordinal, and either the content or the formatted date. Messages
 * whose created_at cannot be parsed are skipped and do not affect date tracking. A null array
 * gives an empty cursor.
 */
package com.lanretra.application.cursor;

import android.database.MatrixCursor;
import android.provider.BaseColumns;

import com.lanretra.application.json.MessageJson;
import com.lanretra.framework.FormatHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

public class MessageCursor extends MatrixCursor {
    private static final String[] COLUMNS = new String[] {Column.ID, Column.MESSAGE_PREVIEW_ID, Column.TYPE, Column.DATA};
    /**
     * SimpleDateFormat is not thread-safe, and this instance is shared by every MessageCursor, so
     * its uses are synchronized on it.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("M/d/yyyy", Locale.getDefault());

    public enum Type {
    	MESSAGE,
    	FAKE_MESSAGE,
    	DATE;

    	/**
    	 * Maps a stored TYPE value back to its constant; any unknown integer falls back to
    	 * MESSAGE.
    	 */
    	public static Type fromInt(int value) {
    		if (value == MESSAGE.ordinal()) {
    			return MESSAGE;
    		} else if (value == FAKE_MESSAGE.ordinal()) {
    			return FAKE_MESSAGE;
    		} else if (value == DATE.ordinal()) {
    			return DATE;
    		}

    		return MESSAGE;
    	}
    }

    public MessageCursor(MessageJson[] messages) {
        super(COLUMNS);

        synchronized(DATE_FORMAT) {
	        ArrayList<MessageJson> items = new ArrayList<MessageJson>();
	        if (messages != null)
	        	Collections.addAll(items, messages);

	        // Date rows are only placed correctly if this order follows created_at.
	        Collections.sort(items);

	        Date lastDate = null;

	        for(MessageJson item : items) {
	        	Date date = FormatHelper.getDate(item.created_at);
	            if (date == null) {
	                continue;
	            }

	            // The date row comes before its message and carries that message's message_id.
	            addDateRowIfNeeded(item.message_id, lastDate, date);
	            lastDate = date;
	            addRow(new Object[]{item.id, item.message_id, Type.MESSAGE.ordinal(), item.content});
	        }
        }
    }

    private void addDateRowIfNeeded(int previewId, Date lastDate, Date date) {
        if (lastDate == null || isDifferentDate(lastDate, date)) {
        	synchronized(DATE_FORMAT) {
        		// Date rows use _id 0. The lock is reentrant, so taking it again inside the
        		// constructor is allowed.
        		addRow(new Object[]{0, previewId, Type.DATE.ordinal(), DATE_FORMAT.format(date)});
        	}
		}
	}

	private boolean isDifferentDate(Date from, Date to) {
		Calendar calFrom = Calendar.getInstance();
		calFrom.setTime(from);
		Calendar calTo = Calendar.getInstance();
		calTo.setTime(to);

		// Compares day of year and year in the default time zone; for example, 23:59 on one day
		// and 00:01 on the next count as different dates.
		return !(calFrom.get(Calendar.DAY_OF_YEAR) == calTo.get(Calendar.DAY_OF_YEAR) &&
			calFrom.get(Calendar.YEAR) == calTo.get(Calendar.YEAR));
	}

	public static class Column {
		public static final String ID = BaseColumns._ID; // primary key
		public static final String MESSAGE_PREVIEW_ID = "preview_id";
        public static final String TYPE = "type";
        public static final String DATA = "data";
	}
}
