/*
 * Groups shared constants by use in nested classes: an add-card limit, bundle keys with fallback
 * values, a fragment tag, URI schemes and hosts, HTTP status codes and social sign-in identifiers.
 * Every member is a public static final int or String, so the classes hold no state.
 */
package com.lanretra.application.common;

public class LanretraConstant {
    public static class AddCard {
        /**
         * Caps at 10 how many resources may be selected; the name ties the cap to the add-card
         * flow.
         */
        public static final int MAX_SELECTABLE_RESOURCES = 10;
    }

    /**
     * Fallbacks whose names pair them with EXTRA_MESSAGE_PREVIEW_ID, EXTRA_MESSAGE_USER_ID and
     * EXTRA_MESSAGE_USER_NAME. Both id fallbacks are -1, so a caller reading either extra should
     * compare against the named constant rather than a bare literal.
     */
    public static class BundleDefaultValue {
        public static final int EXTRA_MESSAGE_NO_PREVIEW_ID = -1;
        public static final int EXTRA_MESSAGE_NO_USER_ID = -1;
        public static final String EXTRA_MESSAGE_NO_USER_NAME = "";
    }

    /**
     * Bundle keys; the string values, not the constant names, are what writer and reader of an
     * extra must agree on.
     */
    public static class BundleKey {
        public static final String EXTRA_CARD_ID = "card_id";
        public static final String EXTRA_CARD_TITLE = "card_title";
        public static final String EXTRA_COLLECTION_ID = "collection_id";
        public static final String EXTRA_COLLECTION_TITLE = "collection_title";
        public static final String EXTRA_DO_FIND = "do_find";
        public static final String EXTRA_EMAIL = "email";
        public static final String EXTRA_HEADER_CONTAINER_HEIGHT = "header_height";
        public static final String EXTRA_HEADER_CONTENT_HEIGHT = "header_content_height";
        public static final String EXTRA_HEADER_ID = "header_id";
        public static final String EXTRA_HIDE = "hide";
        public static final String EXTRA_INIT_FAIL = "init_fail";
        public static final String EXTRA_INTERESTS = "interests";
        /**
         * The interest keys store the strings "party_id", "party_sort" and "party_title", so a
         * literal such as "interest_id" would not find these extras.
         */
        public static final String EXTRA_INTEREST_ID = "party_id";
        public static final String EXTRA_INTEREST_SORT_OPTION = "party_sort";
        public static final String EXTRA_INTEREST_TITLE = "party_title";
        public static final String EXTRA_JUST_STARTED = "just_started";
        public static final String EXTRA_KEYWORD_ID = "keyword_id";
        public static final String EXTRA_KEYWORD_TITLE = "keyword_title";
        public static final String EXTRA_LANGUAGE = "language";
        public static final String EXTRA_LANGUAGE_CODE = "language_code";
        public static final String EXTRA_MESSAGE = "message";
        public static final String EXTRA_MESSAGE_NEED_TO_ADD_NOTI_COUNT = "message_need_to_add_noti_count";
        public static final String EXTRA_MESSAGE_PREVIEW_ID = "message_preview_id";
        public static final String EXTRA_MESSAGE_USER_ID = "message_user_id";
        public static final String EXTRA_MESSAGE_USER_NAME = "message_user_name";
        public static final String EXTRA_SEARCH_QUERY = "search_query";
        public static final String EXTRA_SEARCH_TYPE = "search_type";
        public static final String EXTRA_SELECTED_RESOURCES = "selected_resources";
        public static final String EXTRA_SELECTED_URL = "selected_url";
        public static final String EXTRA_SHOW_LOAD = "show_load";
        public static final String EXTRA_SHOW_ON_COVER = "show_on_cover";
        public static final String EXTRA_TITLE = "title";
        public static final String EXTRA_TYPE = "type";
        public static final String EXTRA_UID = "uid";
        public static final String EXTRA_URL = "url";
        public static final String EXTRA_USERNAME = "username";
        public static final String EXTRA_USER_ID = "user_id";
        public static final String EXTRA_VIDEO_ID = "video_id";
        public static final String EXTRA_VIEW_NAME = "view_name";
    }

    public static class FragmentTag {
        /**
         * Tag for finding the network error fragment; the space is part of the value.
         */
        public static final String NETWORK_ERROR = "network error";
    }

    /**
     * URI scheme strings; MAIL holds the standard mailto scheme.
     */
    public static class SchemeKey {
        public static final String MAIL = "mailto";
        public static final String WEBVIEW = "webview";
    }

    /**
     * Standard HTTP status codes: 409 Conflict, 403 Forbidden and 503 Service Unavailable, named
     * for the cases the app reacts to.
     */
    public static class ServerCode {
        public static final int EMAIL_CONFLICTED = 409;
        public static final int FORBIDDEN = 403;
        public static final int MAINTENANCE = 503;
    }

    /**
     * Provider identifiers. GOOGLE_PLUS here is "google_oauth2", unlike SNSType.GOOGLE_PLUS, while
     * the Facebook and Twitter strings are the same in both classes, so pick the class whose value
     * the receiver expects.
     */
    public static class SNSProvider {
        public static final String FACEBOOK = "facebook";
        public static final String GOOGLE_PLUS = "google_oauth2";
        public static final String TWITTER = "twitter";
    }

    public static class SNSType {
        public static final String FACEBOOK = "facebook";
        public static final String GOOGLE_PLUS = "google_plus";
        public static final String TWITTER = "twitter";
    }

    /**
     * Host parts of app URIs; HOST_INTERESTS is "parties", matching the party_* bundle keys rather
     * than its own name.
     */
    public static class UriKey {
        public static final String HOST_CARDS = "cards";
        public static final String HOST_COLLECTIONS = "collections";
        public static final String HOST_INTERESTS = "parties";
        public static final String HOST_MESSAGES = "messages";
        public static final String HOST_POPULAR = "popular";
        public static final String HOST_USERS = "users";
    }
}
