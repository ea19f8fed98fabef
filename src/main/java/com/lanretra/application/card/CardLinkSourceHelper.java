/*
 * Fills a card's source panel from the stored card's source title, description and URL, and opens
 * the source URL in a web view when the panel is tapped. Each update helper shows its view only
 * when its text is non-empty and reports whether it did. update shows the panel and attaches the
 * click listener only if at least one of the three showed. update never hides a view, so a later
 * call with less data leaves earlier views visible.
 */
package com.lanretra.application.card;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lanretra.android.R;
import com.lanretra.application.common.LanretraUrl;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.events.activity_events.ShowWebViewEvent;
import com.lanretra.application.json.CardJson;
import com.lanretra.framework.StringHelper;
import com.lanretra.framework.LanretraEventBus;

public class CardLinkSourceHelper implements View.OnClickListener {
    private TextView mCardSourceTitleView;
    private TextView mCardSourceDescriptionView;
    private TextView mCardSourceUrlView;
    private final Context mContext;
    private final int mCardId;
    private View mPanelView;
    private View mSourceFrom;

    public CardLinkSourceHelper(View parent, int cardId) {
        mCardSourceTitleView = (TextView)parent.findViewById(R.id.card_source_title);
        mCardSourceDescriptionView = (TextView)parent.findViewById(R.id.card_source_description);
        mCardSourceUrlView = (TextView)parent.findViewById(R.id.card_source_url);
        mPanelView = parent.findViewById(R.id.card_source_panel);
        mSourceFrom = parent.findViewById(R.id.card_source_from);
        mContext = parent.getContext();
        mCardId = cardId;
    }

    /**
     * Returns true only when the title is non-null and non-empty, after showing it.
     */
    private boolean updateTitle(String sourceTitle) {
        boolean ret = false;
        if (!TextUtils.isEmpty(sourceTitle)) {
            mCardSourceTitleView.setText(sourceTitle);
            mCardSourceTitleView.setVisibility(View.VISIBLE);
            ret = true;
        }
        return ret;
    }

    private boolean updateDescription(String sourceDescription) {
        boolean ret = false;
        if (!TextUtils.isEmpty(sourceDescription)) {
            mCardSourceDescriptionView.setText(sourceDescription);
            mCardSourceDescriptionView.setVisibility(View.VISIBLE);
            ret = true;
        }
        return ret;
    }

    /**
     * content is true when a title or description is already shown. With neither, for example when
     * only a URL is present, the "from" label is revealed and the URL text is tinted with the blue
     * colour resource; otherwise only the text is set.
     */
    private boolean updateUrl(String sourceUrlString, boolean content) {
        boolean ret = false;
        if (!TextUtils.isEmpty(sourceUrlString)) {
            LanretraUrl sourceUrl = LanretraUrl.parse(sourceUrlString);

            if (content) {
                // The parsed URL's source id is shown, not the raw string.
                mCardSourceUrlView.setText(sourceUrl.getSourceId());
            } else {
                mSourceFrom.setVisibility(View.VISIBLE);
                mCardSourceUrlView.setTextColor(mContext.getResources().getColor(R.color.lanretra_blue_blur));
                mCardSourceUrlView.setText(sourceUrl.getSourceId());
            }
            mCardSourceUrlView.setVisibility(View.VISIBLE);
            ret = true;
        }
        return ret;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.card_source_panel:
                // Load card content
                CardJson card = LanretraProvider.getCard(mCardId);

                try {
                    // Passes the source URL and a name built from the card id and title joined
                    // with "_". A null card makes this line throw, and the catch then posts
                    // nothing.
                    LanretraEventBus.getInstance().post(new ShowWebViewEvent(card.source_url, StringHelper.join("_", new String[] {String.valueOf(card.id), card.title})));
                } catch (NullPointerException e) {
                }
                break;
        }
    }

    public void update() {
        CardJson card = LanretraProvider.getCard(mCardId);
        // A null card throws at the first field read, and the catch leaves the panel untouched.
        try {
            boolean sourceTitleOK = updateTitle(card.source_title);
            boolean sourceDescriptionOK = updateDescription(card.source_description);
            // Title and description must be evaluated before the URL because their results choose
            // the URL styling.
            boolean sourceUrlOK = updateUrl(card.source_url, sourceTitleOK || sourceDescriptionOK);
            if (sourceTitleOK || sourceDescriptionOK || sourceUrlOK) {
                mPanelView.setVisibility(View.VISIBLE);
                mPanelView.setOnClickListener(this);
            }
        } catch (NullPointerException e) {
            // Do nothing
        }
    }
}
