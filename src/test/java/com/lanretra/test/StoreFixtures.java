package com.lanretra.test;

import com.lanretra.stub.api.Store;

import java.util.Arrays;

/**
 * Data that no app call made before a test, put into the API stand-in's store directly: users,
 * cards, comments, collections, joins, follows, linked accounts and message rooms. Each takes the
 * store's lock.
 */
public final class StoreFixtures {

    /**
     * Only static helpers; no instances.
     */
    private StoreFixtures() {
    }

    /** A user of the stand-in with the tests' password, as one who signed up elsewhere. */
    public static Store.User user(Store store, String name) {
        // Every helper locks the store itself, as the test does with mServer.store(), so rows
        // added from the test thread never interleave with the server's own changes.
        synchronized (store) {
            Store.User user = new Store.User();
            // Every kind of row takes its id from store.nextId().
            user.id = store.nextId();
            user.username = name;
            user.email = name + "@example.com";
            user.password = TestSupport.PASSWORD;
            user.token = Store.newToken();
            user.createdAt = System.currentTimeMillis();
            store.users.put(user.id, user);
            return user;
        }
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
            // The interest id goes into the card's parties; the card is listed in that interest.
            card.parties.add(interestId);
            store.cards.put(card.id, card);
            return card;
        }
    }

    /** The writer's comment on the card, newer than every comment before it. */
    public static Store.Comment comment(Store store, Store.Card card, Store.User writer, String content) {
        synchronized (store) {
            Store.Comment comment = new Store.Comment();
            comment.id = store.nextId();
            comment.cardId = card.id;
            comment.userId = writer.id;
            comment.content = content;
            comment.createdAt = System.currentTimeMillis();
            store.comments.put(comment.id, comment);
            return comment;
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
                // Each card is clipped at the time it is added, in the order given.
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
            // The interest must already be in the store; the user is added to its fans with this
            // join.
            store.interests.get(interestId).fans.put(user.id, join);
        }
    }

    /** The user follows the collection. */
    public static void follow(Store store, Store.User user, Store.Collection collection) {
        synchronized (store) {
            // The follow is stored under the user's id with an id of its own.
            collection.followers.put(user.id, store.nextId());
        }
    }

    /** Links a Facebook account to the user, as an earlier connect did. */
    public static void linkFacebook(Store store, Store.User user, String token) {
        synchronized (store) {
            Store.Auth auth = new Store.Auth();
            auth.id = store.nextId();
            auth.provider = "facebook";
            // Derived from the username: "alice" gets the uid "fb-alice".
            auth.uid = "fb-" + user.username;
            auth.token = token;
            auth.name = user.username + " on Facebook";
            user.auths.put("facebook", auth);
        }
    }

    /** A message room of the two users in which the writer wrote the texts. */
    public static Store.Conversation conversation(Store store, Store.User writer, Store.User other, String... texts) {
        synchronized (store) {
            Store.Conversation room = new Store.Conversation();
            room.id = store.nextId();
            room.members.addAll(Arrays.asList(writer.id, other.id));
            // Everyone starts as the two members.
            room.everyone.addAll(room.members);
            store.conversations.put(room.id, room);
            for (String text : texts) {
                // message() takes the store's lock again; Java monitors are reentrant, so this
                // nested call doesn't block.
                message(store, room, writer, text);
            }
            return room;
        }
    }

    /** The writer's message in the room, newer than every message before it. */
    public static Store.Message message(Store store, Store.Conversation room, Store.User writer, String text) {
        synchronized (store) {
            Store.Message message = new Store.Message();
            message.id = store.nextId();
            message.userId = writer.id;
            message.createdAt = System.currentTimeMillis();
            message.content = text;
            // Appended, so a room's messages stay in the order they were written.
            room.messages.add(message);
            return message;
        }
    }
}
