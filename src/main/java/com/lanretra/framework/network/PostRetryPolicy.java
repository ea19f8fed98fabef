package com.lanretra.framework.network;

import com.android.volley.DefaultRetryPolicy;

/**
 * Retry policy for requests that change data on the server: a longer wait and no second attempt,
 * so a slow answer never makes the same change twice.
 */
public class PostRetryPolicy extends DefaultRetryPolicy {

    public static final int TIMEOUT_MS = 10 * 1000;

    public PostRetryPolicy() {
        super(TIMEOUT_MS, 0, 1f);
    }
}
