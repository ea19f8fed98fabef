/*
 * Merges fetched cards into the shared list and skips any card already in it by equals. A stored
 * last id of zero or below puts the new cards at the front, and any other value puts them at the
 * end.
 */
package com.lanretra.application.card_merger;

import com.lanretra.application.json.CardJson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CardLastIdMerger implements ICardsMerger {
    private double mLastId = 0;

    public CardLastIdMerger(double lastId) {
        mLastId = lastId;
    }

    @Override
    public void merge(List<CardJson> central, CardJson[] cards) {
        List<CardJson> copiedCards = new ArrayList<>();
        Collections.addAll(copiedCards, cards);

        // remove overlapped cards
        for (CardJson card : central) {
            copiedCards.remove(card);
        }

        if (mLastId <= 0) central.addAll(0, copiedCards);
        else central.addAll(copiedCards);
    }
}
