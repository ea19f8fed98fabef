/*
 * Renders a card's interests as a row of clickable tag views and turns a tap on one into a
 * show-interest event. update reads the card from LanretraProvider, clears the container and
 * inflates one tag per interest. While the card has no interest list yet, it shows a single
 * loading placeholder instead. Each tag carries its interest id as a view tag, which onClick reads
 * back.
 */
package com.lanretra.application.card;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanretra.android.R;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.events.activity_events.ShowInterestEvent;
import com.lanretra.application.json.CardJson;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.LanretraViewTager;

import java.util.Locale;

public class CardInterestHelper implements View.OnClickListener {

    /**
     * Container that every update rebuilds; it is found through LanretraViewTager on the parent
     * passed to the constructor.
     */
    private final LinearLayout mCardInterestTags;
    private final int mCardId;
    private final Context mContext;

    public CardInterestHelper(View parent, int cardId) {
        mCardId = cardId;
        mContext = parent.getContext();
        mCardInterestTags = (LinearLayout)LanretraViewTager.findViewByIdInTag(parent, R.id.card_interest_tags);
    }

    private TextView makeInterestTitleView(int partiesLength, int index, CardJson.SimpleInterest interest) {
        TextView titleView = (TextView)LayoutInflater.from(mContext).inflate(R.layout.card_show_interest_tag, null);
        String title = interest.getTitle();
        // Every tag but the last gets a trailing comma and the last gets three spaces: for three
        // interests, indexes 0 and 1 read "A," and "B," and index 2 reads "C   ". A single
        // interest always takes the second branch.
        if(partiesLength > 1 && (index < partiesLength - 1)) {
            titleView.setText(title.toUpperCase(Locale.getDefault())+ ",");
        } else {
            titleView.setText(title.toUpperCase(Locale.getDefault()) + "   ");
        }
        // onClick casts this tag to Integer, so it must be set on every tag that gets this
        // listener.
        titleView.setTag(R.id.interest_id, interest.id);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        titleView.setOnClickListener(this);
        return titleView;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.card_interest_tag:
                LanretraEventBus.getInstance().post(new ShowInterestEvent((Integer)view.getTag(R.id.interest_id), null));
                break;
        }
    }

    public void update() {
        CardJson card = LanretraProvider.getCard(mCardId);
        CardJson.SimpleInterest[] parties = card.parties;
        // Clearing first keeps repeated updates from stacking duplicate tags.
        mCardInterestTags.removeAllViews();

        // A null list shows loading text with no click listener, so no event can fire before
        // interests arrive.
        if (parties == null) {
            TextView titleView = (TextView) LayoutInflater.from(mContext).inflate(R.layout.card_show_interest_tag, null);
            titleView.setText(R.string.loading_a_card_);
            titleView.setGravity(Gravity.CENTER_VERTICAL);
            mCardInterestTags.addView(titleView);
            return;
        }

        int partiesLength = parties.length;
        for (int i = 0; i < partiesLength; i++) {
            TextView titleView = makeInterestTitleView(partiesLength, i, parties[i]);
            mCardInterestTags.addView(titleView);
        }
    }
}
