/*
 * Checks LanretraUrl.parse against app links, the web urls LanretraUrl itself builds, KakaoTalk
 * links and Vimeo pages, comparing the source type and id that each one parses to.
 */
package com.lanretra.application.common;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanretraUrlTest {

    /**
     * The url doubles as the assertion message, so a failure names the input that parsed wrongly.
     */
    private static void assertParsed(LanretraUrl.Type type, String id, String url) {
        LanretraUrl parsed = LanretraUrl.parse(url);
        assertEquals(url, type, parsed.getSourceType());
        assertEquals(url, id, parsed.getSourceId());
    }

    @Test
    public void appLinkGivesTypeIdAndParameters() {
        LanretraUrl url = LanretraUrl.parse("lanretra://cards/15?src=push");
        assertEquals(LanretraUrl.Type.CARD, url.getSourceType());
        // The numeric id comes back as a number, and the query parameter survives parsing.
        assertEquals(15, url.getSourceIdNum());
        assertEquals("push", url.getQueryParameter("src"));
        // The intent carries the link unchanged as its data.
        assertEquals("lanretra://cards/15?src=push", url.getIntent().getData().toString());
    }

    @Test
    public void webUrlsTheAppMakesParseBackToWhatTheyShow() {
        assertParsed(LanretraUrl.Type.CARD, "15", new LanretraUrl(LanretraUrl.Type.CARD, 15).getWebUrl().toString());
        assertParsed(LanretraUrl.Type.COLLECTION, "9", new LanretraUrl(LanretraUrl.Type.COLLECTION, 9).getWebUrl().toString());
        assertParsed(LanretraUrl.Type.INTEREST, "cats", new LanretraUrl(LanretraUrl.Type.INTEREST, "cats").getWebUrl().toString());
        assertParsed(LanretraUrl.Type.USER, "alice", new LanretraUrl(LanretraUrl.Type.USER, "alice").getWebUrl().toString());
        // A type built with no id parses back with the id "0".
        assertParsed(LanretraUrl.Type.BEST_COLLECTIONS, "0",
                new LanretraUrl(LanretraUrl.Type.BEST_COLLECTIONS).getWebUrl().toString());
        // A link goes out through the redirect page and comes back whole.
        String link = "http://example.com/a?b=1&c=2";
        assertParsed(LanretraUrl.Type.LINK, link, new LanretraUrl(LanretraUrl.Type.LINK, link).getWebUrl().toString());
        // Shared card pages carry a title after the id.
        assertParsed(LanretraUrl.Type.CARD, "15", "m.lanretra.net/posts/15-a-cat");
        // A bare site url has no card or collection path, so it stays a plain LINK.
        assertParsed(LanretraUrl.Type.LINK, "http://www.lanretra.net", "http://www.lanretra.net");
    }

    @Test
    public void kakaoLinksOpenTheUrlTheyWrap() {
        assertParsed(LanretraUrl.Type.COLLECTION, "9", "kakao1234://kakaolink?lanretra_url="
                + Uri.encode("http://www.lanretra.net/collections/9?shsrc=ka"));
        // Without the wrapped parameter, the link falls back to the site's home url as a LINK.
        assertParsed(LanretraUrl.Type.LINK, "http://www.lanretra.net", "kakao1234://kakaolink");
    }

    @Test
    public void vimeoLinksKeepTheVideoId() {
        assertParsed(LanretraUrl.Type.VIMEO, "76979871", "https://vimeo.com/76979871");
        // The page url and the player url both give the same video id.
        assertParsed(LanretraUrl.Type.VIMEO, "76979871", "http://player.vimeo.com/video/76979871");
    }
}
