/*
 * Supplies rows for a popup menu in which each item carries its own label and click action; the
 * adapter renders only the label, and setItems swaps the whole list.
 */
package com.lanretra.application.collection;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanretra.android.R;
import com.lanretra.framework.LanretraViewTager;

import java.util.List;

public class PopupMenuAdapter extends ArrayAdapter<PopupMenuAdapter.PopupMenuItem> {
	/**
	 * Subclasses put the action in onItemClick; this adapter never calls it, so whatever handles
	 * the list's clicks must.
	 */
	public static abstract class PopupMenuItem {
		public final String text;
		public PopupMenuItem(String text) {
			this.text = text;
		}
		public abstract void onItemClick();
	}
	public PopupMenuAdapter(Context context, int resource, List<PopupMenuItem> objects) {
		super(context, resource, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(R.layout.collection_edit_item, null);
		}
		final PopupMenuItem item = getItem(position);

		// Rows are reused through convertView, so the text is reset on every call.
		TextView title = LanretraViewTager.findViewByIdInTag(convertView, R.id.collection_edit_text);
		title.setText(item.text);

		return convertView;
	}
	public void setItems(List<PopupMenuItem> items) {
		// Clearing first means repeated calls replace the items instead of appending to them.
		clear();
		for (PopupMenuItem item : items) {
			add(item);
		}
	}
}
