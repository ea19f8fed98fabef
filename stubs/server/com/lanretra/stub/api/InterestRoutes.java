// A stand-in for the app's API server: interests (parties), joins, keywords and the home interest lists.
package com.lanretra.stub.api;

import com.google.gson.Gson;
import com.lanretra.stub.api.Store.Card;
import com.lanretra.stub.api.Store.Interest;
import com.lanretra.stub.api.Store.Join;
import com.lanretra.stub.api.Store.Keyword;
import com.lanretra.stub.api.Store.User;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;

/**
 * /api/parties/{id|name} and its feed, summarized feed, collections, history and fandoms,
 * /api/keywords and /api/keywords/{id}/parties, /api/search/parties, /api/users/{name}/parties,
 * /api/users/{name}/discover/parties, /api/users/{name}/facebook_parties, /api/me/home/parties
 * (+ header) and /api/me/parties.
 */
class InterestRoutes {
    private static final int SUMMARY_COUNT = 6;
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final DateTimeFormatter DAY_LABEL = DateTimeFormatter.ofPattern("MM / dd");

    static void register(ApiServer server) {
        server.on("GET", "/api/parties/([^/]+)", call -> {
            Interest interest = call.store.interest(call.path(1));
            if (call.user() != null) {
                call.user().visits.merge(interest.id, 1, Integer::sum);
            }
            return call.views().interest(interest);
        });
        server.on("GET", "/api/parties/(\\d+)/feed", InterestRoutes::feed);
        server.on("GET", "/api/parties/(\\d+)/feed/summarized\\.json", call -> {
            Interest interest = call.store.interest(call.path(1));
            return summary(call, cardsIn(call, interest, c -> true), call.intParam("count", SUMMARY_COUNT));
        });
        server.on("GET", "/api/parties/([^/]+)/collections", call -> {
            Interest interest = call.store.interest(call.path(1));
            String lang = call.param("language_code");
            List<Store.Collection> list = call.views().collections(c -> c.isPublic && c.clips.keySet().stream()
                    .map(call.store.cards::get)
                    .anyMatch(card -> card.parties.contains(interest.id) && (lang == null || lang.equals(card.languageCode))));
            list.sort(Views.POPULAR_COLLECTIONS);
            return call.views().collectionList(call.page(list, CardRoutes.PAGE_SIZE));
        });
        server.on("GET", "/api/parties/(\\d+)/history", InterestRoutes::history);
        server.on("POST", "/api/parties/(\\d+)/fandoms", call -> {
            Interest interest = call.store.interest(call.path(1));
            join(call, interest, call.lang());
            return call.views().interest(interest);
        });
        server.on("DELETE", "/api/parties/(\\d+)/fandoms", call -> {
            Interest interest = call.store.interest(call.path(1));
            interest.fans.remove(call.me().id);
            return call.views().interest(interest);
        });
        server.on("GET", "/api/keywords", call -> {
            List<Keyword> keywords = new ArrayList<Keyword>();
            for (Keyword keyword : call.store.data.keywords) {
                if (keyword.language_code.equals(call.lang())) {
                    keywords.add(keyword);
                }
            }
            keywords.sort(Comparator.comparingInt(k -> k.weight));
            return keywords.stream().map(k -> Views.obj("id", k.id, "name", k.name, "weight", k.weight))
                    .collect(Collectors.toList());
        });
        // Keyword 0 is the app's own "Popular" entry: every interest, most fans first.
        server.on("GET", "/api/keywords/(\\d+)/parties", call -> interests(call,
                i -> call.pathInt(1) == 0 || Arrays.stream(i.keywords).anyMatch(k -> k == call.pathInt(1))));
        server.on("GET", "/api/search/parties", call -> {
            String query = String.valueOf(call.param("query")).toLowerCase(Locale.ROOT);
            return interests(call, i -> CardRoutes.contains(i.name, query)
                    || i.titles.values().stream().anyMatch(t -> CardRoutes.contains(t, query)));
        });
        server.on("GET", "/api/users/([^/]+)/parties", call -> {
            User user = user(call);
            return interests(call, i -> i.fans.containsKey(user.id));
        });
        server.on("GET", "/api/users/([^/]+)/discover/parties", call -> {
            User user = user(call);
            return interests(call, i -> !i.fans.containsKey(user.id));
        });
        server.on("GET", "/api/users/([^/]+)/facebook_parties", call -> {
            // Interests that the user's Facebook friends (other users with a linked Facebook
            // account, see /friends) joined and the user did not.
            User user = user(call);
            if (!user.auths.containsKey("facebook")) {
                return new Object[0];
            }
            List<Interest> list = call.store.interests.values().stream().filter(i -> !i.fans.containsKey(user.id)
                    && i.fans.keySet().stream().anyMatch(id -> id != user.id
                    && call.store.user(id).auths.containsKey("facebook")))
                    .sorted(Views.POPULAR_INTERESTS).collect(Collectors.toList());
            return call.views().interestList(list);
        });
        server.on("GET", "/api/me/home/parties", InterestRoutes::home);
        server.on("GET", "/api/me/home/parties/header", InterestRoutes::header);
        server.on("POST", "/api/me/parties", call -> {
            List<Map<String, Object>> joined = new ArrayList<Map<String, Object>>();
            for (int id : ids(call)) {
                Interest interest = call.store.interest(String.valueOf(id));
                if (!interest.fans.containsKey(call.me().id)) {
                    join(call, interest, call.lang());
                    joined.add(call.views().interest(interest));
                }
            }
            return joined;
        });
    }

    /** The ?ids parameter: a JSON array of ids, as SPPendingJob writes it. */
    static int[] ids(Call call) {
        int[] ids = new Gson().fromJson(call.param("ids"), int[].class);
        return ids == null ? new int[0] : ids;
    }

    private static User user(Call call) {
        User user = call.store.userByName(call.path(1));
        if (user == null) {
            throw ApiError.notFound("The user " + call.path(1));
        }
        return user;
    }

    /** A ?page of the interests that pass the filter, most fans first. */
    private static Object interests(Call call, Predicate<Interest> filter) {
        List<Interest> list = call.store.interests.values().stream().filter(filter)
                .sorted(Views.POPULAR_INTERESTS).collect(Collectors.toList());
        return call.views().interestList(call.page(list, CardRoutes.PAGE_SIZE));
    }

    private static void join(Call call, Interest interest, String lang) {
        User me = call.me();
        if (!interest.fans.containsKey(me.id)) {
            Join join = new Join();
            join.id = call.store.nextId();
            join.languageCode = lang;
            join.at = System.currentTimeMillis();
            interest.fans.put(me.id, join);
        }
    }

    /** The interest's cards in the language of the call that pass the filter, newest first. */
    private static List<Card> cardsIn(Call call, Interest interest, Predicate<Card> filter) {
        String lang = call.lang();
        return call.views().cards(c -> c.parties.contains(interest.id) && lang.equals(c.languageCode) && filter.test(c));
    }

    private static List<Map<String, Object>> summary(Call call, List<Card> cards, int count) {
        return cards.stream().limit(count).map(c -> Views.obj("id", c.id, "title", c.title)).collect(Collectors.toList());
    }

    /** ?sort=recommend|comment|like|clipping|recent, then ?last_id and ?count. */
    private static Object feed(Call call) {
        Interest interest = call.store.interest(call.path(1));
        List<Card> cards = cardsIn(call, interest, c -> true);
        ToIntFunction<Card> comments = c -> call.views().comments(c).size();
        ToIntFunction<Card> clips = c -> call.views().holding(c, col -> true).size();
        ToIntFunction<Card> likes = c -> c.likes.size();
        String sort = String.valueOf(call.param("sort"));
        ToIntFunction<Card> score = "comment".equals(sort) ? comments : "like".equals(sort) ? likes
                : "clipping".equals(sort) ? clips : "recommend".equals(sort)
                ? c -> likes.applyAsInt(c) + comments.applyAsInt(c) + clips.applyAsInt(c) : c -> 0;
        cards.sort(Comparator.comparingInt(score).reversed());
        if (call.user() != null && call.param("last_id") == null) {
            call.user().readAt.put("party:" + interest.id, System.currentTimeMillis());
        }
        return call.views().cardList(call.afterLastId(cards, CardRoutes.PAGE_SIZE));
    }

    /**
     * The editor's term so far, the interest's start before it, and the cards and members of each
     * of the last 7 days.
     */
    private static Object history(Call call) {
        Interest interest = call.store.interest(call.path(1));
        String lang = call.lang();
        List<Card> cards = cardsIn(call, interest, c -> true);
        long now = System.currentTimeMillis();
        List<Object> moderators = new ArrayList<Object>();
        User moderator = call.views().moderator(interest, lang);
        long editorFrom = moderator == null ? now : cards.stream().filter(c -> c.userId == moderator.id)
                .mapToLong(c -> c.createdAt).min().getAsLong();
        if (moderator != null) {
            long weekAgo = now - 7 * DAY;
            List<Card> recent = cards.stream().filter(c -> c.createdAt >= weekAgo).collect(Collectors.toList());
            moderators.add(Views.obj("moderator", call.views().simpleUser(moderator),
                    "members_count", Views.fansIn(interest, lang),
                    "cards_count", cards.size(),
                    "publishers_count", cards.stream().map(c -> c.userId).distinct().count(),
                    "increased_members_count", interest.fans.values().stream()
                            .filter(j -> lang.equals(j.languageCode) && j.at >= weekAgo).count(),
                    "increased_cards_count", recent.size(),
                    "increased_publishers_count", recent.stream().map(c -> c.userId).distinct().count(),
                    "started_at", Views.time(editorFrom)));
        }
        // The oldest term is the interest's start in the language, with no editor: its first card
        // or member, and the counts it had when the editor came.
        List<Card> before = cards.stream().filter(c -> c.createdAt < editorFrom).collect(Collectors.toList());
        long started = Math.min(cards.stream().mapToLong(c -> c.createdAt).min().orElse(now),
                interest.fans.values().stream().filter(j -> lang.equals(j.languageCode)).mapToLong(j -> j.at).min().orElse(now));
        moderators.add(Views.obj("members_count", interest.fans.values().stream()
                        .filter(j -> lang.equals(j.languageCode) && j.at < editorFrom).count(),
                "cards_count", before.size(),
                "publishers_count", before.stream().map(c -> c.userId).distinct().count(),
                "increased_members_count", 0, "increased_cards_count", 0, "increased_publishers_count", 0,
                "started_at", Views.time(started)));
        List<Object> days = new ArrayList<Object>();
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        for (int back = 1; back <= 7; back++) {
            LocalDate day = today.minusDays(back);
            long from = day.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
            days.add(Views.obj("label", day.format(DAY_LABEL),
                    "cards_count", cards.stream().filter(c -> c.createdAt >= from && c.createdAt < from + DAY).count(),
                    "members_count", interest.fans.values().stream().filter(j -> lang.equals(j.languageCode)
                            && j.at >= from && j.at < from + DAY).count()));
        }
        return Views.obj("moderator_history", moderators, "last_7days_history", days);
    }

    /** Cards posted in the interest since the caller last read its feed (or joined it). */
    private static List<Card> unread(Call call, Interest interest) {
        User me = call.me();
        long readAt = me.readAt.getOrDefault("party:" + interest.id, interest.fans.get(me.id).at);
        return cardsIn(call, interest, c -> c.createdAt > readAt);
    }

    private static List<Interest> joined(Call call) {
        return call.store.interests.values().stream().filter(i -> i.fans.containsKey(call.me().id))
                .collect(Collectors.toList());
    }

    /** Joined interests, the most often visited (per day since joining) first. */
    private static Object home(Call call) {
        User me = call.me();
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (Interest interest : joined(call)) {
            Join join = interest.fans.get(me.id);
            int visits = me.visits.getOrDefault(interest.id, 0);
            list.add(Views.obj("id", join.id,
                    "party_id", interest.id,
                    "title_in_language", Store.inLanguage(interest.titles, call.lang()),
                    "image_url", call.views().imageUrl(interest.name),
                    "visit_count", visits,
                    "unread_count", unread(call, interest).size(),
                    "frequency_of_visits", visits / Math.max(1.0, (System.currentTimeMillis() - join.at) / (double) DAY)));
        }
        list.sort(Comparator.comparingDouble((Map<String, Object> m) -> (Double) m.get("frequency_of_visits")).reversed());
        return list;
    }

    /** Joined interests that have unread cards, with the newest of them. */
    private static Object header(Call call) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (Interest interest : joined(call)) {
            List<Card> unread = unread(call, interest);
            if (!unread.isEmpty()) {
                list.add(Views.obj("party", Views.obj("id", interest.id,
                                "title_in_language", Store.inLanguage(interest.titles, call.lang()),
                                "image_url", call.views().imageUrl(interest.name)),
                        "unread_posts_count", unread.size(),
                        "updated_cards", summary(call, unread, SUMMARY_COUNT),
                        "joined", true));
            }
        }
        return list;
    }
}
