/*
 * Turns one interest header from the server into what a pager page shows. It copies the header's
 * fields, then derives a blurred image URL, the line under the title and a list of card titles.
 * All three are computed once, in the constructor.
 */
package com.lanretra.application.home.interest;

import android.content.Context;

import com.lanretra.android.R;
import com.lanretra.application.helper.NumberHelper;
import com.lanretra.application.json.HomeInterestHeaderJson;
import com.lanretra.framework.CloudinaryUrl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class HomeInterestHeaderPageData extends HomeInterestHeaderJson {
    public String blurredImageUrl;
    public String updatedCardsCount;
    /**
     * Holds at least three entries after construction, because the pager adapter reads indices 0
     * to 2.
     */
    List<String> cardTitles = new ArrayList<String>();

    public HomeInterestHeaderPageData(Context context, HomeInterestHeaderJson homeInterestHeaderJson) {
        this.joined = homeInterestHeaderJson.joined;
        this.party = homeInterestHeaderJson.party;
        this.unread_posts_count = homeInterestHeaderJson.unread_posts_count;
        this.updated_cards = homeInterestHeaderJson.updated_cards;

        this.blurredImageUrl = getBlurredImageUrl(context, homeInterestHeaderJson);
        this.updatedCardsCount = getUpdatedCardString(context, homeInterestHeaderJson);
        this.cardTitles = getCardTitles(homeInterestHeaderJson);
    }

    private String getBlurredImageUrl(Context context, HomeInterestHeaderJson homeInterestHeaderJson) {
        int width = context.getResources().getDimensionPixelSize(R.dimen.main_interest_header_card_half_width);
        int height = context.getResources().getDimensionPixelSize(R.dimen.main_interest_header_card_height);
        // Blur strength is the larger of the two sizes, for example 200 for a 160 by 200 pixel
        // card half.
        int blueAmount = width > height ? width : height;

        String bluredImageUrl = homeInterestHeaderJson.party.image_url;
        CloudinaryUrl cloudinaryUrl = new CloudinaryUrl(bluredImageUrl);
        // URLs that are not Cloudinary URLs are returned unchanged, with no resizing or blur.
        if (cloudinaryUrl.isCloudinaryUrl()) {
            bluredImageUrl = cloudinaryUrl.buildUpon().width(width).height(height).blur(blueAmount).fill().build().toString();
        }
        return bluredImageUrl;
    }

    private List<String> getCardTitles(HomeInterestHeaderJson homeInterestHeaderJson) {
        HomeInterestHeaderJson.Card[] cards = homeInterestHeaderJson.updated_cards;
        ArrayList<String> cardTitles = new ArrayList<String>();

        int cardCount = (cards == null) ? 0 : cards.length;
        for (int i = 0; i < cardCount; i++) {
            String title = cards[i].title;
            if (title != null && ! title.trim().equals("")) {
                cardTitles.add(title);
            }
        }

        // Longer titles go first, but any two titles over 10 characters compare equal, and since
        // Collections.sort is stable they keep their server order. For "Hi" against "abc" the
        // result is 3 - 2 = 1, so "abc" comes first.
        Collections.sort(cardTitles, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                if (lhs.length() > 10 && rhs.length() > 10) {
                    return 0;
                }
                return rhs.length() - lhs.length();
            }
        });

        // Pads with empty strings up to three, so one usable title gives [title, "", ""]; lists of
        // three or more are left as they are.
        for (int i = cardTitles.size(); i < 3; i++) {
            cardTitles.add("");
        }
        return cardTitles;
    }

    /**
     * Members see the unread post count formatted into a template; non-members get the fixed
     * recommended-interest text.
     */
    private String getUpdatedCardString(Context context, HomeInterestHeaderJson homeInterestHeaderJson) {
        if (homeInterestHeaderJson.joined) {
            int unreadCount = homeInterestHeaderJson.unread_posts_count;
            String format = context.getString(R.string.main_interest_header_updated_cards_format);
            String text = String.format(format, NumberHelper.getMaxTwoDigitNumberString(unreadCount));

            return text;
        } else {
            return context.getString(R.string.main_interest_header_recommended_interest);
        }
    }

}
