/*
 * Decides whether a card can be shown by checking its category against a fixed list of three
 * names.
 */
package com.lanretra.application.card;

import com.lanretra.application.json.CardJson;

import java.util.ArrayList;

class SupportedCardHelper {
    private static final ArrayList<String> sSupportedCardCategories = new ArrayList<String>(3);

    static {
        sSupportedCardCategories.add("ImagePost"); // image post
        sSupportedCardCategories.add("TextPost");
        sSupportedCardCategories.add("VideoPost"); // video post
    }

    private SupportedCardHelper() {

    }

    /**
     * Exact, case-sensitive match on card.category; a null or unlisted category gives false.
     */
    public static boolean isSupported(CardJson card) {
        return sSupportedCardCategories.contains(card.category);
    }
}
