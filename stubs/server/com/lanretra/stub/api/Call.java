// A stand-in for the app's API server: one request, with its parameters, caller and paging.
package com.lanretra.stub.api;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * Query parameters and a form body are read into one map; authentication_token names the caller.
 */
public class Call {
    public final Store store;
    public final String method;
    public final String contentType;
    public final byte[] body;
    /** http://host:port as the client wrote it, the start of the urls this server hands out. */
    public final String base;
    private final Matcher mPath;
    private final Map<String, List<String>> mParams = new LinkedHashMap<String, List<String>>();
    private final Store.User mUser;
    private Views mViews;

    Call(Store store, HttpExchange exchange, Matcher path) throws IOException {
        this.store = store;
        method = exchange.getRequestMethod();
        mPath = path;
        String host = exchange.getRequestHeaders().getFirst("Host");
        base = "http://" + (host != null ? host : "127.0.0.1:" + ApiServer.PORT);
        contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        parse(exchange.getRequestURI().getRawQuery());
        if (contentType.startsWith("application/x-www-form-urlencoded")) {
            parse(new String(body, StandardCharsets.UTF_8));
        }
        mUser = store.userByToken(param("authentication_token"));
    }

    private void parse(String encoded) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            mParams.computeIfAbsent(key, k -> new ArrayList<String>()).add(value);
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    public String path(int group) {
        return mPath.group(group);
    }

    public int pathInt(int group) {
        return Integer.parseInt(mPath.group(group));
    }

    public String param(String name) {
        List<String> values = mParams.get(name);
        return values == null ? null : values.get(0);
    }

    public List<String> params(String name) {
        List<String> values = mParams.get(name);
        return values == null ? Collections.<String>emptyList() : values;
    }

    public int intParam(String name, int fallback) {
        String value = param(name);
        return value == null || value.isEmpty() ? fallback : Integer.parseInt(value);
    }

    public boolean boolParam(String name) {
        return Boolean.parseBoolean(param(name));
    }

    /** The signed-in caller, or null. */
    public Store.User user() {
        return mUser;
    }

    /** The signed-in caller; 403 when the token is missing or unknown. */
    public Store.User me() {
        if (mUser == null) {
            throw ApiError.forbidden("Please sign in.");
        }
        return mUser;
    }

    /** language_code, else the caller's first language, else English. */
    public String lang() {
        String code = param("language_code");
        if (code != null && !code.isEmpty()) {
            return code;
        }
        return mUser != null && mUser.firstLanguage != null ? mUser.firstLanguage : "en";
    }

    public Views views() {
        if (mViews == null) {
            mViews = new Views(this);
        }
        return mViews;
    }

    /** The page-th slice (from 1) of count items, count defaulting to size. */
    public <T> List<T> page(List<T> all, int size) {
        int count = intParam("count", size);
        int from = (Math.max(1, intParam("page", 1)) - 1) * count;
        return slice(all, from, count);
    }

    /** The count cards after the one with id last_id (from the start when there is none). */
    public List<Store.Card> afterLastId(List<Store.Card> all, int size) {
        int lastId = intParam("last_id", 0);
        int from = 0;
        if (lastId > 0) {
            from = all.size();
            for (int i = 0; i < all.size(); i++) {
                if (all.get(i).id == lastId) {
                    from = i + 1;
                }
            }
        }
        return slice(all, from, intParam("count", size));
    }

    private static <T> List<T> slice(List<T> all, int from, int count) {
        return new ArrayList<T>(all.subList(Math.min(from, all.size()), Math.min(from + count, all.size())));
    }
}
