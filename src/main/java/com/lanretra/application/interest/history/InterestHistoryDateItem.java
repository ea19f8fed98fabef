/*
 * Draws one date row of the history timeline: its text, a marker view, and a vertical line whose
 * upper and lower halves are coloured from the row's position flags.
 */
package com.lanretra.application.interest.history;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.lanretra.android.R;
import com.lanretra.application.common.adapters.AbsAdapterItem;
import com.lanretra.custom_view.InterestHistoryLeftLineLayout;
import com.lanretra.framework.LanretraViewTager;

public class InterestHistoryDateItem extends AbsAdapterItem<InterestHistoryDate> {

    public InterestHistoryDateItem(Context context) {
        super(context, R.layout.interest_history_item_date);
    }

    @Override
    public void bindView(View convertView, InterestHistoryDate data) {
        TextView dateText = (TextView) LanretraViewTager.findViewByIdInTag(convertView, R.id.interest_history_date_text);
        dateText.setText(data.date);
        View timeline = LanretraViewTager.findViewByIdInTag(convertView, R.id.interest_history_item_timeline);
        // The marker is reset to visible first because a recycled view may have been hidden by an
        // earlier last row.
        timeline.setVisibility(View.VISIBLE);
        // The checks run in this order, so in a one-entry history, whose rows carry FIRST|LAST,
        // the row takes the LAST branch and hides the marker.
        if(data.position.isTop()){
            timeline.setBackgroundResource(R.drawable.ad_button_047_01_timeline_active_xx);
        }else if(data.position.isLast()){
            timeline.setVisibility(View.INVISIBLE);
        }else if(data.position.isFirst()){
            timeline.setBackgroundResource(R.drawable.ad_button_047_01_timeline_active_xx);
        }else{
            timeline.setBackgroundResource(R.drawable.ad_button_047_02_timeline_inactive_xx);
        }

        InterestHistoryLeftLineLayout daetLineLayout = (InterestHistoryLeftLineLayout)LanretraViewTager.findViewByIdInTag(convertView, R.id.interest_history_date_layout);
        // The "Present" row gets a transparent top and a red bottom. Other rows get a red top only
        // for the first entry and a transparent bottom for the last entry, so the line ends there.
        // For example, position 3 gives a red top and a transparent bottom.
        if(data.position.isTop()){
            daetLineLayout.setTopColor(convertView.getContext().getResources().getColor(R.color.transparent));
            daetLineLayout.setBottomColor(convertView.getContext().getResources().getColor(R.color.lanretra_red));
        }else {

            if (data.position.isFirst()) {
                daetLineLayout.setTopColor(convertView.getContext().getResources().getColor(R.color.lanretra_red));
            } else {
                daetLineLayout.setTopColor(convertView.getContext().getResources().getColor(R.color.grey_hex_e0));
            }

            if (data.position.isLast()) {

                daetLineLayout.setBottomColor(convertView.getContext().getResources().getColor(R.color.transparent));
            } else {
                daetLineLayout.setBottomColor(convertView.getContext().getResources().getColor(R.color.grey_hex_e0));
            }
        }
    }
}
