/*
 * Runs the card screen's link passes over plain text and checks the URLSpans they leave: one for
 * each mention, mail address, web url and store link. It also checks what clicking those spans
 * posts on the app's event bus.
 */
package com.lanretra.application.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.Patterns;
import android.widget.TextView;

import com.lanretra.application.common.LanretraUrl;
import com.lanretra.application.events.activity_events.ShowWebViewEvent;
import com.lanretra.framework.LanretraEventBus;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Links in card, comment and message text, made as the card screen makes them.
 */
@RunWith(RobolectricTestRunner.class)
public class LanretraLinkifyTest {

    /**
     * Mentions are linked first, then mail addresses, web urls and store links, each pass using
     * the card style. The spans are sorted by where they start, so the expected arrays follow the
     * text from left to right whatever order the passes added them in.
     */
    private static URLSpan[] linkify(String text) {
        Context context = RuntimeEnvironment.getApplication();
        TextView view = new TextView(context);
        view.setText(text);
        LanretraLinkify.addUserLinks(view);
        LanretraLinkify.TextStyle style = LanretraLinkify.TextStyle.createCardShowLinkStyle(context);
        LanretraLinkify.addLinks(view, Patterns.EMAIL_ADDRESS, "mailto:", style);
        LanretraLinkify.addLinks(view, Patterns.WEB_URL, "webview:", style);
        LanretraLinkify.addLinks(view, LanretraLinkify.LanretraPatterns.PLAY_STORE, "webview:", style);
        Spanned linked = (Spanned) view.getText();
        URLSpan[] spans = linked.getSpans(0, linked.length(), URLSpan.class);
        Arrays.sort(spans, Comparator.comparingInt(linked::getSpanStart));
        return spans;
    }

    private static String[] urls(URLSpan[] spans) {
        String[] urls = new String[spans.length];
        for (int i = 0; i < spans.length; i++) {
            urls[i] = spans[i].getURL();
        }
        return urls;
    }

    @Test
    public void mentionsMailAndWebLinksEachGetOneLink() {
        // The mail address gets only its mailto link and no web link, and the market url is linked
        // once, with the webview prefix.
        assertArrayEquals(new String[]{"lanretra://users/bob", "mailto:bob@example.com", "webview:www.example.com/cats",
                        "webview:http://example.org", "webview:market://details?id=com.example.app"},
                urls(linkify("@bob wrote to bob@example.com about www.example.com/cats, http://example.org and "
                        + "market://details?id=com.example.app")));
    }

    @Test
    public void mentionAndWebLinksOpenInTheApp() {
        final List<String> opened = new ArrayList<String>();
        // An anonymous subscriber records each url the clicks post. It is unregistered in finally
        // so that a failing click does not leave it on the shared bus for later tests.
        Object webViews = new Object() {
            @Subscribe
            public void onShowWebView(ShowWebViewEvent event) {
                opened.add(event.url);
            }
        };
        LanretraEventBus.getInstance().register(webViews);
        try {
            URLSpan[] spans = linkify("@bob likes www.example.com/cats");
            TextView widget = new TextView(RuntimeEnvironment.getApplication());
            spans[0].onClick(widget);
            spans[1].onClick(widget);
        } finally {
            LanretraEventBus.getInstance().unregister(webViews);
        }
        // The web link's event carries the url without its webview prefix. The mention keeps its
        // full app link, which parses back to the mentioned user.
        assertEquals(Arrays.asList("lanretra://users/bob", "www.example.com/cats"), opened);
        LanretraUrl user = LanretraUrl.parse(opened.get(0));
        assertEquals(LanretraUrl.Type.USER, user.getSourceType());
        assertEquals("bob", user.getSourceId());
    }
}
