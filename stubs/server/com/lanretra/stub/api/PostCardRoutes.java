// A stand-in for the app's API server: posting and editing cards.
package com.lanretra.stub.api;

import com.google.gson.Gson;
import com.lanretra.stub.api.Store.Card;
import com.lanretra.stub.api.Store.Collection;
import com.lanretra.stub.api.Store.Resource;
import com.lanretra.stub.api.Store.User;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * POST /api/cards and PUT /api/cards/{id}, whose JSON body is a PostJson around a PostCardJson
 * ({"post": {...}}); both answer the card as CardJson.
 */
class PostCardRoutes {

    /** The fields of PostCardJson that the server reads. */
    static class Post {
        int[] collection_ids;
        int[] taggings;
        String title, content, language_code, source_title, source_url, source_description, source_host;
        boolean source_visible, show_on_cover_page;
        PostResource[] resources;
    }

    static class PostResource {
        Integer id;
        int position, width, height;
        String image_id, format, unprocessed_image, video_url, video_thumbnail, video_provider;
        boolean _destroy;
    }

    private static class PostBody {
        Post post;
    }

    static void register(ApiServer server) {
        server.on("POST", "/api/cards", call -> {
            Card card = new Card();
            card.userId = call.me().id;
            return save(call, card);
        });
        server.on("PUT", "/api/cards/(\\d+)", call -> {
            Card card = call.store.card(call.pathInt(1));
            if (card.userId != call.me().id) {
                throw ApiError.forbidden("Only the author can edit this card.");
            }
            return save(call, card);
        });
    }

    private static Object save(Call call, Card card) {
        User me = call.me();
        PostBody body = new Gson().fromJson(new String(call.body, StandardCharsets.UTF_8), PostBody.class);
        Post post = body == null ? null : body.post;
        if (post == null || post.language_code == null) {
            throw ApiError.of(422, "Add a card", "The card needs a language.");
        }
        List<Resource> resources = resources(call, card, post);
        if (isEmpty(post.title) && isEmpty(post.content) && resources.isEmpty()) {
            throw ApiError.of(422, "Add a card", "The card needs a title, a text or a picture.");
        }
        List<Collection> targets = new ArrayList<Collection>();
        for (int id : post.collection_ids == null ? new int[0] : post.collection_ids) {
            Collection collection = call.store.collection(id);
            if (collection.userId != me.id) {
                throw ApiError.forbidden("Cards can only be put in your own collections.");
            }
            targets.add(collection);
        }
        List<Integer> parties = new ArrayList<Integer>();
        for (int id : post.taggings == null ? new int[0] : post.taggings) {
            parties.add(call.store.interest(String.valueOf(id)).id);
        }
        if (card.id == 0) {
            card.id = call.store.nextId();
            card.createdAt = System.currentTimeMillis();
            call.store.cards.put(card.id, card);
        }
        card.title = post.title;
        card.content = post.content;
        card.languageCode = post.language_code;
        card.sourceTitle = post.source_title;
        card.sourceUrl = post.source_url;
        card.sourceDescription = post.source_description;
        card.sourceHost = post.source_host;
        card.sourceVisible = post.source_visible;
        card.parties = parties;
        card.resources = resources;
        long now = System.currentTimeMillis();
        for (Collection collection : call.store.collections.values()) {
            if (collection.userId != me.id) {
                continue;
            }
            if (targets.contains(collection)) {
                collection.clips.putIfAbsent(card.id, now);
            } else {
                collection.clips.remove(card.id);
            }
        }
        me.coverPage.remove(Integer.valueOf(card.id));
        if (post.show_on_cover_page) {
            me.coverPage.add(card.id);
        }
        return call.views().card(card);
    }

    /** Kept resources (by id), new uploads (by Cloudinary id), links and videos, by position. */
    private static List<Resource> resources(Call call, Card card, Post post) {
        List<PostResource> posted = new ArrayList<PostResource>(
                Arrays.asList(post.resources == null ? new PostResource[0] : post.resources));
        posted.sort(Comparator.comparingInt(r -> r.position));
        List<Resource> resources = new ArrayList<Resource>();
        for (PostResource p : posted) {
            if (p._destroy) {
                continue;
            }
            Resource resource = null;
            if (p.id != null) {
                for (Resource old : card.resources) {
                    if (old.id == p.id) {
                        resource = old;
                    }
                }
                if (resource == null) {
                    throw ApiError.notFound("The picture " + p.id);
                }
            } else {
                if (p.image_id != null && !call.store.images.containsKey(p.image_id)) {
                    throw ApiError.of(422, "Add a card", "The picture " + p.image_id + " was not uploaded.");
                }
                resource = new Resource();
                resource.id = call.store.nextId();
                resource.imageId = p.image_id;
                resource.url = p.unprocessed_image;
                resource.format = p.format;
                resource.width = p.width;
                resource.height = p.height;
                resource.videoUrl = p.video_url;
                resource.videoThumbnail = p.video_thumbnail;
                resource.videoProvider = p.video_provider;
            }
            resources.add(resource);
        }
        return resources;
    }

    private static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }
}
