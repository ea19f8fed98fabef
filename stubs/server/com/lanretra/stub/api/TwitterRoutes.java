// A stand-in for Twitter's OAuth server (api.twitter.com/oauth), which twitter4j is pointed at by twitter4j.properties.
package com.lanretra.stub.api;

import com.lanretra.stub.api.Store.Auth;

import java.nio.charset.StandardCharsets;

/**
 * POST /oauth/request_token hands out a request token; POST /oauth/access_token trades the
 * verifier that Twitter's sign-in page gave back for the signed-in account's access token, user id
 * and screen name (Store.twitterSignIns). Twitter's answers are form-encoded.
 */
class TwitterRoutes {

    static void register(ApiServer server) {
        server.on("POST", "/oauth/request_token", call -> form("oauth_token=request-" + Store.newToken()
                + "&oauth_token_secret=" + Store.newToken() + "&oauth_callback_confirmed=true"));
        server.on("POST", "/oauth/access_token", call -> {
            // Unlike Twitter, only the verifier is checked, not the request token or the
            // signature.
            Auth account = call.store.twitterSignIns.get(call.param("oauth_verifier"));
            if (account == null) {
                throw ApiError.of(401, "Twitter", "Invalid or expired verifier.");
            }
            return form("oauth_token=" + account.uid + "-" + Store.newToken() + "&oauth_token_secret="
                    + Store.newToken() + "&user_id=" + account.uid + "&screen_name=" + account.name);
        });
    }

    private static ApiServer.Raw form(String body) {
        return new ApiServer.Raw("application/x-www-form-urlencoded", body.getBytes(StandardCharsets.UTF_8));
    }
}
