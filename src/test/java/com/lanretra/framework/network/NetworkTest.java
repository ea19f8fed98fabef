/*
 * Sends the app's API requests through LanretraService to a test server and checks the parsed json
 * answers, the comment rows kept in the content provider, error answers, and a comment sent while
 * the server is busy. setUp signs up alice and posts one card through the app's own request, and
 * every test works on that card. request() hands a request to the service and then blocks on the
 * Answer the request was built with, so it returns only once a response or an error has reached
 * that handler. send() bypasses the app and calls the API directly over HttpURLConnection with
 * alice's token, changing server data the way another client would.
 */
package com.lanretra.framework.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.database.Cursor;

import com.google.gson.Gson;
import com.lanretra.application.add_card.PostCardRequest;
import com.lanretra.application.card.CardRequest;
import com.lanretra.application.common.feed.AbsCardFeeder;
import com.lanretra.application.home.feed.HomeFeedRequest;
import com.lanretra.application.json.PagingFeedJson;
import com.lanretra.application.card.comment.AddCommentRequest;
import com.lanretra.application.card.comment.CommentsRequest;
import com.lanretra.application.common.network.APIURLBuilder;
import com.lanretra.application.common.network.LanretraErrorResponse;
import com.lanretra.application.common.network.LikeCardRequest;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.json.AuthJson;
import com.lanretra.application.json.CardJson;
import com.lanretra.application.json.CommentJson;
import com.lanretra.application.json.PostCardJson;
import com.lanretra.application.service.LanretraService;
import com.lanretra.stub.api.ApiServer;
import com.lanretra.test.TestSupport;
import com.lanretra.test.TestSupport.Answer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The app's requests, sent as the app sends them, against the API stand-in: answers parsed into
 * the json classes, error answers and the retry policy of changes (requests made offline:
 * LanretraServiceTest).
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private ApiServer mServer;
    /**
     * Alice's auth; its token signs the direct calls made by send.
     */
    private AuthJson mAlice;
    /**
     * Id the server gave the card posted in setUp.
     */
    private int mCardId;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startServer();
        mAlice = TestSupport.signUp("alice");
        PostCardJson post = new PostCardJson();
        post.title = "Hello";
        post.content = "A cat";
        post.language_code = "en";
        Answer<CardJson> posted = new Answer<CardJson>();
        // Blocks until the post is answered, then takes the new card's id from the parsed
        // CardJson.
        mCardId = request(PostCardRequest.newRequest(mContext, post, posted), posted).response.id;
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    private String send(String method, String path, String json) throws IOException {
        // The token goes in the query string, joined with & when the path already carries a query
        // (as the comment posts do) and with ? otherwise.
        HttpURLConnection connection = (HttpURLConnection) new URL(APIURLBuilder.LOCAL_API_PATH + path
                + (path.contains("?") ? "&" : "?") + "authentication_token=" + mAlice.token).openConnection();
        connection.setRequestMethod(method);
        // A JSON body is written only when one is given; a null json sends the request with no
        // body.
        if (json != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getInputStream throws IOException on an error status, so an error answer fails the test
        // that called send.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static <T> Answer<T> request(DefaultAPIRequest<T> request, Answer<T> answer) throws Exception {
        // The service sends the request; the result is read from the Answer once await returns.
        LanretraService.getLanretraService().request(request);
        return answer.await();
    }

    private CardJson loadCard() throws Exception {
        Answer<CardJson[]> answer = new Answer<CardJson[]>();
        // The card endpoint answers with an array; the card asked for is its first element.
        return request(CardRequest.newRequest(mContext, mCardId, answer), answer).response[0];
    }

    private List<Integer> commentRows() {
        List<Integer> ids = new ArrayList<Integer>();
        // Reads column 0 of each stored comment row for the card, in the provider's order, as the
        // comment id.
        try (Cursor cursor = mContext.getContentResolver().query(LanretraProvider.getCommentListUri(mCardId),
                null, null, null, null)) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getInt(0));
            }
        }
        return ids;
    }

    @Test
    public void postedCardComesBackInTheFeedAndWithItsCommentsAsJsonClasses() throws Exception {
        List<Integer> posted = new ArrayList<Integer>();
        for (int i = 1; i <= 7; i++) {
            // Seven comments posted directly, c1 to c7; their ids are kept in posting order.
            posted.add(new Gson().fromJson(send("POST", "/api/cards/" + mCardId + "/comments/new?content=c" + i, null),
                    CommentJson.class).id);
        }

        AbsCardFeeder.CardFeedParams params = new AbsCardFeeder.CardFeedParams();
        params.userName = mAlice.username;
        params.filter = "home";
        Answer<PagingFeedJson> feed = new Answer<PagingFeedJson>();
        request(HomeFeedRequest.newRequest(mContext, params, feed), feed);
        // Alice's only card heads her home feed.
        assertEquals(mCardId, feed.response.data[0].id);

        CardJson card = loadCard();
        assertEquals("Hello", card.title);
        assertEquals(7, card.comments_count);
        assertEquals("c7", card.comments[0].content);
        // The card brings the newest five, listed oldest first.
        assertEquals(posted.subList(2, 7), commentRows());

        Answer<CommentJson[]> older = new Answer<CommentJson[]>();
        // Asks for the comments older than the oldest stored row. The card brought five of seven,
        // so 2 remain, and once they are stored all seven ids appear oldest first.
        request(CommentsRequest.newRequest(mContext, mCardId, commentRows().get(0), older), older);
        assertEquals(2, older.response.length);
        assertEquals(posted, commentRows());
    }

    @Test
    public void errorAnswerReachesTheHandlerWithTheServersMessageAndUndoesTheLike() throws Exception {
        // Loading the card first gives the provider a row for it, which the like marks and the
        // failure must undo.
        loadCard();
        // Deleted on the server behind the app's back, so the like gets a 404 answer.
        send("DELETE", "/api/cards/" + mCardId, null);

        Answer<CardJson> like = new Answer<CardJson>();
        request(LikeCardRequest.newRequest(mContext, mCardId, like), like);
        assertEquals(404, like.error.networkResponse.statusCode);
        // The error body is parsed into the server's title and message.
        LanretraErrorResponse error = LanretraErrorResponse.parse(like.error.networkResponse);
        assertEquals("Not found", error.getTitle());
        assertEquals("The card was not found.", error.getMessage());
        assertFalse(LanretraProvider.getCard(mCardId).liked);
    }

    @Test
    public void commentWaitsForASlowServerAndIsPostedOnce() throws Exception {
        loadCard();
        // The server holds its store for 3 s: longer than a request's default timeout.
        CountDownLatch held = new CountDownLatch(1);
        // This thread takes the store's monitor and holds it for 3 s; the latch lets the test send
        // its request only once the lock is held.
        new Thread(() -> {
            synchronized (mServer.store()) {
                held.countDown();
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }).start();
        held.await();

        Answer<CommentJson> answer = new Answer<CommentJson>();
        // Sent while the server is blocked; the test expects one answer and one stored comment,
        // with no duplicate from a retry.
        request(AddCommentRequest.newRequest(mContext, mCardId, "Hi", answer), answer);
        assertEquals("Hi", answer.response.content);
        synchronized (mServer.store()) {
            assertEquals(1, mServer.store().comments.size());
        }
        // The provider keeps only that comment, under the id the server gave it.
        List<CommentJson> shown = LanretraProvider.getRecentCommentList(mCardId);
        assertEquals(1, shown.size());
        assertEquals(answer.response.id, shown.get(0).id);
    }
}
