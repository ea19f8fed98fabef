package com.lanretra.test;

import com.lanretra.stub.api.Store;

/**
 * Data that no app call made before a test, put into the API stand-in's store directly: cards,
 * collections, joins and follows. Each takes the store's lock.
 */
public final class StoreFixtures {

    private StoreFixtures() {
    }

    /** An English text card of the author's in the interest, newer than every card before it. */
    public static Store.Card card(Store store, Store.User author, String title, int interestId) {
        synchronized (store) {
            Store.Card card = new Store.Card();
            card.id = store.nextId();
            card.userId = author.id;
            card.title = title;
            card.content = "About " + title;
            card.languageCode = "en";
            card.createdAt = System.currentTimeMillis();
            card.parties.add(interestId);
            store.cards.put(card.id, card);
            return card;
        }
    }

    /** A public collection of the owner's holding the cards. */
    public static Store.Collection collection(Store store, Store.User owner, String title, Store.Card... cards) {
        synchronized (store) {
            Store.Collection collection = new Store.Collection();
            collection.id = store.nextId();
            collection.userId = owner.id;
            collection.title = title;
            collection.createdAt = System.currentTimeMillis();
            for (Store.Card card : cards) {
                collection.clips.put(card.id, System.currentTimeMillis());
            }
            store.collections.put(collection.id, collection);
            return collection;
        }
    }

    /** The user joins the interest in English. */
    public static void join(Store store, Store.User user, int interestId) {
        synchronized (store) {
            Store.Join join = new Store.Join();
            join.id = store.nextId();
            join.languageCode = "en";
            join.at = System.currentTimeMillis();
            store.interests.get(interestId).fans.put(user.id, join);
        }
    }

    /** The user follows the collection. */
    public static void follow(Store store, Store.User user, Store.Collection collection) {
        synchronized (store) {
            collection.followers.put(user.id, store.nextId());
        }
    }
}
