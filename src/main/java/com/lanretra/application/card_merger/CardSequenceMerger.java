package com.lanretra.application.card_merger;

import com.lanretra.application.json.CardJson;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Replaces matching cards in place and keeps their old sequence, then sorts by sequence
 * descending.
 */
public class CardSequenceMerger implements ICardsMerger {
    @Override
    public void merge(List<CardJson> central, CardJson[] cards) {
        for (CardJson card : cards) {
            int position = central.indexOf(card);
            if (position >= 0) {
                // The incoming card takes the stored sequence so the later sort keeps its place.
                card.sequence = central.remove(position).sequence;
                central.add(position, card);
            } else {
                central.add(card);
            }
        }

        Collections.sort(central, new Comparator<CardJson>() {
            @Override
            public int compare(CardJson lhs, CardJson rhs) {
                try {
                    // Truncating to int makes sequences that differ by less than 1 compare equal,
                    // e.g. 5.7 minus 5.2 gives 0.
                    return (int) (Double.parseDouble(rhs.sequence) - Double.parseDouble(lhs.sequence));
                } catch (NumberFormatException e) {
                    // A card whose sequence is unparsable or null compares equal to every other
                    // card.
                    return 0;
                } catch (NullPointerException e) {
                    return 0;
                }
            }
        });
    }
}
