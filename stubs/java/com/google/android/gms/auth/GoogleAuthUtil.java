// Stand-in for Google Play services' com.google.android.gms.auth.GoogleAuthUtil (not served by any registry).
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;
import java.util.UUID;

/**
 * Google's token service is not part of this build: a Google account on the device gets a token
 * made here, any other name none.
 */
public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope) throws IOException,
            GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            if (account.name.equals(accountName)) {
                // A fresh random id, not a Play services OAuth token.
                return UUID.randomUUID().toString();
            }
        }
        throw new GoogleAuthException("No Google account " + accountName + " for " + scope);
    }
}
