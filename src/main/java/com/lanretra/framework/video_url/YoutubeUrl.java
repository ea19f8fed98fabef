/*
 * Handles YouTube and youtu.be URLs. The id is looked up from the "v" query parameter, then a
 * regex over the known path forms, then the last path segment of a youtu.be link. The thumbnail
 * URL is built straight from the id with no network call.
 */
package com.lanretra.framework.video_url;

import android.net.Uri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YoutubeUrl extends VideoUrl {

    public YoutubeUrl() {
    }

    public YoutubeUrl(String url) {
        super(url);
    }

    private String parseYoutubeVideoId(String url) {
        if (url != null && url.trim().length() > 0 && url.startsWith("http")) {

            Pattern p = Pattern.compile("^.*((youtu.be\\/)|(v\\/)|(\\/u\\/w\\/)|(embed\\/)|(watch\\?))\\??v?=?([^#\\&\\?]*).*", Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(url);

            if (m.matches()) {
                String id = m.group(7);
                if (id != null && id.length() == 11) {
                    return id;
                } else if (id != null && id.length() == 10) {
                    return "v" + id;
                }
            }
        }

        return null;
    }

    @Override
    public String getProvider() {
        return "youtube";
    }

    @Override
    protected String getValidationCheckExpression() {
        return "(https?://)?(((www|m)\\.)?youtube|youtu\\.be).*(v=|/).*";
    }

    @Override
    protected void loadThumbnail() {
        // Completes synchronously on the caller's thread.
        raiseThumbnailLoadComplete(String.format("http://img.youtube.com/vi/%s/hqdefault.jpg", getId()));
    }

    @Override
    protected String parseVideoId() {
        String youtubeUrl = new String(mUrl);

        if (youtubeUrl != null && youtubeUrl.length() > 0) {
            if (youtubeUrl.contains("youtube") && youtubeUrl.contains("/#")) {
                youtubeUrl = youtubeUrl.replaceAll("/#", "sharp");
            }

            Uri uri = Uri.parse(youtubeUrl);

            String videoId = uri.getQueryParameter("v");
            if (videoId == null) {
                videoId = parseYoutubeVideoId(youtubeUrl);
            }
            if (videoId == null) {
                if ("youtu.be".equals(uri.getHost())) {
                    videoId = uri.getLastPathSegment();
                }
            }
            return videoId;
        }

        return null;
    }
}
