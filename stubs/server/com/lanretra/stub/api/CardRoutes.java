// A stand-in for the app's API server: cards, their comments, likes and reports, and card feeds.
package com.lanretra.stub.api;

import com.lanretra.stub.api.Store.Card;
import com.lanretra.stub.api.Store.Choice;
import com.lanretra.stub.api.Store.Comment;
import com.lanretra.stub.api.Store.Report;
import com.lanretra.stub.api.Store.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * /api/cards/{id} (GET, DELETE), its likes, comments and collections, /api/comments/{id} and its
 * likes, /api/report_cards/*, and the card feeds /api/users/{name}/feed.json (home),
 * /api/users/{name}/cover_page and /api/search/cards.
 */
class CardRoutes {
    static final int PAGE_SIZE = 20;
    private static final int PREVIEW_COMMENTS = 5;
    private static final int TOP_COMMENTS = 3;

    static void register(ApiServer server) {
        server.on("GET", "/api/cards/(\\d+)", call -> {
            Card card = call.store.card(call.pathInt(1));
            card.views++;
            Map<String, Object> json = call.views().card(card);
            List<Comment> comments = call.views().comments(card);
            json.put("comments", call.views().commentList(comments.subList(0, Math.min(PREVIEW_COMMENTS, comments.size()))));
            json.put("popular_comments", call.views().commentList(call.views().popularComments(card).stream()
                    .filter(c -> !c.likes.isEmpty()).limit(TOP_COMMENTS).collect(Collectors.toList())));
            return new Object[]{json};
        });
        server.on("DELETE", "/api/cards/(\\d+)", call -> {
            Card card = call.store.card(call.pathInt(1));
            if (card.userId != call.me().id) {
                throw ApiError.forbidden("Only the author can delete this card.");
            }
            call.store.removeCard(card);
            return Views.obj("id", card.id);
        });
        server.on("POST", "/api/cards/(\\d+)/likes/new", call -> {
            Card card = call.store.card(call.pathInt(1));
            if (card.likes.add(call.me().id)) {
                call.store.notify(card.userId, call.me(), "card_like", "card", card.id, card.title);
            }
            return call.views().card(card);
        });
        server.on("DELETE", "/api/cards/(\\d+)/likes", call -> {
            Card card = call.store.card(call.pathInt(1));
            card.likes.remove(call.me().id);
            return call.views().card(card);
        });
        server.on("GET", "/api/cards/(\\d+)/comments", CardRoutes::comments);
        server.on("POST", "/api/cards/(\\d+)/comments/new", CardRoutes::addComment);
        server.on("DELETE", "/api/comments/(\\d+)", call -> {
            Comment comment = call.store.comment(call.pathInt(1));
            User me = call.me();
            if (!me.admin && comment.userId != me.id && call.store.card(comment.cardId).userId != me.id) {
                throw ApiError.forbidden("Only the writer, the card's author or staff can delete this comment.");
            }
            call.store.comments.remove(comment.id);
            return Views.obj("id", comment.id);
        });
        server.on("POST", "/api/comments/(\\d+)/likes", call -> {
            Comment comment = call.store.comment(call.pathInt(1));
            if (comment.likes.add(call.me().id)) {
                call.store.notify(comment.userId, call.me(), "comment_like", "card", comment.cardId, comment.content);
            }
            return call.views().comment(comment);
        });
        server.on("DELETE", "/api/comments/(\\d+)/likes", call -> {
            Comment comment = call.store.comment(call.pathInt(1));
            comment.likes.remove(call.me().id);
            return call.views().comment(comment);
        });
        server.on("GET", "/api/cards/(\\d+)/collections", call -> {
            Card card = call.store.card(call.pathInt(1));
            User me = call.me();
            return Views.obj("collections", call.views().collectionList(call.views().holding(card, c -> c.userId == me.id)),
                    "cover_page", me.coverPage.contains(card.id));
        });
        server.on("GET", "/api/report_cards/report_reasons", call -> {
            List<Map<String, Object>> reasons = new ArrayList<Map<String, Object>>();
            for (Choice choice : call.store.data.report_reasons) {
                reasons.add(Views.obj("key", choice.key, "value", choice.value,
                        "display_name", Store.inLanguage(choice.display_names, call.lang())));
            }
            return reasons;
        });
        server.on("POST", "/api/report_cards/report", CardRoutes::report);
        server.on("GET", "/api/users/([^/]+)/feed\\.json", CardRoutes::homeFeed);
        server.on("GET", "/api/search/cards", call -> {
            String query = String.valueOf(call.param("query")).toLowerCase(Locale.ROOT);
            String lang = call.param("language_code");
            List<Card> cards = call.views().cards(c -> (lang == null || lang.equals(c.languageCode))
                    && (contains(c.title, query) || contains(c.content, query) || contains(c.sourceTitle, query)));
            return call.views().cardList(call.page(cards, PAGE_SIZE));
        });
    }

    static boolean contains(String text, String lowerCaseQuery) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(lowerCaseQuery);
    }

    /** ?before&count: older comments, newest first; ?page&order=likes: a CommentListJson page. */
    private static Object comments(Call call) {
        Card card = call.store.card(call.pathInt(1));
        if ("likes".equals(call.param("order"))) {
            int page = Math.max(1, call.intParam("page", 1));
            List<Comment> comments = call.page(call.views().popularComments(card), PAGE_SIZE);
            boolean more = page * call.intParam("count", PAGE_SIZE) < call.views().comments(card).size();
            return Views.obj("data", call.views().commentList(comments),
                    "paging", Views.obj("cursors", Views.obj("before", page - 1, "after", more ? page + 1 : 0)));
        }
        int before = call.intParam("before", 0);
        List<Comment> comments = call.views().comments(card).stream().filter(c -> before <= 0 || c.id < before)
                .limit(call.intParam("count", PAGE_SIZE)).collect(Collectors.toList());
        return call.views().commentList(comments);
    }

    private static Object addComment(Call call) {
        Card card = call.store.card(call.pathInt(1));
        User me = call.me();
        if (call.store.blocked(call.store.user(card.userId), me.id, "comment")) {
            throw ApiError.forbidden("The author of this card does not take your comments.");
        }
        String content = call.param("content");
        if (content == null || content.trim().isEmpty()) {
            throw ApiError.of(422, "Comment", "The comment is empty.");
        }
        Comment comment = new Comment();
        comment.id = call.store.nextId();
        comment.cardId = card.id;
        comment.userId = me.id;
        comment.content = content;
        comment.createdAt = System.currentTimeMillis();
        call.store.comments.put(comment.id, comment);
        call.store.notify(card.userId, me, "comment", "card", card.id, content);
        return call.views().comment(comment);
    }

    private static Object report(Call call) {
        User me = call.me();
        Card card = call.store.card(Integer.parseInt(call.param("reported_post[post_id]")));
        for (Report report : call.store.reports) {
            if (report.cardId == card.id && report.userId == me.id) {
                throw ApiError.of(422, "Report", "You have already reported this card.");
            }
        }
        Report report = new Report();
        report.userId = me.id;
        report.cardId = card.id;
        report.reason = call.param("reported_post[reason]");
        report.otherReason = call.param("reported_post[other_reason]");
        call.store.reports.add(report);
        return Views.obj("post_id", card.id, "reason", report.reason);
    }

    /**
     * The caller's cards and those in joined interests and followed collections, newest first,
     * below ?sequence; paging.before.sequence is where the next page starts.
     */
    private static Object homeFeed(Call call) {
        User me = AuthRoutes.self(call);
        int sequence = call.intParam("sequence", 0);
        List<Card> cards = call.views().cards(c -> (sequence <= 0 || c.id < sequence) && (c.userId == me.id
                || c.parties.stream().anyMatch(id -> call.store.interests.get(id).fans.containsKey(me.id))
                || call.store.collections.values().stream()
                        .anyMatch(col -> col.followers.containsKey(me.id) && col.clips.containsKey(c.id))));
        List<Card> page = cards.subList(0, Math.min(call.intParam("count", PAGE_SIZE), cards.size()));
        return Views.obj("data", call.views().cardList(page),
                "paging", page.isEmpty() ? null
                        : Views.obj("before", Views.obj("sequence", String.valueOf(page.get(page.size() - 1).id))));
    }
}
