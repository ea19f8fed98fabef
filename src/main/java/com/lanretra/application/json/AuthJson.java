/*
 * Holds the authentication response for a signed-in user. It extends the user fields with a
 * session token, account and sign-up flags, linked social network tokens, and an optional list of
 * error strings.
 */
package com.lanretra.application.json;

public class AuthJson extends UserJson {

    public String token;
    public String created_at;
    public boolean admin;
    public boolean use_notification;
    public String finished_sign_up_step;

    public String facebook_token;
    public String twitter_token;
    public String google_plus_token;
    public boolean use_facebook_og_actions;
    public String email;
    public boolean mobile_posting_enabled;
    public int mobile_posting_invitation_tickets_count;

    public String[] error;

    /**
     * Appends each error right after the token, with no separator after the token and a trailing
     * comma after each error, so errors {"a","b"} give "Token: " + token + "a,b,".
     */
    public String toString() {
        String ret = "Token: " + token;
        if (error != null) {
            for (String err : error) {
                ret += (err + ",");
            }
        }
        return ret;
    }
}
