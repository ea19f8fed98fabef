package com.lanretra.application.add_card.link;

import android.content.Context;

import com.lanretra.application.common.network.APIURLBuilder;
import com.lanretra.application.json.SiteInfoJson;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.DefaultAPIRequest;

/**
 * GET /api/site_info?url=...: the server reads the page and answers its title, description,
 * host and the images and videos it holds.
 */
public class SiteInfoRequest extends DefaultAPIRequest<SiteInfoJson> {

    /**
     * Private so that requests are only made through newRequest, which builds the URL.
     */
    private SiteInfoRequest(String url, APIResponseHandler<SiteInfoJson> handler) {
        super(Method.GET, url, SiteInfoJson.class, handler);
    }

    /**
     * The page URL travels as the single "url" query parameter, and the handler receives the
     * parsed SiteInfoJson.
     */
    public static SiteInfoRequest newRequest(Context context, String pageUrl, APIResponseHandler<SiteInfoJson> handler) {
        APIURLBuilder builder = new APIURLBuilder(context);
        builder.path("/api/site_info");
        builder.appendParam("url", pageUrl);
        return new SiteInfoRequest(builder.toString(), handler);
    }
}
