// Stand-in for Google Play services' com.google.android.gms.auth.GoogleAuthException (not served by any registry).
package com.google.android.gms.auth;

/**
 * Thrown when no OAuth token can be had for an account.
 */
public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
