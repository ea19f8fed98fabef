/*
 * Feeds the history list with two row kinds, date rows and content rows. Each kind is drawn by one
 * shared item object that inflates new views and binds data to recycled ones.
 */
package com.lanretra.application.interest.history;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.lanretra.application.common.adapters.AbsAdapterItem;

import java.util.List;

public class InterestHistoryAdapter extends ArrayAdapter<IInterestHistory> {

    private static final int CONTENT = 1;
    private static int DATE = 0;
    private InterestHistoryContentItem mInterestHistoryContentItem;
    private InterestHistoryDateItem mInterestHistoryDateItem;

    public InterestHistoryAdapter(Context context, List<IInterestHistory> interestHistoryList) {
        super(context, 0, interestHistoryList);
        mInterestHistoryDateItem = new InterestHistoryDateItem(context);
        mInterestHistoryContentItem = new InterestHistoryContentItem(context);
    }

    /**
     * Date rows map to type 0 and any other row maps to 1. Both values stay below
     * getViewTypeCount, which the list needs in order to keep a separate recycle pool for each
     * type.
     */
    @Override
    public int getItemViewType(int position) {
        if(getItem(position) instanceof InterestHistoryDate){
            return DATE;
        }else{
            return CONTENT;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AbsAdapterItem item;
        View view;
        if (getItemViewType(position) == CONTENT) {
            item = mInterestHistoryContentItem;
        } else {
            item = mInterestHistoryDateItem;
        }
        view = convertView;
        // A recycled view is reused without checking its layout because the list only hands back a
        // view of the same type as this position.
        if (view == null) {
            view = item.newView(parent);
        }
        item.bindView(view, getItem(position));
        return view;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Replaces the whole content. By default, ArrayAdapter notifies the list after clear and after
     * each add.
     */
    public void setItems(List<IInterestHistory> items) {
        clear();
        for (IInterestHistory history : items) {
            add(history);
        }
    }

}
