package com.lanretra.framework.network;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.lanretra.framework.GsonWrapper;

import java.io.UnsupportedEncodingException;

/**
 * API request whose JSON answer is parsed with Gson into the given class and handed to the
 * handler; the handler also gets the errors. Every request carries the tag
 * LanretraVolley.DEFAULT_TAG so that all of them can be cancelled at once.
 */
public class DefaultAPIRequest<T> extends Request<T> {

    private final Class<T> mClass;
    private final APIResponseHandler<T> mHandler;

    public DefaultAPIRequest(int method, String url, Class<T> clazz, APIResponseHandler<T> handler) {
        super(method, url, handler);
        mClass = clazz;
        mHandler = handler;
        setTag(LanretraVolley.DEFAULT_TAG);
    }

    /**
     * RequestQueue.add calls this before the request can be sent, so the handler hears onReady
     * first, on the queuing thread.
     */
    @Override
    public Request<?> setRequestQueue(RequestQueue requestQueue) {
        if (mHandler != null) {
            mHandler.onReady();
        }
        return super.setRequestQueue(requestQueue);
    }

    /**
     * GET answers are cached under their URL alone, the key the home cache helpers look them up
     * by; other methods keep the method in the key so they never share an entry with a GET.
     */
    @Override
    public String getCacheKey() {
        if (getMethod() == Method.GET) {
            return getOriginUrl();
        }
        return super.getCacheKey();
    }

    /**
     * The entry stored for this answer, from its cache headers. Subclasses change its lifetime,
     * so an entry is made even when the server asks not to cache.
     */
    protected Cache.Entry getCacheEntry(NetworkResponse response) {
        Cache.Entry entry = HttpHeaderParser.parseCacheHeaders(response);
        if (entry == null) {
            entry = new Cache.Entry();
            entry.data = response.data;
            entry.responseHeaders = response.headers;
        }
        return entry;
    }

    protected String getBodyText(NetworkResponse response) throws UnsupportedEncodingException {
        return new String(response.data, HttpHeaderParser.parseCharset(response.headers));
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        final Exception[] failure = new Exception[1];
        GsonWrapper gson = new GsonWrapper();
        gson.setGsonErrorHandler(new GsonWrapper.GsonErrorHandler() {
            @Override
            public void onFromJsonError(Exception e) {
                failure[0] = e;
            }
        });

        try {
            T result = gson.fromJson(getBodyText(response), mClass);
            if (failure[0] != null) {
                return Response.error(new ParseError(failure[0]));
            }
            return Response.success(result, getCacheEntry(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        if (mHandler != null) {
            mHandler.onResponse(response);
        }
    }
}
