// A stand-in for the app's API server: profiles, notifications, friends and blocks.
package com.lanretra.stub.api;

import com.lanretra.stub.api.Store.Block;
import com.lanretra.stub.api.Store.Card;
import com.lanretra.stub.api.Store.Notification;
import com.lanretra.stub.api.Store.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * GET /api/users/{name}, /api/users/{name}/cover_page, /api/users/{name}/notifications,
 * /api/users/{name}/friends and POST|DELETE /api/users/{id}/blocks?target=feed|comment|message.
 */
class UserRoutes {

    static void register(ApiServer server) {
        server.on("GET", "/api/users/([^/]+)", call -> {
            User user = call.store.userByName(call.path(1));
            if (user == null) {
                throw ApiError.notFound("The user " + call.path(1));
            }
            return call.views().user(user);
        });
        server.on("GET", "/api/users/([^/]+)/cover_page", call -> {
            User user = call.store.userByName(call.path(1));
            if (user == null) {
                throw ApiError.notFound("The user " + call.path(1));
            }
            // The cards the user put on the cover page, the latest placed first.
            List<Card> cards = new ArrayList<Card>();
            for (int i = user.coverPage.size() - 1; i >= 0; i--) {
                Card card = call.store.cards.get(user.coverPage.get(i));
                if (!call.store.blocked(call.user(), card.userId, "feed")) {
                    cards.add(card);
                }
            }
            return call.views().cardList(call.afterLastId(cards, CardRoutes.PAGE_SIZE));
        });
        server.on("GET", "/api/users/([^/]+)/notifications", UserRoutes::notifications);
        server.on("GET", "/api/users/([^/]+)/friends", call -> {
            // The stand-in has no Facebook friend lists: every other user with a linked Facebook
            // account counts as a friend.
            User me = AuthRoutes.self(call);
            List<Map<String, Object>> friends = new ArrayList<Map<String, Object>>();
            for (User user : call.store.users.values()) {
                if (user != me && user.auths.containsKey("facebook")) {
                    friends.add(call.views().user(user));
                }
            }
            return friends;
        });
        server.on("POST", "/api/users/(\\d+)/blocks", call -> block(call, true));
        server.on("DELETE", "/api/users/(\\d+)/blocks", call -> block(call, false));
    }

    /** The caller's notifications, newest first; reading them marks them seen. */
    private static Object notifications(Call call) {
        User me = AuthRoutes.self(call);
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (Notification notification : call.store.notifications) {
            if (notification.userId != me.id) {
                continue;
            }
            User sender = call.store.user(notification.senderId);
            String template = Store.inLanguage(call.store.data.notification_titles.get(notification.type), call.lang());
            String title = String.format(template, sender.username);
            list.add(Views.obj("id", notification.id,
                    "notification_type", notification.type,
                    "title", title,
                    "title_tags", new Object[]{Views.obj("type", "user", "id", sender.username,
                            "location", title.indexOf(sender.username), "length", sender.username.length())},
                    "content", notification.content,
                    "content_tags", new Object[0],
                    "created_at", Views.time(notification.createdAt),
                    "source_type", notification.sourceType,
                    "source_id", notification.sourceId,
                    "sender_id", sender.id,
                    "sender_username", sender.username,
                    "sender_profile_image_url", call.views().imageUrl(sender.imageId)));
            me.notificationsSeenUpTo = Math.max(me.notificationsSeenUpTo, notification.id);
        }
        Collections.reverse(list);
        return list;
    }

    /** Sets or clears one block of the caller's on a user; answers all the caller's blocks. */
    private static Object block(Call call, boolean on) {
        User me = call.me();
        int writerId = call.pathInt(1);
        if (call.store.user(writerId) == null) {
            throw ApiError.notFound("The user");
        }
        String target = String.valueOf(call.param("target"));
        Block block = me.blocks.getOrDefault(writerId, new Block());
        block.writer_id = writerId;
        switch (target) {
            case "feed":
                block.feed = on;
                break;
            case "comment":
                block.comment = on;
                break;
            case "message":
                block.message = on;
                break;
            default:
                throw ApiError.of(422, "Block", "Unknown block target " + target + ".");
        }
        me.blocks.put(writerId, block);
        if (!block.feed && !block.comment && !block.message) {
            me.blocks.remove(writerId);
        }
        return new ArrayList<Block>(me.blocks.values());
    }
}
