/*
 * Handles Vimeo URLs: the id is the last path segment, and the thumbnail comes from the v2 video
 * API. The first array element's large thumbnail is used.
 */
package com.lanretra.framework.video_url;

import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.LanretraVolley;

public class VimeoUrl extends VideoUrl {

    public VimeoUrl() {
    }

    public VimeoUrl(String url) {
        super(url);
    }

    @Override
    public String getProvider() {
        return "vimeo";
    }

    @Override
    protected String getValidationCheckExpression() {
        return "(https?://)?(((www)\\.|(player)\\.)?vimeo).*";
    }

    @Override
    protected void loadThumbnail() {
        // Without an id no request is sent, and failure is reported synchronously on the caller's
        // thread.
        if (TextUtils.isEmpty(getId())) {
            raiseThumbnailLoadFail();
            return;
        }
        
        LanretraVolley.getQueue()
                .add(VimeoInfoRequest.newRequest(getId(), new APIResponseHandler<VimeoInfoJson[]>() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        super.onErrorResponse(e);

                        raiseThumbnailLoadFail();
                    }

                    @Override
                    public void onResponse(VimeoInfoJson[] value) {
                        super.onResponse(value);

                        // The API returns an array; a null or empty one counts as failure,
                        // otherwise only the first element is read.
                        if (value == null || value.length == 0) {
                            raiseThumbnailLoadFail();
                        } else {
                            raiseThumbnailLoadComplete(value[0].thumbnail_large);
                        }
                    }
                }));
    }

    @Override
    protected String parseVideoId() {
        try {
            Uri uri = Uri.parse(mUrl);
            return uri.getLastPathSegment();
        } catch (Exception e) {
            return null;
        }
    }
}
