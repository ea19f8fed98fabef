/*
 * Strategy that folds a batch of cards into a shared, mutable card list.
 */
package com.lanretra.application.card_merger;

import com.lanretra.application.json.CardJson;

import java.util.List;

public interface ICardsMerger {
    void merge(List<CardJson> central, CardJson[] lits);
}
