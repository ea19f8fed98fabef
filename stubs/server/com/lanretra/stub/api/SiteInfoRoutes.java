// A stand-in for the app's API server: reading a web page for a card's link.
package com.lanretra.stub.api;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * GET /api/site_info?url=... fetches the page and answers it as SiteInfoJson: source_url,
 * source_host, source_title (og:title or the title tag), source_description (og:description or
 * the description meta tag), image_urls (og:image, then the img tags) and video_urls (og:video).
 */
class SiteInfoRoutes {
    private static final Pattern TITLE = Pattern.compile("<title[^>]*>([^<]*)</title>", Pattern.CASE_INSENSITIVE);
    private static final Pattern META = Pattern.compile("<meta\\s[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern IMG = Pattern.compile("<img\\s[^>]*src=[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTRIBUTE = Pattern.compile("(\\w[\\w:-]*)=[\"']([^\"']*)[\"']");

    static void register(ApiServer server) {
        server.on("GET", "/api/site_info", SiteInfoRoutes::siteInfo);
    }

    private static Object siteInfo(Call call) {
        String address = call.param("url");
        if (address == null || address.isEmpty()) {
            throw ApiError.of(422, "Link", "The link is empty.");
        }
        if (!address.matches("(?i)https?://.*")) {
            address = "http://" + address;
        }
        URL url;
        String html;
        try {
            url = new URL(address);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream()) {
                html = new String(in.readNBytes(1 << 20), StandardCharsets.UTF_8);
            }
            url = connection.getURL();
        } catch (IOException e) {
            throw ApiError.of(422, "Link", "The page could not be read.");
        }

        String title = null, description = null, video = null;
        Set<String> images = new LinkedHashSet<String>();
        Matcher meta = META.matcher(html);
        while (meta.find()) {
            String key = null, content = null;
            Matcher attribute = ATTRIBUTE.matcher(meta.group());
            while (attribute.find()) {
                String name = attribute.group(1).toLowerCase();
                if (name.equals("property") || name.equals("name")) key = attribute.group(2).toLowerCase();
                if (name.equals("content")) content = attribute.group(2);
            }
            if (key == null || content == null) continue;
            if (key.equals("og:title")) title = content;
            if (key.equals("og:description") || (key.equals("description") && description == null)) description = content;
            if (key.equals("og:image")) images.add(absolute(url, content));
            if (key.equals("og:video")) video = absolute(url, content);
        }
        Matcher titleTag = TITLE.matcher(html);
        if (title == null && titleTag.find()) {
            title = titleTag.group(1).trim();
        }
        Matcher img = IMG.matcher(html);
        while (img.find()) {
            images.add(absolute(url, img.group(1)));
        }
        return Views.obj("source_url", url.toString(), "source_host", url.getHost(),
                "source_title", title, "source_description", description,
                "image_urls", images.toArray(new String[0]),
                "video_urls", video == null ? new String[0] : new String[]{video});
    }

    private static String absolute(URL base, String link) {
        try {
            return new URL(base, link).toString();
        } catch (IOException e) {
            return link;
        }
    }
}
