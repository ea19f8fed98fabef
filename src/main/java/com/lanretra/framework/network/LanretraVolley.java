/*
 * Builds the app's Volley request queues on top of an OkHttp-backed HTTP stack. `init` creates one
 * `OkHttpStack` and hands it to two started queues, so both share one OkHttp client and its
 * response cache. Each queue keeps its own disk cache in a separate subdirectory of the app cache
 * dir. The client is also exposed through a soft reference so other components can reuse it.
 * `init` must run before the getters, which read the static fields it sets.
 */
package com.lanretra.framework.network;

import android.content.Context;

import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.squareup.okhttp.HttpResponseCache;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.lanretra.framework.cache.CacheHelper;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class LanretraVolley {
    public static final String DEFAULT_TAG = "DefaultAPIRequest";
    public static String sStack;
    /**
     * Soft, so the garbage collector may clear it under memory pressure; callers of `getClient`
     * must cope with a null result and build their own client.
     */
    private static SoftReference<OkHttpClient> sClientRef;
    private static RequestQueue sHomeVolleyQueue;
    private static RequestQueue sVolleyQueue;

    public static OkHttpClient getClient() {
        return sClientRef.get();
    }

    public static RequestQueue getHomeQueue() {
        return sHomeVolleyQueue;
    }

    public static RequestQueue getQueue() {
        return sVolleyQueue;
    }

    /**
     * One stack instance feeds both queues, so the "volley" and "home" queues send requests
     * through the same `OkHttpClient` and the same "okhttp-cache" response cache.
     */
    public static void init(Context context) {
        OkHttpStack stack = new OkHttpStack(context);
        sStack = "OkHttp";
        sVolleyQueue = newRequestQueue(context, stack, "volley");
        sHomeVolleyQueue = newRequestQueue(context, stack, "home");
        sClientRef = new SoftReference<OkHttpClient>(stack.client);
    }

    /**
     * A null stack gets a fresh `OkHttpStack` with its own client. Every request is routed through
     * `RequestLoggingNetwork`, and the queue is started before it is returned, so callers can add
     * requests at once.
     */
    public static RequestQueue newRequestQueue(Context context, HttpStack stack, String cacheName) {
        if (stack == null) {
            stack = new OkHttpStack(context);
        }
        File rootCache = new File(context.getCacheDir(), cacheName);
        Network requestLoggingNetwork = new RequestLoggingNetwork(stack);
        RequestQueue queue = new RequestQueue(new DiskBasedCache(rootCache), requestLoggingNetwork);
        queue.start();
        return queue;
    }

    public static class OkHttpStack extends HurlStack {
        private final OkHttpClient client;

        public OkHttpStack(Context context) {
            this(context, new OkHttpClient());
        }

        public OkHttpStack(Context context, OkHttpClient client) {
            if (client == null) {
                throw new NullPointerException("Client must not be null.");
            }

            // Restricts the client to HTTP/1.1, so no other protocol is negotiated.
            ArrayList<Protocol> protocols = new ArrayList<Protocol>();
            protocols.add(Protocol.HTTP_11);
            client.setProtocols(protocols);

            // If the cache directory cannot be prepared, the IOException is swallowed and the
            // client keeps working without a response cache.
            try {
                File cacheDir = CacheHelper.createCacheDir(context, "okhttp-cache");
                long diskCacheSize = CacheHelper.calculateDiskCacheSize(cacheDir);
                client.setResponseCache(new HttpResponseCache(cacheDir, diskCacheSize));
            } catch (IOException e) {
            }

            this.client = client;
        }

        protected HttpURLConnection createConnection(URL url) throws IOException {
            return client.open(url);
        }
    }
}
