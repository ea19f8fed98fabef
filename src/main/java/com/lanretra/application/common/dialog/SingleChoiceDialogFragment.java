/*
 * Shows a list of strings in a dialog and reports the tapped row's position to a listener.
 * newInstance assembles a title, the items and the listener through the nested Builder. The items
 * travel in the arguments, but the listener is held only in a field the Builder sets directly.
 * onDialogCreated fills the list from the arguments and routes row clicks to onItemClick.
 */
package com.lanretra.application.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanretra.android.R;

public class SingleChoiceDialogFragment extends LanretraDialogFragment implements AdapterView.OnItemClickListener {

    private static final String ITEMS = "items";

    private OnItemSelectListener mOnClickListener;

    public static SingleChoiceDialogFragment newInstance(String title, String[] items,
            OnItemSelectListener listener) {
        Builder builder = new Builder();
        // A null or empty title gives no title and no top separator. A non-empty title turns both
        // on.
        if (!TextUtils.isEmpty(title)) {
            builder.title(title);
            builder.topHrVisible(true);
        }
        builder.items(items);
        builder.itemClickListener(listener);
        return builder.build();
    }

    @Override
    protected int getDialogLayout() {
        return R.layout.lanretra_list_dialog;
    }

    @Override
    public void onDialogCreated(Dialog dialog) {
        super.onDialogCreated(dialog);
        ListView listView = (ListView)dialog.findViewById(R.id.list);
        // The items are read back from the arguments written by Builder.createBundle.
        String[] items = getArguments().getStringArray(ITEMS);
        listView.setAdapter(new SingleChoiceAdapter(getActivity(), items));
        listView.setOnItemClickListener(this);
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With no listener, taps are ignored. The dialog is not dismissed here in either case.
        if (mOnClickListener != null) {
            mOnClickListener.onItemSelected(getDialog(), position);
        }
    }

    private static class SingleChoiceAdapter extends ArrayAdapter<String> {

        public SingleChoiceAdapter(Context context, String[] items) {
            // Resource id 0 is passed because getView below inflates its own row layout and never
            // uses the base class's view lookup.
            super(context, 0, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView;

            // Recycled rows are reused. The row layout's root must be a TextView, as the cast
            // below assumes.
            if (itemView == null) {
                itemView = LayoutInflater.from(getContext()).inflate(R.layout.lanretra_list_dialog_item, parent, false);
            }
            String item = getItem(position);
            ((TextView) itemView).setText(item);
            return itemView;
        }
    }

    public static class Builder extends LanretraDialogFragment.Builder {
        private OnItemSelectListener mOnItemClickListener;
        private String[] mItems;

        @Override
        protected Bundle createBundle() {
            Bundle bundle = super.createBundle();
            bundle.putStringArray(ITEMS, mItems);
            return bundle;
        }

        @Override
        protected LanretraDialogFragment createLanretraDialogFragment() {
            SingleChoiceDialogFragment dialog = new SingleChoiceDialogFragment();
            // The listener is copied straight into the new instance, not into its bundle.
            dialog.mOnClickListener = mOnItemClickListener;
            return dialog;
        }

        public Builder itemClickListener(OnItemSelectListener onClickListener) {
            mOnItemClickListener = onClickListener;
            return this;
        }

        /**
         * Accepts either separate strings, such as items("a", "b"), or an existing array.
         */
        public Builder items(String... items) {
            mItems = items;
            return this;
        }
    }

    public interface OnItemSelectListener {
        /**
         * which is the zero-based position of the tapped row.
         */
        void onItemSelected(Dialog dialog, int which);
    }

}
