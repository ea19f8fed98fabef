/*
 * Groups the authentication entries for the three linked social networks, one field each.
 */
package com.lanretra.application.json;

public class AuthenticationsJson {

    public SNSAuthJson facebook;
    public SNSAuthJson twitter;
    public SNSAuthJson google_oauth2;

}
