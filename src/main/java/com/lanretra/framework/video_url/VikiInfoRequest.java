/*
 * Volley request that downloads a video page as text and reduces it to the content of its og:image
 * meta tag. The same handler object receives both the parsed string and any error.
 */
package com.lanretra.framework.video_url;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.lanretra.framework.network.APIResponseHandler;

import java.io.IOException;

public class VikiInfoRequest extends Request<String> {

    private final Response.Listener<String> mListener;

    /**
     * Creates a new request with the given method.
     *
     * @param method        the request {@link Method} to use
     * @param url           URL to fetch the string at
     * @param errorListener handler for both the response and errors
     */
    public VikiInfoRequest(int method, String url, APIResponseHandler<String> errorListener) {
        super(method, url, errorListener);

        // The handler doubles as the success listener; `deliverResponse` calls it with the
        // extracted thumbnail URL.
        mListener = errorListener;
    }

    public static VikiInfoRequest newInstance(String url, APIResponseHandler<String> responseListener) {
        return new VikiInfoRequest(Method.GET, url, responseListener);
    }

    @Override
    protected void deliverResponse(String response) {
        mListener.onResponse(response);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        try {
            String parsed;
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            parsed = parsed.replaceFirst("<!.*DOCTYPE.*>\\s*", "").replaceFirst("<body(\\s|\\S)*</body>", "")
                           .replaceAll("<!--.*-->", "").replaceAll("<!--\\[if lt(\\s|\\S)*<!\\[endif\\]-->", "")
                           .replaceAll("(\\s|\\S)*(<meta.*property\\s*=\\s*\"og:image\".*content=\")", "")
                           .replaceAll("\"(\\s|\\S)*", "");
            return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
        } catch (IOException e) {
            return Response.error(new ParseError(e));
        } catch (NullPointerException e) {
            return Response.error(new ParseError(e));
        }
    }
}
