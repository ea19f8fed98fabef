package com.lanretra.framework.network;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;

/**
 * Callbacks of one API request: onReady when the request is handed to a queue, then onResponse
 * or onErrorResponse. A handler built around another passes every callback on to it, so a
 * subclass that calls super reaches the wrapped handler. The context is held weakly and may be
 * gone by the time the server answers.
 */
public class APIResponseHandler<T> implements Response.Listener<T>, Response.ErrorListener {

    private final WeakReference<Context> mContextRef;
    private final APIResponseHandler<T> mHandler;

    public APIResponseHandler() {
        this(null, null);
    }

    public APIResponseHandler(Context context) {
        this(context, null);
    }

    public APIResponseHandler(Context context, APIResponseHandler<T> handler) {
        mContextRef = new WeakReference<Context>(context);
        mHandler = handler;
    }

    public Context getContext() {
        return mContextRef.get();
    }

    /**
     * Called on the thread that queues the request, before it is sent; again each time the same
     * request is queued.
     */
    public void onReady() {
        if (mHandler != null) {
            mHandler.onReady();
        }
    }

    @Override
    public void onResponse(T response) {
        if (mHandler != null) {
            mHandler.onResponse(response);
        }
    }

    /**
     * An answer with an error status arrives with error.networkResponse holding the status code,
     * headers and body; a timeout or a lost connection has no networkResponse.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        if (mHandler != null) {
            mHandler.onErrorResponse(error);
        }
    }
}
