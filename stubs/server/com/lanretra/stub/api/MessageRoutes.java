// A stand-in for the app's API server: message rooms between users, their unread counts, and the user search for writing.
package com.lanretra.stub.api;

import com.lanretra.stub.api.Store.Conversation;
import com.lanretra.stub.api.Store.Message;
import com.lanretra.stub.api.Store.User;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * GET /api/messages (the caller's rooms, latest message first), GET /api/messages/{id} (a room's
 * messages, which the caller has then read), POST /api/messages?receiver_ids[]&content (writes in
 * the room of exactly these users and the caller, made when there is none), POST
 * /api/messages/{id}?content, DELETE /api/messages/{id} (leaves a group; a room of two is cleared
 * from the caller's list until a newer message) and GET /api/search/users?query. Nobody can write
 * in a room where another member blocked their messages.
 */
class MessageRoutes {

    static void register(ApiServer server) {
        server.on("GET", "/api/messages", MessageRoutes::previews);
        server.on("GET", "/api/messages/(\\d+)", call -> {
            Conversation room = room(call);
            List<Message> shown = visible(room, call.me());
            if (!shown.isEmpty()) {
                room.readUpTo.put(call.me().id, last(shown).id);
            }
            return messages(room, shown);
        });
        server.on("POST", "/api/messages", call -> {
            Set<Integer> ids = new LinkedHashSet<Integer>();
            ids.add(call.me().id);
            for (String id : call.params("receiver_ids[]")) {
                if (call.store.user(Integer.parseInt(id)) == null) {
                    throw ApiError.notFound("The user");
                }
                ids.add(Integer.parseInt(id));
            }
            if (ids.size() < 2) {
                throw ApiError.of(422, "Message", "Choose whom to write to.");
            }
            Conversation room = null;
            for (Conversation conversation : call.store.conversations.values()) {
                if (new HashSet<Integer>(conversation.members).equals(ids)) {
                    room = conversation;
                }
            }
            if (room == null) {
                room = new Conversation();
                room.id = call.store.nextId();
                room.members.addAll(ids);
                room.everyone.addAll(ids);
                call.store.conversations.put(room.id, room);
            }
            return write(call, room);
        });
        server.on("POST", "/api/messages/(\\d+)", call -> write(call, room(call)));
        server.on("DELETE", "/api/messages/(\\d+)", call -> {
            Conversation room = room(call);
            if (room.members.size() > 2) {
                room.members.remove(Integer.valueOf(call.me().id));
            } else if (!room.messages.isEmpty()) {
                room.clearedUpTo.put(call.me().id, last(room.messages).id);
            }
            return previews(call);
        });
        server.on("GET", "/api/search/users", call -> {
            String query = String.valueOf(call.param("query")).toLowerCase(Locale.ROOT);
            List<Map<String, Object>> users = new ArrayList<Map<String, Object>>();
            for (User user : call.store.users.values()) {
                if (user.username.toLowerCase(Locale.ROOT).contains(query)) {
                    users.add(call.views().simpleUser(user));
                }
            }
            return users;
        });
    }

    /** The room in the path; 404 unless the caller is in it. */
    private static Conversation room(Call call) {
        Conversation room = call.store.conversations.get(call.pathInt(1));
        if (room == null || !room.members.contains(call.me().id)) {
            throw ApiError.notFound("The conversation");
        }
        return room;
    }

    private static Object write(Call call, Conversation room) {
        User me = call.me();
        String content = call.param("content");
        if (content == null || content.trim().isEmpty()) {
            throw ApiError.of(422, "Message", "The message is empty.");
        }
        for (int id : room.members) {
            if (call.store.blocked(call.store.user(id), me.id, "message")) {
                throw ApiError.forbidden("This user does not take your messages.");
            }
        }
        Message message = new Message();
        message.id = call.store.nextId();
        message.userId = me.id;
        message.createdAt = System.currentTimeMillis();
        message.content = content;
        room.messages.add(message);
        room.readUpTo.put(me.id, message.id);
        return messages(room, visible(room, me));
    }

    /** The room's messages that the user has not deleted, oldest first. */
    private static List<Message> visible(Conversation room, User user) {
        int cleared = room.clearedUpTo.getOrDefault(user.id, 0);
        return room.messages.stream().filter(m -> m.id > cleared).collect(Collectors.toList());
    }

    private static Message last(List<Message> messages) {
        return messages.get(messages.size() - 1);
    }

    private static List<Map<String, Object>> messages(Conversation room, List<Message> messages) {
        return messages.stream().map(m -> Views.obj("id", m.id, "message_id", room.id, "user_id", m.userId,
                "content", m.content, "created_at", Views.time(m.createdAt))).collect(Collectors.toList());
    }

    private static List<Map<String, Object>> users(Call call, List<Integer> ids) {
        return ids.stream().map(id -> call.views().simpleUser(call.store.user(id))).collect(Collectors.toList());
    }

    /** The caller's rooms with a message to show, each with its latest message and unread count. */
    private static Object previews(Call call) {
        User me = call.me();
        List<Map<String, Object>> previews = new ArrayList<Map<String, Object>>();
        List<Conversation> rooms = call.store.conversations.values().stream()
                .filter(c -> c.members.contains(me.id) && !visible(c, me).isEmpty())
                .sorted(Comparator.comparingInt((Conversation c) -> last(c.messages).id).reversed())
                .collect(Collectors.toList());
        for (Conversation room : rooms) {
            List<Message> shown = visible(room, me);
            Message latest = last(shown);
            int read = room.readUpTo.getOrDefault(me.id, 0);
            Message lastRead = shown.stream().filter(m -> m.id <= read).reduce((a, b) -> b).orElse(null);
            previews.add(Views.obj("id", room.id,
                    "receivers", users(call, room.everyone),
                    "users", users(call, room.members),
                    "unread_count", shown.stream().filter(m -> m.id > read && m.userId != me.id).count(),
                    "content", latest.content,
                    "latest_content", latest.content,
                    "sender", call.views().simpleUser(call.store.user(latest.userId)),
                    "created_at", Views.time(latest.createdAt),
                    "updated_at", Views.time(latest.createdAt),
                    "last_checked_at", lastRead == null ? null : Views.time(lastRead.createdAt)));
        }
        return previews;
    }
}
