/*
 * Collects the fields sent when creating an account. Builders fill them from their arguments and
 * from sign-in data kept in LanretraPreference. Every builder saves the given username to
 * preferences as a side effect of its constructor. EmailBuilder attaches a stored Facebook uid and
 * token but leaves provider null. The SNS builders set provider, uid, token and original name from
 * their per-service overrides. create() returns the instance the builder filled.
 */
package com.lanretra.application.sign.up;

import android.content.Context;

import com.lanretra.application.data_provider.LanretraPreference;
import com.lanretra.framework.TimeHelper;

public class SignUpParam {

    public String username;
    public String email;
    public String password;
    public String language;
    public String timezone;
    public String provider;
    public String uid;
    public String token;
    public String originalUserName;


    /**
     * create() returns the same mParam on each call, not a new object, so later changes to the
     * result are seen by every holder.
     */
    private static class Builder {
        protected SignUpParam mParam;
        protected Context mContext;

        public Builder(Context context, String username, String email, String password) {
            mContext = context;
            mParam = new SignUpParam();
            mParam.username = username;
            mParam.email = email;
            mParam.password = password;
        }

        public SignUpParam create() {
            return mParam;
        }
    }

    public static class EmailBuilder extends Builder {

        public EmailBuilder(Context context, String username, String email, String password) {
            super(context, username, email, password);
            LanretraPreference.setUserName(context, username);

            String uid = LanretraPreference.getFbUID(context);
            String token = LanretraPreference.getFbAccessToken(context);

            // The uid and token are copied only when a non-empty uid is stored, and the token may
            // still be null. Provider stays null, so SignUpRequest.newRequest, which needs
            // provider, uid and token all non-null, sends no authentication fields for this
            // builder.
            if (uid != null && uid.length() > 0) {
                mParam.uid = uid;
                mParam.token = token;
            }

            mParam.language = LanretraPreference.getDefaultLanguageCode(context);
            mParam.timezone = TimeHelper.getDefaultTimeZone();
        }

    }

    /**
     * The constructor calls the abstract getters while the superclass is still being built.
     * Overrides therefore must not read fields of their own subclass, because those are not yet
     * initialised then.
     */
    private static abstract class SNSBuilder extends Builder {

        protected abstract String getProvider();

        protected abstract String getUID(Context context);

        protected abstract String getToken(Context context);

        protected abstract String getOriginalUsername(Context context);

        public SNSBuilder(Context context, String username, String email, String password) {
            super(context, username, email, password);
            LanretraPreference.setUserName(context, username);

            // Values are read in this order and passed to init. A service with nothing stored
            // yields nulls, which drop the authentication block in SignUpRequest.
            String userName = getOriginalUsername(context);
            String uid = getUID(context);
            String token = getToken(context);
            String provider = getProvider();

            init(context, userName, uid, token, provider);
        }

        /**
         * Overwrites provider, uid, token, name, language and timezone on mParam. The constructor
         * ignores the returned value.
         */
        protected SignUpParam init(Context context, String userName, String uid,
                                   String token, String provider) {
            mParam.provider = provider;
            mParam.uid = uid;
            mParam.token = token;
            mParam.originalUserName = userName;
            mParam.language = LanretraPreference.getDefaultLanguageCode(context);
            mParam.timezone = TimeHelper.getDefaultTimeZone();
            return mParam;
        }
    }

    /**
     * Each concrete builder supplies only the provider string sent as authentication[provider] and
     * the preference getters for uid, token and display name.
     */
    public static class TwitterBuilder extends SNSBuilder {

        public TwitterBuilder(Context context, String username, String email, String password) {
            super(context, username, email, password);
        }

        @Override
        protected String getProvider() {
            return "twitter";
        }

        @Override
        protected String getUID(Context context) {
            return LanretraPreference.getTwitterUid(context);
        }

        @Override
        protected String getToken(Context context) {
            return LanretraPreference.getTwitterToken(context);
        }

        @Override
        protected String getOriginalUsername(Context context) {
            return LanretraPreference.getTwitterUsername(context);
        }
    }

    public static class GooglePlusBuilder extends SNSBuilder {

        public GooglePlusBuilder(Context context, String username, String email, String password) {
            super(context, username, email, password);
        }

        @Override
        protected String getProvider() {
            return "google_oauth2";
        }

        @Override
        protected String getUID(Context context) {
            return LanretraPreference.getGpUID(context);
        }

        @Override
        protected String getToken(Context context) {
            return LanretraPreference.getGpToken(context);
        }

        @Override
        protected String getOriginalUsername(Context context) {
            return LanretraPreference.getGpUserName(context);
        }
    }

    public static class FacebookBuilder extends SNSBuilder {

        public FacebookBuilder(Context context, String username,
                               String email, String password) {
            super(context, username, email, password);
        }

        @Override
        protected String getProvider() {
            return "facebook";
        }

        @Override
        protected String getUID(Context context) {
            return LanretraPreference.getFbUID(context);
        }

        @Override
        protected String getToken(Context context) {
            return LanretraPreference.getFbAccessToken(context);
        }

        @Override
        protected String getOriginalUsername(Context context) {
            return LanretraPreference.getFbUserName(context);
        }
    }
}
