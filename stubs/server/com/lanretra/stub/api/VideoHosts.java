// A stand-in for the video hosts the card form reads thumbnails from: YouTube's image host, Vimeo's
// video API, and Viki's and Tudou's video pages. Video hosts are not rebuilt: an HTTP server on
// 127.0.0.1:80 answers each path only as the app's video classes read it.
package com.lanretra.stub.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers by the request's host, for the videos of the data file's "videos":
 * img.youtube.com/vi/{id}/hqdefault.jpg is the thumbnail; vimeo.com/api/v2/video/{id}.json a
 * list whose entry's thumbnail_large is it; www.viki.com/videos/{id}v... a page with its og:image
 * meta; www.tudou.com/v/{id} a redirect whose Location carries it as snap_pic. The thumbnails of
 * the last three are /thumbnails/{id}.png on their host. A video it does not hold gets 404, or an
 * empty list from Vimeo.
 */
class VideoHosts {
    static final int PORT = 80;
    private static final Pattern YOUTUBE = Pattern.compile("/vi/([^/]+)/hqdefault\\.jpg");
    private static final Pattern VIMEO = Pattern.compile("/api/v2/video/([^/]+)\\.json");
    private static final Pattern VIKI = Pattern.compile("/videos/(\\d+)v.*");
    private static final Pattern TUDOU = Pattern.compile("/v/([^/]+)");
    private static final Pattern THUMBNAIL = Pattern.compile("/thumbnails/([^/]+)\\.png");
    private static final Map<String, String> PROVIDERS = Map.of("img.youtube.com", "youtube",
            "vimeo.com", "vimeo", "www.viki.com", "viki", "www.tudou.com", "tudou");

    private final Map<String, List<String>> mVideos;
    private final byte[] mThumbnail;
    private final HttpServer mServer;

    VideoHosts(Store store) throws IOException {
        mVideos = store.data.videos;
        mThumbnail = Store.solidImage(Color.decode("#5B7DB1")).bytes;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        mServer.createContext("/", this::answer);
    }

    void start() {
        mServer.start();
    }

    void stop() {
        mServer.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String provider = PROVIDERS.get(host);
        String path = exchange.getRequestURI().getPath();
        String id;
        if ((id = heldVideo(provider, null, THUMBNAIL, path)) != null
                || (id = heldVideo(provider, "youtube", YOUTUBE, path)) != null) {
            // This answers YouTube's hqdefault.jpg with a PNG, while YouTube's image host serves a
            // JPEG.
            send(exchange, 200, "image/png", mThumbnail);
        } else if ((id = heldVideo(provider, "vimeo", VIMEO, path)) != null) {
            String list = "[{\"thumbnail_large\":\"" + thumbnail(host, id) + "\"}]";
            send(exchange, 200, "application/json", list.getBytes(StandardCharsets.UTF_8));
        } else if ("vimeo".equals(provider) && VIMEO.matcher(path).matches()) {
            send(exchange, 200, "application/json", "[]".getBytes(StandardCharsets.UTF_8));
        } else if ((id = heldVideo(provider, "viki", VIKI, path)) != null) {
            String page = "<!DOCTYPE html>\n<html>\n<head>\n<title>Viki video " + id + "</title>\n"
                    + "<meta property=\"og:image\" content=\"" + thumbnail(host, id) + "\">\n"
                    + "</head>\n<body></body>\n</html>\n";
            send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        } else if ((id = heldVideo(provider, "tudou", TUDOU, path)) != null) {
            exchange.getResponseHeaders().set("Location", "http://www.tudou.com/player?iid=" + id
                    + "&snap_pic=" + URLEncoder.encode(thumbnail(host, id), "UTF-8"));
            send(exchange, 302, "text/plain", new byte[0]);
        } else {
            send(exchange, 404, "text/plain", ("Not found: " + host + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The video id the path names, if the host is the given provider's (any, for null) and holds it; else null. */
    private String heldVideo(String provider, String expected, Pattern pattern, String path) {
        if (provider == null || expected != null && !expected.equals(provider)) {
            return null;
        }
        Matcher matcher = pattern.matcher(path);
        return matcher.matches() && mVideos.get(provider).contains(matcher.group(1)) ? matcher.group(1) : null;
    }

    private static String thumbnail(String host, String id) {
        return "http://" + host + "/thumbnails/" + id + ".png";
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
