package com.lanretra.framework.network;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;

import java.io.UnsupportedEncodingException;

/**
 * API request whose answer needs no parsing: the handler gets the body as text.
 */
public class LanretraAPISimpleRequest extends DefaultAPIRequest<Object> {

    public LanretraAPISimpleRequest(int method, String url, APIResponseHandler<Object> handler) {
        super(method, url, Object.class, handler);
    }

    @Override
    protected Response<Object> parseNetworkResponse(NetworkResponse response) {
        try {
            return Response.success((Object) getBodyText(response), getCacheEntry(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        }
    }
}
