/*
 * Replaces everything in the shared card list with the given cards, in the array's order.
 */
package com.lanretra.application.card_merger;

import com.lanretra.application.json.CardJson;

import java.util.Arrays;
import java.util.List;

public class CardReplacer implements ICardsMerger {
    @Override
    public void merge(List<CardJson> central, CardJson[] cards) {
        central.clear();
        central.addAll(Arrays.asList(cards));
    }
}
