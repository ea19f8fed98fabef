/*
 * Turns app URIs, web URLs and plain strings into a typed target made of a Type, an id string and
 * a query-parameter map, and renders that target back as an app URI, a view Intent or a web URL.
 * parse(String) adds a missing scheme, then parse(Uri) picks one handler by scheme or host. The
 * kakao handler and the web handler's redirect branch hand a wrapped URL back to parse(String), so
 * parsing can recurse. Instances keep only their type, id and parameters; each output method
 * switches on the type. getDownloadUrlWithReferrer stands apart and only formats a download link.
 */
package com.lanretra.application.common;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.lanretra.framework.StringHelper;
import com.lanretra.framework.UriHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Type and id are fixed at construction, while the parameter map can keep growing through
 * appendQueryParameter until an output method reads it.
 */
public class LanretraUrl {

    private static final String LANRETRA_SCHEME = "lanretra";
    /**
     * The doubled percent signs make String.format emit literal %3D and %26, so the three utm
     * pairs stay inside the single referrer value instead of becoming separate query parameters.
     */
    public static final String DOWNLOAD_LINK_WITH_REFERRER = "http://lanretra.net/downloads/apps?referrer=utm_source%%3D%s%%26utm_medium%%3D%s%%26utm_content%%3D%s";
    private static final String KAKAOLINK_SCHEME_PREFIX = "kakao";
    private static final String KAKAOLINK_QUERY_KEY = "lanretra_url";

    private static final String LANRETRA_WEB_URL = "http://www.lanretra.net";
    private static final String LANRETRA_REFERRAL_PATH = "redirect";
    private static final String LANRETRA_REFERRAL_QUERY_KEY = "url";


    /**
     * Types of target a parsed URL can name; LINK and VIMEO come only from parse, never from
     * getLanretraType.
     */
    public enum Type {
        APP,
        USER,
        INTEREST,
        COLLECTION,
        CARD,
        POPULAR,
        MESSAGE,
        BEST_COLLECTIONS,
        LINK,
        VIMEO,
        ;

        /**
         * Tests the whole path, case-sensitive, against the type patterns in a fixed order and
         * falls back to APP, so it never yields LINK, VIMEO or BEST_COLLECTIONS; for example
         * "posts" gives CARD and "feed" gives APP.
         */
        public static Type getLanretraType(String path) {
            if (PATTERN_TYPE_CARD.matcher(path).matches()) {
                return CARD;
            } else if (PATTERN_TYPE_COLLECTION.matcher(path).matches()) {
                return COLLECTION;
            } else if (PATTERN_TYPE_INTEREST.matcher(path).matches()) {
                return INTEREST;
            } else if (PATTERN_TYPE_MESSAGE.matcher(path).matches()) {
                return MESSAGE;
            } else if (PATTERN_TYPE_POPULAR.matcher(path).matches()) {
                return POPULAR;
            } else if (PATTERN_TYPE_USER.matcher(path).matches()) {
                return USER;
            } else {
                return APP;
            }
        }
    }

    /**
     * Decides whether a host counts as one of the app's web hosts, with an optional one-label
     * prefix such as www or m before the domain.
     */
    private static final Pattern PATTERN_HOST_LANRETRA = Pattern.compile("^((m|www).)?(vingle|balmbees|fantagram|lanretra).net$");

    private static final Pattern PATTERN_TYPE_POPULAR = Pattern.compile("^(popular|explore|keywords?)$");
    private static final Pattern PATTERN_TYPE_INTEREST = Pattern.compile("^(party|parties|interests?)$");
    private static final Pattern PATTERN_TYPE_MESSAGE = Pattern.compile("^(messages?)$");
    private static final Pattern PATTERN_TYPE_USER = Pattern.compile("^users?$");
    private static final Pattern PATTERN_TYPE_COLLECTION = Pattern.compile("^collections?$");
    private static final Pattern PATTERN_TYPE_CARD = Pattern.compile("^(cards?|posts?)$");
    private static final Pattern PATTERN_TYPE_VIMEO = Pattern.compile("^((www|player)\\.)?(vimeo.com)$");
    /**
     * The leading class skips any non-digits and group 1 takes the digit run after them, so
     * "id42x" gives "42" and "123-title" gives "123".
     */
    private static final Pattern PATTERN_PREFIX_NUMBER = Pattern.compile("^[^0-9]*([0-9]*).*$");
    private static final String LANRETRA_BEST_COLLECTIONS = "best_collections";
    /**
     * Fallback id when no id is known; getAppUri and getWebUrl drop it from MESSAGE paths.
     */
    private static final String DEFAULT_ID = "0";

    /**
     * HashMap iteration order is unspecified, so the order of query parameters in built URIs is
     * not fixed, and a repeated key keeps only its last value.
     */
    private final Map<String, String> mParams = new HashMap<String, String>();

    private Type mSourceType;
    private String mSourceId;

    public LanretraUrl(Type sourceType) {
        this(sourceType, DEFAULT_ID);
    }

    public LanretraUrl(Type sourceType, int sourceId) {
        this(sourceType, String.valueOf(sourceId));
    }

    public LanretraUrl(Type sourceType, String sourceId) {
        mSourceType = sourceType;
        mSourceId = sourceId;
    }

    /**
     * extract integer value numbers from given digit string at prefix
     * ex) extractPrefixNumber("15213a") = "15213", extractPrefixNumber("a") = ""
     *
     * @param digitString     digit number with string token
     * @return extracted integer part from given params.
     */
    private static String extractPrefixNumber(String digitString) {
        Matcher matcher = PATTERN_PREFIX_NUMBER.matcher(digitString);
        // Falls back to DEFAULT_ID when the pattern does not match the whole string.
        return matcher.matches() ? matcher.group(1) : DEFAULT_ID;
    }

    public static String getDownloadUrlWithReferrer(String utmSource, String utmMedium, String utmContent) {
        // Each utm value is encoded before it is put into the already-encoded referrer, so a value
        // such as "a" gives "utm_source%3Da" in the result.
        return String.format(DOWNLOAD_LINK_WITH_REFERRER,
                StringHelper.getEncodedString(utmSource),
                StringHelper.getEncodedString(utmMedium),
                StringHelper.getEncodedString(utmContent));
    }

    /**
     * The wrapped URL is parsed again from scratch, so a missing lanretra_url parameter yields a
     * LINK to the web home page.
     */
    private static LanretraUrl handleKakaoLinkUri(Uri uri) {
        final String url = uri.getQueryParameter(KAKAOLINK_QUERY_KEY);
        return LanretraUrl.parse(url);
    }

    private static LanretraUrl handleVimeoUrl(Uri uri) {
        // The last path segment becomes the id, which getWebUrl later appends to the player path.
        return new LanretraUrl(Type.VIMEO, uri.getLastPathSegment());
    }

    private static LanretraUrl handleLanretraAppUri(Uri uri) {
        // With the app scheme the host names the type and the first path segment is the id, unlike
        // web URLs where both come from the path.
        final String lanretraType = uri.getHost();
        String lanretraId;
        try {
            final List<String> paths = uri.getPathSegments();
            // A URI without a path gives an empty segment list, so get(0) throws and the id falls
            // back to DEFAULT_ID.
            lanretraId = paths.get(0);
        } catch (Exception e) {
            lanretraId = DEFAULT_ID;
        }

        final LanretraUrl lanretraUrl;
        // Ids are kept as given here, with no prefix-number extraction; host "cards" with path
        // "42" gives CARD "42".
        if (isCard(lanretraType)) {
            lanretraUrl = new LanretraUrl(Type.CARD, lanretraId);
        } else if (isUser(lanretraType)) {
            lanretraUrl = new LanretraUrl(Type.USER, lanretraId);
        } else if (isCollection(lanretraType)) {
            lanretraUrl = new LanretraUrl(Type.COLLECTION, lanretraId);
        } else if (isMessage(lanretraType)) {
            lanretraUrl = new LanretraUrl(Type.MESSAGE, lanretraId);
        } else if (isInterest(lanretraType)) {
            lanretraUrl = new LanretraUrl(Type.INTEREST, lanretraId);
        } else if (isPopular(lanretraType)) {
            // Under the popular host the id "best_collections", in any letter case, selects
            // BEST_COLLECTIONS and is stored as the id.
            if (lanretraId.equalsIgnoreCase(LANRETRA_BEST_COLLECTIONS)) {
                lanretraUrl = new LanretraUrl(Type.BEST_COLLECTIONS, lanretraId);
            } else {
                lanretraUrl = new LanretraUrl(Type.POPULAR, lanretraId);
            }
        } else {
            lanretraUrl = new LanretraUrl(Type.APP, lanretraId);
        }

        // Unlike the web handler, this one copies every query parameter into the result, so they
        // appear again in getAppUri and getWebUrl; a null name set is skipped.
        final Set<String> names = UriHelper.getQueryParameterNames(uri);
        if (names != null) {
            for (String name : names) {
                lanretraUrl.appendQueryParameter(name, uri.getQueryParameter(name));
            }
        }
        return lanretraUrl;
    }

    private static LanretraUrl handleLanretraWebUrl(Uri uri) {
        final LanretraUrl lanretraUrl;

        final List<String> paths = uri.getPathSegments();
        if (paths.size() <= 0) {
            // A bare web host with no path maps to a LINK to the web home page.
            return new LanretraUrl(Type.LINK, LANRETRA_WEB_URL);
        }

        final String lanretraType = paths.get(0);
        final String lanretraId;
        if (paths.size() > 1) {
            lanretraId = paths.get(1);
        } else {
            lanretraId = DEFAULT_ID;
        }

        // Numeric types keep only the leading digits of the slug, so path /posts/123-title gives
        // CARD "123"; interests keep their id as is.
        if (isCard(lanretraType)) {
            lanretraUrl = new LanretraUrl(Type.CARD, extractPrefixNumber(lanretraId));
        } else if (isCollection(lanretraType)) {
            lanretraUrl = new LanretraUrl(Type.COLLECTION, extractPrefixNumber(lanretraId));
        } else if (isInterest(lanretraType)) {
            lanretraUrl = new LanretraUrl(Type.INTEREST, lanretraId);
        } else if (isMessage(lanretraType)) {
            lanretraUrl = new LanretraUrl(Type.MESSAGE, extractPrefixNumber(lanretraId));
        } else if (isPopular(lanretraType)) {
            if (lanretraId.equalsIgnoreCase(LANRETRA_BEST_COLLECTIONS)) {
                lanretraUrl = new LanretraUrl(Type.BEST_COLLECTIONS, DEFAULT_ID);
            } else {
                lanretraUrl = new LanretraUrl(Type.POPULAR, extractPrefixNumber(lanretraId));
            }
        } else if (isReferral(lanretraType)) {
            // A redirect path re-parses its url query value; a missing value reaches parse(null)
            // and yields a LINK to the web home page, which is how getWebUrl's LINK form is read
            // back.
            return LanretraUrl.parse(uri.getQueryParameter(LANRETRA_REFERRAL_QUERY_KEY));
        } else {
            // Any other first segment is taken as a user name, so path /someone gives USER
            // "someone".
            lanretraUrl = new LanretraUrl(Type.USER, lanretraType);
        }

        return lanretraUrl;
    }

    private static boolean isCard(String key) {
        return PATTERN_TYPE_CARD.matcher(key).matches();
    }

    private static boolean isCollection(String key) {
        return PATTERN_TYPE_COLLECTION.matcher(key).matches();
    }

    private static boolean isInterest(String key) {
        return PATTERN_TYPE_INTEREST.matcher(key).matches();
    }

    private static boolean isKakakLinkUri(Uri uri) {
        final String scheme = uri.getHost();
        // The prefix is tested against the host, not the scheme, and a null host means no match.
        return (scheme != null) && scheme.startsWith(KAKAOLINK_SCHEME_PREFIX);
    }

    private static boolean isMessage(String key) {
        return PATTERN_TYPE_MESSAGE.matcher(key).matches();
    }

    private static boolean isPopular(String key) {
        return PATTERN_TYPE_POPULAR.matcher(key).matches();
    }

    private static boolean isReferral(String key) {
        return key.equalsIgnoreCase(LANRETRA_REFERRAL_PATH);
    }

    private static boolean isUser(String key) {
        return PATTERN_TYPE_USER.matcher(key).matches();
    }

    private static boolean isVimeoUrl(Uri uri) {
        try {
            final String host = uri.getHost();
            // A URI with no host makes the matcher throw NullPointerException, which is caught and
            // reported as no match.
            return PATTERN_TYPE_VIMEO.matcher(host).matches();
        } catch (NullPointerException e) {
            return false;
        }
    }

    private static boolean isLanretraAppUri(Uri uri) {
        final String scheme = uri.getScheme();
        return LANRETRA_SCHEME.equalsIgnoreCase(scheme);
    }

    private static boolean isLanretraWebUrl(Uri uri) {
        try {
            final String host = uri.getHost();
            // Same null-host handling as isVimeoUrl: no host counts as not a web host.
            return PATTERN_HOST_LANRETRA.matcher(host).matches();
        } catch (NullPointerException e) {
            return false;
        }
    }

    /**
     * Checks run in order and the first match wins: the lanretra scheme, then a Lanretra web host,
     * then a host starting with the kakao prefix, then Vimeo. Anything else is kept whole as a
     * LINK.
     */
    public static LanretraUrl parse(Uri uri) {
        if (isLanretraAppUri(uri)) {
            return handleLanretraAppUri(uri);
        } else if (isLanretraWebUrl(uri)) {
            return handleLanretraWebUrl(uri);
        } else if (isKakakLinkUri(uri)) {
            return handleKakaoLinkUri(uri);
        } else if (isVimeoUrl(uri)) {
            return handleVimeoUrl(uri);
        } else {
            return new LanretraUrl(Type.LINK, uri.toString());
        }
    }

    public static LanretraUrl parse(String urlString) {
        if (urlString == null) {
            return new LanretraUrl(Type.LINK, LANRETRA_WEB_URL);
        }

        Uri uri = Uri.parse(urlString);
        if (uri.getScheme() == null) {
            uri = Uri.parse("http://" + urlString);
        }
        return LanretraUrl.parse(uri);
    }

    public void appendQueryParameter(String key, String value) {
        // Replaces any earlier value for the same key.
        mParams.put(key, value);
    }

    public Uri getAppUri() {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(LANRETRA_SCHEME);
        // Parameters are added before the authority and path are set, which Uri.Builder allows, so
        // every app URI except LINK carries them.
        for (String key : mParams.keySet()) {
            builder.appendQueryParameter(key, mParams.get(key));
        }
        switch (mSourceType) {
            case APP:
                return builder.authority("app").build();
            case USER:
                return builder.authority("users").appendPath(mSourceId).build();
            case INTEREST:
                // INTEREST uses the "parties" authority here but the "interest" path in getWebUrl.
                return builder.authority("parties").appendPath(mSourceId).build();
            case COLLECTION:
                return builder.authority("collections").appendPath(mSourceId).build();
            case CARD:
                return builder.authority("cards").appendPath(mSourceId).build();
            case POPULAR:
                return builder.authority("popular").appendPath(mSourceId).build();
            case MESSAGE:
                builder.authority("messages");
                // A MESSAGE built with the default id renders as the bare messages authority, with
                // no path segment.
                if (!mSourceId.equals(DEFAULT_ID))
                    builder.appendPath(mSourceId);
                return builder.build();
            case BEST_COLLECTIONS:
                return builder.authority("popular").appendPath(LANRETRA_BEST_COLLECTIONS).build();
            case LINK:
                // LINK stores the whole target URL as its id, so it is returned as is with no
                // lanretra scheme.
                return Uri.parse(mSourceId);
            case VIMEO:
                // VIMEO has no app form, so getIntent also throws for it.
                throw new IllegalStateException("VIMEO doesn't have app uri");
            default:
                throw new IllegalStateException("Every source type should be handled");
        }
    }

    public Intent getIntent() {
        // The Intent targets getAppUri, so it throws for VIMEO and for LINK opens the stored URL
        // itself.
        return new Intent(Intent.ACTION_VIEW, getAppUri());
    }

    public String getQueryParameter(String key) {
        return mParams.get(key);
    }

    public String getSourceId() {
        return mSourceId;
    }

    public int getSourceIdNum() {
        // an empty id counts as digits-only but cannot be parsed
        if (!TextUtils.isEmpty(mSourceId) && TextUtils.isDigitsOnly(mSourceId)) {
            // A digit string beyond int range makes Integer.valueOf throw NumberFormatException;
            // other non-digit ids give 0.
            return Integer.valueOf(mSourceId);
        }

        return 0;
    }

    public Type getSourceType() {
        return mSourceType;
    }

    public Uri getWebUrl() {
        Uri parsedHost = Uri.parse(LANRETRA_WEB_URL);
        Uri.Builder builder = parsedHost.buildUpon();
        // Query parameters are appended for every type except LINK and VIMEO, which start their
        // own builders and drop them.
        for (String key : mParams.keySet()) {
            builder.appendQueryParameter(key, mParams.get(key));
        }
        switch (mSourceType) {
            case APP:
                // APP renders as the web home page plus any parameters.
                return builder.build();
            case USER:
                return builder.appendPath(mSourceId).build();
            case INTEREST:
                builder.appendPath("interest");
                return builder.appendPath(mSourceId).build();
            case COLLECTION:
                builder.appendPath("collections");
                return builder.appendPath(mSourceId).build();
            case CARD:
                builder.appendPath("posts");
                return builder.appendPath(mSourceId).build();
            case POPULAR:
                // POPULAR has no web form, so callers must check the type before asking for a web
                // URL.
                throw new IllegalStateException("POPULAR doesn't have web url");
            case MESSAGE:
                builder.appendPath("messages");
                if (!mSourceId.equals(DEFAULT_ID))
                    builder.appendPath(mSourceId);
                return builder.build();
            case BEST_COLLECTIONS:
                builder.appendPath("popular");
                return builder.appendPath(LANRETRA_BEST_COLLECTIONS).build();
            case LINK:
                // LINK wraps its stored URL as the url parameter of the mobile host's redirect
                // path; handleLanretraWebUrl reads that form back to the same LINK.
                Uri parsedReferralHost = Uri.parse("http://m.lanretra.net");
                Uri.Builder referralBuilder = parsedReferralHost.buildUpon();
                referralBuilder.appendPath(LANRETRA_REFERRAL_PATH);
                return referralBuilder.appendQueryParameter(LANRETRA_REFERRAL_QUERY_KEY, mSourceId).build();
            case VIMEO:
                // The stored Vimeo id is appended after the player path on the player host.
                Uri parsedVimeoHost = Uri.parse("http://player.vimeo.com/player");
                Uri.Builder vimeoUrlBuilder = parsedVimeoHost.buildUpon();
                return vimeoUrlBuilder.appendPath(mSourceId).build();
            default:
                throw new IllegalStateException("Every source type should be handled");
        }
    }
}
