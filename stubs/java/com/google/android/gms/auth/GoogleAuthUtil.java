// Stand-in for Google Play services' com.google.android.gms.auth.GoogleAuthUtil (not served by any registry).
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

/**
 * Google's token service is not part of this build, so no account gets a token here.
 */
public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope) throws IOException,
            GoogleAuthException {
        throw new GoogleAuthException("No Google token service for " + accountName + " (" + scope + ")");
    }
}
