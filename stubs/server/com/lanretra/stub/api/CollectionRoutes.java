// A stand-in for the app's API server: collections, clips, the cover page, follows and likes.
package com.lanretra.stub.api;

import com.lanretra.stub.api.Store.Card;
import com.lanretra.stub.api.Store.Collection;
import com.lanretra.stub.api.Store.User;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * /api/collections (create), /api/collections/{id} and its title, delete_info, feed, followers,
 * followings, likes and cards, /api/collections/cover_page/cards/{card}, /api/collections/best,
 * /api/discover/top_collections, /api/discover/collections, /api/search/collections,
 * /api/me/home/collections and /api/me/collections.
 */
class CollectionRoutes {
    private static final int BEST_COUNT = 100;

    static void register(ApiServer server) {
        server.on("POST", "/api/collections", CollectionRoutes::create);
        server.on("GET", "/api/collections/(\\d+)", call -> call.views().collection(visible(call)));
        server.on("PUT", "/api/collections/(\\d+)", call -> {
            Collection collection = own(call);
            collection.isPublic = Boolean.parseBoolean(call.param("collection[public]"));
            return call.views().collection(collection);
        });
        server.on("DELETE", "/api/collections/(\\d+)", call -> {
            Collection collection = own(call);
            // The owner's cards that no other collection of theirs holds go with it.
            for (Card card : onlyIn(call, collection)) {
                call.store.removeCard(card);
            }
            call.store.collections.remove(collection.id);
            return Views.obj("id", collection.id);
        });
        server.on("GET", "/api/collections/(\\d+)/delete_info", call -> {
            Collection collection = own(call);
            // No collection is a default one here: the cover page is kept apart from collections.
            return Views.obj("is_default", false, "only_in_this_collection", onlyIn(call, collection).size());
        });
        server.on("PUT", "/api/collections/(\\d+)/title", call -> {
            Collection collection = own(call);
            String title = call.param("title");
            if (title == null || title.trim().isEmpty()) {
                throw ApiError.of(422, "Collection", "The title is empty.");
            }
            collection.title = title;
            return call.views().collection(collection);
        });
        server.on("POST", "/api/collections/(\\d+)/followings", call -> {
            Collection collection = visible(call);
            follow(call, collection);
            return call.views().collection(collection);
        });
        server.on("DELETE", "/api/collections/(\\d+)/followings", call -> {
            Collection collection = visible(call);
            collection.followers.remove(call.me().id);
            return call.views().collection(collection);
        });
        server.on("POST", "/api/collections/(\\d+)/likes", call -> {
            Collection collection = visible(call);
            if (collection.likes.add(call.me().id)) {
                call.store.notify(collection.userId, call.me(), "collection_like", "collection", collection.id,
                        collection.title);
            }
            return call.views().collection(collection);
        });
        server.on("DELETE", "/api/collections/(\\d+)/likes", call -> {
            Collection collection = visible(call);
            collection.likes.remove(call.me().id);
            return call.views().collection(collection);
        });
        server.on("GET", "/api/collections/(\\d+)/feed", call -> {
            Collection collection = visible(call);
            if (call.user() != null && call.param("last_id") == null) {
                call.user().readAt.put("collection:" + collection.id, System.currentTimeMillis());
            }
            return call.views().cardList(call.afterLastId(call.views().cardsOf(collection), CardRoutes.PAGE_SIZE));
        });
        server.on("GET", "/api/collections/(\\d+)/followers", CollectionRoutes::followers);
        server.on("POST", "/api/collections/(\\d+)/cards/(\\d+)", call -> {
            Collection collection = own(call);
            collection.clips.putIfAbsent(call.store.card(call.pathInt(2)).id, System.currentTimeMillis());
            return call.views().collection(collection);
        });
        server.on("DELETE", "/api/collections/(\\d+)/cards/(\\d+)", call -> {
            Collection collection = own(call);
            collection.clips.remove(call.store.card(call.pathInt(2)).id);
            return call.views().collection(collection);
        });
        server.on("POST", "/api/collections/cover_page/cards/(\\d+)", call -> coverPage(call, true));
        server.on("DELETE", "/api/collections/cover_page/cards/(\\d+)", call -> coverPage(call, false));
        server.on("GET", "/api/collections/best", CollectionRoutes::best);
        server.on("GET", "/api/discover/top_collections", call -> call.views().collectionList(
                call.page(discover(call, true), CardRoutes.PAGE_SIZE)));
        server.on("GET", "/api/discover/collections", call -> call.views().collectionList(
                call.page(discover(call, false), CardRoutes.PAGE_SIZE)));
        server.on("GET", "/api/search/collections", call -> {
            String query = String.valueOf(call.param("query")).toLowerCase(Locale.ROOT);
            List<Collection> found = call.views().collections(c -> c.isPublic
                    && (CardRoutes.contains(c.title, query) || CardRoutes.contains(c.description, query)));
            found.sort(Views.POPULAR_COLLECTIONS);
            return call.views().collectionList(call.page(found, CardRoutes.PAGE_SIZE));
        });
        server.on("GET", "/api/me/home/collections", CollectionRoutes::home);
        server.on("POST", "/api/me/collections", call -> {
            List<Map<String, Object>> followed = new ArrayList<Map<String, Object>>();
            for (int id : InterestRoutes.ids(call)) {
                Collection collection = call.store.collection(id);
                if (!collection.followers.containsKey(call.me().id)) {
                    follow(call, collection);
                    followed.add(call.views().collection(collection));
                }
            }
            return followed;
        });
    }

    /** The collection in the path; 404 when it is another user's private one. */
    private static Collection visible(Call call) {
        Collection collection = call.store.collection(call.pathInt(1));
        if (!collection.isPublic && (call.user() == null || call.user().id != collection.userId)) {
            throw ApiError.notFound("The collection");
        }
        return collection;
    }

    /** The collection in the path, which must be the caller's. */
    private static Collection own(Call call) {
        Collection collection = call.store.collection(call.pathInt(1));
        if (collection.userId != call.me().id) {
            throw ApiError.forbidden("This collection belongs to another user.");
        }
        return collection;
    }

    /** The owner's own cards in the collection that no other collection of theirs holds. */
    private static List<Card> onlyIn(Call call, Collection collection) {
        return collection.clips.keySet().stream().map(call.store.cards::get)
                .filter(card -> card.userId == collection.userId && call.store.collections.values().stream()
                        .noneMatch(c -> c != collection && c.userId == collection.userId && c.clips.containsKey(card.id)))
                .collect(Collectors.toList());
    }

    private static void follow(Call call, Collection collection) {
        if (!collection.followers.containsKey(call.me().id)) {
            collection.followers.put(call.me().id, call.store.nextId());
            call.store.notify(collection.userId, call.me(), "collection_follow", "collection", collection.id,
                    collection.title);
        }
    }

    /** ?title makes a collection; with ?card_id the card is clipped into it. */
    private static Object create(Call call) {
        String title = call.param("title");
        if (title == null || title.trim().isEmpty()) {
            throw ApiError.of(422, "Collection", "The title is empty.");
        }
        Collection collection = new Collection();
        collection.id = call.store.nextId();
        collection.userId = call.me().id;
        collection.createdAt = System.currentTimeMillis();
        collection.title = title;
        if (call.param("card_id") != null) {
            collection.clips.put(call.store.card(call.intParam("card_id", 0)).id, collection.createdAt);
        }
        call.store.collections.put(collection.id, collection);
        return call.views().collection(collection);
    }

    /** Newest followers first, below ?sequence; sequence in the answer is where the next page starts. */
    private static Object followers(Call call) {
        Collection collection = visible(call);
        int sequence = call.intParam("sequence", 0);
        List<Map.Entry<Integer, Integer>> follows = collection.followers.entrySet().stream()
                .filter(e -> sequence <= 0 || e.getValue() < sequence)
                .sorted(Map.Entry.<Integer, Integer>comparingByValue().reversed())
                .limit(CardRoutes.PAGE_SIZE).collect(Collectors.toList());
        return Views.obj("followers", follows.stream().map(e -> call.views().simpleUser(call.store.user(e.getKey())))
                        .collect(Collectors.toList()),
                "sequence", follows.isEmpty() ? 0 : follows.get(follows.size() - 1).getValue());
    }

    private static Object coverPage(Call call, boolean add) {
        User me = call.me();
        Card card = call.store.card(call.pathInt(1));
        me.coverPage.remove(Integer.valueOf(card.id));
        if (add) {
            me.coverPage.add(card.id);
        }
        return Views.obj("collections", call.views().collectionList(call.views().holding(card, c -> c.userId == me.id)),
                "cover_page", add);
    }

    /** The 100 most followed public collections with cards in the language, for this week. */
    private static Object best(Call call) {
        String lang = call.lang();
        List<Collection> best = call.views().collections(c -> c.isPublic && c.clips.keySet().stream()
                .anyMatch(id -> lang.equals(call.store.cards.get(id).languageCode)));
        best.sort(Views.POPULAR_COLLECTIONS);
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        LocalDate monday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        return Views.obj("id", ChronoUnit.WEEKS.between(LocalDate.EPOCH, monday),
                "start_date", monday.toString(),
                "end_date", monday.plusDays(6).toString(),
                "language_code", lang,
                "collections", call.views().collectionList(best.stream().limit(BEST_COUNT).collect(Collectors.toList())));
    }

    /**
     * Public collections of other users, most followed first: with related true those holding
     * cards of the ?parties[] interests (every one when none are given), else the others.
     */
    private static List<Collection> discover(Call call, boolean related) {
        Set<Integer> parties = new HashSet<Integer>();
        for (String value : call.params("parties[]")) {
            for (String id : value.split(",")) {
                if (!id.trim().isEmpty()) {
                    parties.add(Integer.parseInt(id.trim()));
                }
            }
        }
        int me = call.user() == null ? 0 : call.user().id;
        List<Collection> list = call.views().collections(c -> c.isPublic && c.userId != me
                && related == (parties.isEmpty() || c.clips.keySet().stream()
                .anyMatch(id -> call.store.cards.get(id).parties.stream().anyMatch(parties::contains))));
        list.sort(Views.POPULAR_COLLECTIONS);
        return list;
    }

    /** Followed collections, latest clip first, with the clips made since the caller last read each. */
    private static Object home(Call call) {
        User me = call.me();
        List<Collection> followed = call.views().collections(c -> c.followers.containsKey(me.id));
        followed.sort(Comparator.comparingLong((Collection c) -> c.clips.values().stream()
                .mapToLong(Long::longValue).max().orElse(c.createdAt)).reversed());
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (Collection collection : followed) {
            long readAt = me.readAt.getOrDefault("collection:" + collection.id, 0L);
            list.add(Views.obj("collection_id", collection.id,
                    "name", collection.title,
                    "cover_page_url", call.views().coverUrl(collection),
                    "unread_count", collection.clips.values().stream().filter(t -> t > readAt).count()));
        }
        return list;
    }
}
