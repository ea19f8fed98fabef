// A stand-in for the app's API server: an HTTP server on 127.0.0.1:3000 that keeps its data in memory.
package com.lanretra.stub.api;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Listens on 127.0.0.1:3000 (the app's local server, http://www.lvh.me:3000) and answers the
 * routes that the area classes register, one request at a time.
 */
public class ApiServer {
    public static final int PORT = 3000;
    private static final Gson sGson = new Gson();

    /** Computes the answer of one route: a value sent as JSON, or a {@link Raw} body. */
    public interface Handler {
        Object handle(Call call) throws IOException;
    }

    /** A body that is sent as it is, with its own content type. */
    public static class Raw {
        final String mContentType;
        final byte[] mBytes;

        public Raw(String contentType, byte[] bytes) {
            mContentType = contentType;
            mBytes = bytes;
        }
    }

    private static class Route {
        final String mMethod;
        final Pattern mPattern;
        final Handler mHandler;

        Route(String method, Pattern pattern, Handler handler) {
            mMethod = method;
            mPattern = pattern;
            mHandler = handler;
        }
    }

    private final List<Route> mRoutes = new ArrayList<Route>();
    private final Store mStore;
    private final HttpServer mServer;
    private final VideoHosts mVideoHosts;

    private ApiServer() throws IOException {
        mStore = Store.load();
        AuthRoutes.register(this);
        UserRoutes.register(this);
        CardRoutes.register(this);
        PostCardRoutes.register(this);
        CollectionRoutes.register(this);
        InterestRoutes.register(this);
        CloudinaryRoutes.register(this);
        SiteInfoRoutes.register(this);
        MessageRoutes.register(this);
        ExploreRoutes.register(this);
        SignUpRoutes.register(this);
        TwitterRoutes.register(this);
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        mServer.createContext("/", this::dispatch);
        mVideoHosts = new VideoHosts(mStore);
    }

    /** Starts a server with a fresh store, loaded from the data file, and the video hosts' stand-in. */
    public static ApiServer start() throws IOException {
        ApiServer server = new ApiServer();
        server.mServer.start();
        server.mVideoHosts.start();
        return server;
    }

    public void stop() {
        mServer.stop(0);
        mVideoHosts.stop();
    }

    /** The stored data, for tests to check; read it inside synchronized (store) while requests run. */
    public Store store() {
        return mStore;
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("API stand-in listening on http://127.0.0.1:" + PORT);
    }

    /** Adds a route: the method and a regular expression for the whole decoded path. */
    public void on(String method, String pathRegex, Handler handler) {
        mRoutes.add(new Route(method, Pattern.compile(pathRegex), handler));
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        int status = 200;
        Raw body;
        try {
            synchronized (mStore) {
                Object result = route(exchange);
                body = result instanceof Raw ? (Raw) result : json(result);
            }
        } catch (ApiError e) {
            status = e.status;
            body = json(e.body);
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            body = json(ApiError.of(500, "Server error", String.valueOf(e)).body);
        }
        exchange.getResponseHeaders().set("Content-Type", body.mContentType);
        exchange.sendResponseHeaders(status, body.mBytes.length == 0 ? -1 : body.mBytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body.mBytes);
        }
    }

    /** Gson 2.2.4 can only write plain collections (ArrayList, LinkedHashMap) and arrays on Java 17. */
    private static Raw json(Object value) {
        return new Raw("application/json; charset=utf-8", sGson.toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    private Object route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (mStore.maintenance && path.startsWith("/api/")) {
            throw ApiError.of(503, "Maintenance", "The service is under maintenance.");
        }
        boolean pathKnown = false;
        for (Route route : mRoutes) {
            Matcher matcher = route.mPattern.matcher(path);
            if (matcher.matches()) {
                pathKnown = true;
                if (route.mMethod.equals(method)) {
                    return route.mHandler.handle(new Call(mStore, exchange, matcher));
                }
            }
        }
        throw ApiError.of(pathKnown ? 405 : 404, "Not found", "No route for " + method + " " + path);
    }
}
