package com.lanretra.application.helper;

import android.content.Context;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.lanretra.android.R;
import com.lanretra.application.common.LanretraConstant;
import com.lanretra.application.common.LanretraUrl;
import com.lanretra.application.events.activity_events.ShowWebViewEvent;
import com.lanretra.framework.LanretraEventBus;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns @mentions, e-mail addresses and web links in a TextView's text into styled, clickable
 * spans. Links with the "webview:" scheme and mentions open inside the app through
 * ShowWebViewEvent; other schemes (such as "mailto:") go to whatever activity handles them.
 */
public class LanretraLinkify {

    public static class LanretraPatterns {
        /**
         * "@name" not preceded by a word character or dot, so the "@" inside an e-mail address is
         * not a mention. Group 1 is the username.
         */
        public static final Pattern USER_MENTION = Pattern.compile("(?<![\\w.])@(\\w+)");
        /**
         * Play Store app links, of which Patterns.WEB_URL only matches the package name.
         */
        public static final Pattern PLAY_STORE = Pattern.compile("market://details\\?id=[\\w.]+");
    }

    public static class TextStyle {
        public int color;
        public boolean underline;

        /**
         * Uses the url_text color with no underline.
         */
        public static TextStyle createCardShowLinkStyle(Context context) {
            TextStyle style = new TextStyle();
            style.color = context.getResources().getColor(R.color.url_text);
            style.underline = false;
            return style;
        }
    }

    private static class LinkSpan extends URLSpan {
        private final TextStyle mStyle;

        private LinkSpan(String url, TextStyle style) {
            super(url);
            mStyle = style;
        }

        /**
         * Does not call super, so the style's color and underline replace the TextView's own link
         * look.
         */
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(mStyle.color);
            ds.setUnderlineText(mStyle.underline);
        }

        @Override
        public void onClick(View widget) {
            String url = getURL();
            // A URL without a scheme gives null here and goes to the default handler below.
            String scheme = Uri.parse(url).getScheme();
            // In-app links go to the web view event, which also routes app URLs to their screens.
            if (LanretraConstant.SchemeKey.WEBVIEW.equals(scheme)) {
                LanretraEventBus.getInstance().post(new ShowWebViewEvent(url.substring(scheme.length() + 1)));
            } else if ("lanretra".equals(scheme)) {
                // App URIs are passed whole, with the scheme kept.
                LanretraEventBus.getInstance().post(new ShowWebViewEvent(url));
            } else {
                // The URLSpan default opens the URL with a VIEW intent.
                super.onClick(widget);
            }
        }
    }

    /**
     * Links each "@username" to that user's screen, in the card link style.
     */
    public static void addUserLinks(TextView textView) {
        TextStyle style = TextStyle.createCardShowLinkStyle(textView.getContext());
        // Returns the same object when the text is already a SpannableString, so links added
        // earlier are seen and can be replaced.
        Spannable text = SpannableString.valueOf(textView.getText());
        Matcher matcher = LanretraPatterns.USER_MENTION.matcher(text);
        boolean added = false;
        while (matcher.find()) {
            // Group 1 is the name without "@", but the link spans the whole match, "@" included.
            String url = new LanretraUrl(LanretraUrl.Type.USER, matcher.group(1)).getAppUri().toString();
            // Once one link is added, later matches that are refused cannot undo it.
            added |= applyLink(text, url, style, matcher.start(), matcher.end());
        }
        setLinkedText(textView, text, added);
    }

    /**
     * Links every match of the pattern, prefixing the scheme unless the match already starts with
     * it. A match that covers earlier links whole takes their place; one that overlaps a link only
     * in part is left alone.
     */
    public static void addLinks(TextView textView, Pattern pattern, String scheme, TextStyle style) {
        Spannable text = SpannableString.valueOf(textView.getText());
        Matcher matcher = pattern.matcher(text);
        boolean added = false;
        while (matcher.find()) {
            String url = matcher.group();
            if (!url.regionMatches(true, 0, scheme, 0, scheme.length())) {
                url = scheme + url;
            }
            added |= applyLink(text, url, style, matcher.start(), matcher.end());
        }
        setLinkedText(textView, text, added);
    }

    private static boolean applyLink(Spannable text, String url, TextStyle style, int start, int end) {
        ClickableSpan[] earlier = text.getSpans(start, end, ClickableSpan.class);
        for (ClickableSpan span : earlier) {
            // An earlier link that reaches outside [start, end) refuses this match, so no link is
            // ever split.
            if (text.getSpanStart(span) < start || text.getSpanEnd(span) > end) {
                return false;
            }
        }
        // Removed only after every earlier link has passed, so a refused match leaves the text
        // unchanged.
        for (ClickableSpan span : earlier) {
            text.removeSpan(span);
        }
        // Exclusive at both ends, so text inserted at either edge does not join the link.
        text.setSpan(new LinkSpan(url, style), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return true;
    }

    private static void setLinkedText(TextView textView, Spannable text, boolean added) {
        // When no link was added, the TextView is left untouched, movement method included.
        if (!added) {
            return;
        }
        MovementMethod movementMethod = textView.getMovementMethod();
        // An existing LinkMovementMethod (or subclass) is kept, and none is set when links are not
        // clickable.
        if (!(movementMethod instanceof LinkMovementMethod) && textView.getLinksClickable()) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        // Skipped when the text was changed in place as the TextView's own object.
        if (textView.getText() != text) {
            textView.setText(text);
        }
    }
}
