package com.lanretra.stub.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.lanretra.application.json.AuthJson;
import com.lanretra.application.json.CardJson;
import com.lanretra.application.json.PagingFeedJson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The server's rules that the app rests on, over plain HTTP at the app's local address, answers
 * read with the app's own json classes.
 */
public class ApiServerTest {
    private static final String BASE = "http://www.lvh.me:3000";
    private final Gson mGson = new Gson();
    private ApiServer mServer;
    private int mStatus;

    @Before
    public void setUp() throws IOException {
        mServer = ApiServer.start();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private String send(String method, String path, String contentType, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        mStatus = connection.getResponseCode();
        try (InputStream in = mStatus < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private AuthJson signUp(String name) throws IOException {
        return mGson.fromJson(send("POST", "/api/users/new?username=" + name + "&password=secret1&email=" + name
                + "%40example.com&time_zone=UTC&first_language=en", null, null), AuthJson.class);
    }

    @Test
    public void postedCardIsReadBackAndReachesTheFollowersHomeFeed() throws IOException {
        String alice = signUp("alice").token;
        String bob = signUp("bobby").token;
        int collection = mGson.fromJson(send("POST", "/api/collections?title=Cats&authentication_token=" + alice,
                null, null), CardJson.SimpleCollection.class).id;
        CardJson posted = mGson.fromJson(send("POST", "/api/cards?authentication_token=" + alice, "application/json",
                "{\"post\":{\"title\":\"Hello\",\"content\":\"A cat\",\"language_code\":\"en\",\"collection_ids\":["
                        + collection + "],\"taggings\":[1]}}"), CardJson.class);
        CardJson[] read = mGson.fromJson(send("GET", "/api/cards/" + posted.id, null, null), CardJson[].class);
        assertEquals("Hello", read[0].title);
        assertEquals("Cats", read[0].parties[0].getTitle());

        send("POST", "/api/collections/" + collection + "/followings?authentication_token=" + bob, null, null);
        PagingFeedJson feed = mGson.fromJson(send("GET", "/api/users/bobby/feed.json?apiver=v2&use_string_sequence=true"
                + "&authentication_token=" + bob, null, null), PagingFeedJson.class);
        assertEquals(posted.id, feed.data[0].id);
        assertEquals(String.valueOf(posted.id), feed.paging.before.sequence);
        synchronized (mServer.store()) {
            assertTrue(mServer.store().notifications.stream().anyMatch(n -> n.type.equals("collection_follow")));
        }
    }
}
