/*
 * GET request to the Vimeo v2 video API for one id. It asks `DefaultAPIRequest` to parse the body
 * as an array of `VimeoInfoJson`. Instances come only from `newRequest`, which inserts the id into
 * the path.
 */
package com.lanretra.framework.video_url;

import com.android.volley.Request;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.DefaultAPIRequest;

public class VimeoInfoRequest extends DefaultAPIRequest<VimeoInfoJson[]> {

    private VimeoInfoRequest(String url, APIResponseHandler<VimeoInfoJson[]> responseListener) {
        super(Request.Method.GET, url, VimeoInfoJson[].class, responseListener);
    }

    public static VimeoInfoRequest newRequest(String id, APIResponseHandler<VimeoInfoJson[]> responseListener) {
        return new VimeoInfoRequest(String.format("http://vimeo.com/api/v2/video/%s.json", id), responseListener);
    }
}
