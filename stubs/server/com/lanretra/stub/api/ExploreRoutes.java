// A stand-in for the app's API server: the collections of an explore keyword, and those to discover.
package com.lanretra.stub.api;

import com.lanretra.stub.api.Store.Collection;
import com.lanretra.stub.api.Store.User;

import java.util.Arrays;
import java.util.List;

/**
 * GET /api/keywords/{id}/collections?language_code&page: public collections holding a card in the
 * language under an interest of the keyword, most popular first. Keyword 0 (discover) takes every
 * interest but leaves out the caller's own and followed collections.
 */
class ExploreRoutes {

    static void register(ApiServer server) {
        server.on("GET", "/api/keywords/(\\d+)/collections", call -> {
            int keyword = call.pathInt(1);
            String lang = call.param("language_code");
            User me = call.user();
            List<Collection> list = call.views().collections(c -> c.isPublic
                    && (keyword != 0 || me == null || (c.userId != me.id && !c.followers.containsKey(me.id)))
                    && c.clips.keySet().stream().map(call.store.cards::get).anyMatch(card ->
                    (lang == null || lang.equals(card.languageCode)) && (keyword == 0 || card.parties.stream()
                            .anyMatch(p -> Arrays.stream(call.store.interests.get(p).keywords).anyMatch(k -> k == keyword)))));
            list.sort(Views.POPULAR_COLLECTIONS);
            return call.views().collectionList(call.page(list, CardRoutes.PAGE_SIZE));
        });
    }
}
