/*
 * Handles Viki video pages: the id is the number before the "v" in the last path segment, and the
 * thumbnail is scraped from the page through `VikiInfoRequest`.
 */
package com.lanretra.framework.video_url;

import android.net.Uri;

import com.android.volley.VolleyError;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.LanretraVolley;

public class VikiUrl extends VideoUrl {

    @Override
    public String getProvider() {
        return "viki";
    }

    @Override
    protected String getValidationCheckExpression() {
        return "(https?://)?(www\\.)?viki\\.com/videos/[\\d]+v.*";
    }

    @Override
    protected void loadThumbnail() {
        // Volley delivers responses on the main thread, so the plain raise methods are called here
        // rather than the UI-thread variants.
        LanretraVolley.getQueue().add(VikiInfoRequest.newInstance(mUrl, new APIResponseHandler<String>() {
            @Override
            public void onErrorResponse(VolleyError e) {
                super.onErrorResponse(e);

                raiseThumbnailLoadFail();
            }

            @Override
            public void onResponse(String response) {
                super.onResponse(response);

                raiseThumbnailLoadComplete(response);
            }
        }));
    }

    @Override
    protected String parseVideoId() {
        try {
            Uri uri = Uri.parse(mUrl);
            // Example: last segment "1234v-title" gives "1234"; any parse exception yields null.
            String videoId = uri.getLastPathSegment();
            return videoId.replaceAll("v.*", "");
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void setUrl(String url) {
        if (url.startsWith("http://viki")) {
            url = url.replaceFirst("http://viki", "http://www.viki");
        } else if (url.startsWith("viki")) {
            url = url.replaceFirst("viki", "www.viki");
        }

        super.setUrl(url);
    }
}
