/*
 * Folds cards into the shared list by equals and then sorts the whole list by numeric sequence,
 * highest first. A card that is already present replaces the old entry in place. A new card is
 * appended before the sort.
 */
package com.lanretra.application.card_merger;

import com.lanretra.application.json.CardJson;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CardSequenceMerger implements ICardsMerger {
    @Override
    public void merge(List<CardJson> central, CardJson[] cards) {
        for (CardJson card : cards) {
            int position = central.indexOf(card);
            if (position >= 0) {
                // The incoming card is given the stored entry's sequence, so a card already in the
                // list keeps its sort position even if the server sent another sequence.
                card.sequence = central.remove(position).sequence;
                central.add(position, card);
            } else {
                central.add(card);
            }
        }

        Collections.sort(central, new Comparator<CardJson>() {
            @Override
            public int compare(CardJson lhs, CardJson rhs) {
                // The arguments are reversed to give descending order, e.g. "3" sorts before
                // "1.5".
                return Double.compare(parseSequence(rhs.sequence), parseSequence(lhs.sequence));
            }
        });
    }

    private static double parseSequence(String sequence) {
        try {
            return Double.parseDouble(sequence);
        } catch (NumberFormatException e) {
            // A card whose sequence is unparsable or null sorts after every other card.
            return Double.NEGATIVE_INFINITY;
        } catch (NullPointerException e) {
            return Double.NEGATIVE_INFINITY;
        }
    }
}
