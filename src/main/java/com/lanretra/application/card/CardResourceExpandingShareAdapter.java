/*
 * Adapter that lists share targets as icon and label rows, limited to the first six until
 * seeAllItems expands it to the full list. hasEnoughPreviewCount tells the caller whether
 * expanding would reveal anything more.
 */
package com.lanretra.application.card;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanretra.android.R;
import com.lanretra.framework.LanretraViewTager;

import java.util.List;

public class CardResourceExpandingShareAdapter extends ArrayAdapter<ResolveInfo> {

    private static final int PREVIEW_COUNT = 6;
    private boolean mSeeAllItems = false;

    public CardResourceExpandingShareAdapter(Context context, List<ResolveInfo> items) {
        super(context, 0, items);
    }

    @Override
    public int getCount() {
        if (mSeeAllItems) {
            return super.getCount();
        } else {
            // With ten targets this returns 6 until expanded and 10 afterwards; with four it
            // returns 4 either way.
            return Math.min(super.getCount(), PREVIEW_COUNT);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View viewToUse = convertView;
        // Recycled rows are reused; only new rows are inflated.
        if (viewToUse == null) {
            viewToUse = LayoutInflater.from(getContext()).inflate(
                    R.layout.card_show_expanded_resource_share_item, parent, false);
        }

        ResolveInfo ri = getItem(position);
        PackageManager pm = getContext().getPackageManager();

        ImageView icon = (ImageView)LanretraViewTager.findViewByIdInTag(viewToUse, R.id.icon);
        // Icon and label are loaded from the PackageManager on every bind.
        icon.setImageDrawable(ri.loadIcon(pm));

        TextView text = (TextView)LanretraViewTager.findViewByIdInTag(viewToUse, R.id.name);
        text.setText(ri.loadLabel(pm));

        return viewToUse;
    }

    public boolean hasEnoughPreviewCount() {
        // True only for seven or more targets; exactly six already fit the preview, so expanding
        // would add nothing.
        if (super.getCount() > PREVIEW_COUNT) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * One-way: no method turns the limit back on. notifyDataSetChanged makes the list re-read
     * getCount.
     */
    public void seeAllItems() {
        mSeeAllItems = true;
        notifyDataSetChanged();
    }
}
