/*
 * Appends the given cards that are not already in the shared list by equals, keeping the array's
 * order. List.remove drops only the first equal entry, so a card that appears twice in the array
 * and is already in the list is still appended once.
 */
package com.lanretra.application.card_merger;

import com.lanretra.application.json.CardJson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SimpleCardMerger implements ICardsMerger {
    public SimpleCardMerger() {
    }

    @Override
    public void merge(List<CardJson> central, CardJson[] cards) {
        List<CardJson> copiedCards = new ArrayList<>(cards.length);
        Collections.addAll(copiedCards, cards);

        // remove overlapped cards
        for (CardJson card : central) {
            copiedCards.remove(card);
        }

        central.addAll(copiedCards);
    }
}
