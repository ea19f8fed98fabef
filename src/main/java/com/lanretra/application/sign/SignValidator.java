/*
 * Static checks for sign-up and sign-in input. Each check returns a SignResult holding either
 * success or a failure title and message drawn from string resources. checkSignUpValidation runs
 * the username minimum, username maximum, email and password checks in that order and returns the
 * first failure. parseAuthError turns a server error body into one message, with a fixed fallback.
 * getValidUserName reduces a name to letters and digits within the length limit.
 */
package com.lanretra.application.sign;

import android.content.Context;
import android.util.Patterns;

import com.android.volley.NetworkResponse;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.lanretra.android.R;
import com.lanretra.application.json.AuthJson;

public class SignValidator {
    /**
     * Both username bounds are inclusive: lengths 4 through 15 pass, so "abcd" passes and a
     * 16-character name fails.
     */
    public final static int MAX_USERNAME_LENGTH = 15;
    public final static int MIN_USERNAME_LENGTH = 4;
    public final static int MIN_PASSWORD_LENGTH = 6;

    /**
     * The order matters because checkMaxUsername does not handle null; the minimum check rejects
     * null first. For example, a null userName returns the too-short result before the email is
     * looked at.
     */
    public static SignResult checkSignUpValidation(Context context, String userName, String email, String password) {
        SignResult result = checkMinUsername(context, userName);

        if(result.isSuccess() == false)
            return result;
        
        result = checkMaxUsername(context, userName);
        
        if(result.isSuccess() == false)
            return result;

        result = checkEmail(context, email);

        if(result.isSuccess() == false)
            return result;

        result = checkPassword(context, password);

        if(result.isSuccess() == false)
            return result;

        return new SignResult(true);
    }

    /**
     * The body is decoded with the charset from the response headers and parsed as AuthJson. An
     * empty body (Gson returns null), a missing error list, or any exception, such as a null
     * response or malformed JSON, falls through to the default "Fail to connect." result. Both
     * results use an empty title.
     */
    public static SignResult parseAuthError(Context context, NetworkResponse response) {
        try {
            String error = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            AuthJson authError = new Gson().fromJson(error, AuthJson.class);

            if(authError != null && authError.error != null)
                return new SignResult("", getErrorMessage(authError));
        } catch(Exception e) {
            // Just pass for displaying default error message.
        }

        return new SignResult("", "Fail to connect.");
    }
    
    
    
    /**
     * Input that matches the email pattern passes at any length. Anything else must meet the
     * username length rules; for example, "bob" fails the minimum check. Null gets a combined
     * username-or-email title.
     */
    public static SignResult checkSignInValidation(Context context, String userEmail) {
        SignResult result;

        if(userEmail != null) {
            if(isEmail(userEmail) == false) {
                result = checkMinUsername(context, userEmail);
                
                if(result.isSuccess() == false)
                    return result;
                
                result = checkMaxUsername(context, userEmail);
                
                if(result.isSuccess() == false)
                    return result;
            }

            return new SignResult(true);
        } else {
            return new SignResult(context.getString(R.string.unavailable_username_or_email), context.getString(R.string.email_is_invalid));
        }
    }

    /**
     * Null is treated as too short, which keeps the later checks free of null handling.
     */
    private static SignResult checkMinUsername(Context context, String username) {
        if(username == null || username.length() < MIN_USERNAME_LENGTH)
            return new SignResult(context.getString(R.string.unavailable_username), context.getString(R.string.please_use_at_least_4_characters));

        return new SignResult(true);
    }
    
    /**
     * The username must not be null; every caller runs checkMinUsername first.
     */
    private static SignResult checkMaxUsername(Context context, String username) {
        if(username.length() > MAX_USERNAME_LENGTH)
            return new SignResult(context.getString(R.string.unavailable_username), context.getString(R.string.username_is_too_long_maximum_is_15_characters));
        
        return new SignResult(true);
    }
    
    /**
     * Removes every character that is not an ASCII letter or digit, then cuts the result to 15
     * characters. For example, "Hello World_99!" becomes "HelloWorld99", and a 20-character
     * alphanumeric name keeps its first 15. The result may be shorter than 4 characters or empty,
     * and null input throws.
     */
    public static String getValidUserName(String userName) {
        String validName = userName.replaceAll("[^A-Za-z0-9]", ""); 
        
        return validName.substring(0, Math.min(validName.length(), MAX_USERNAME_LENGTH));
    }

    private static SignResult checkEmail(Context context, String email) {
        if(email == null || isEmail(email) == false)
            return new SignResult(context.getString(R.string.unavailable_email), context.getString(R.string.email_is_invalid));

        return new SignResult(true);
    }

    /**
     * matches() requires the whole string, not just a part of it, to fit Android's email pattern.
     */
    private static boolean isEmail(String userEmail) {
        return Patterns.EMAIL_ADDRESS.matcher(userEmail).matches();
    }

    /**
     * Only length is checked, with a minimum of 6; the content is not checked.
     */
    private static SignResult checkPassword(Context context, String password) {
        if(password == null || password.length() < MIN_PASSWORD_LENGTH)
            return new SignResult(context.getString(R.string.unavailable_password), context.getString(R.string.please_use_at_least_6_characters));

        return new SignResult(true);
    }

    /**
     * Each entry is followed by a newline, and trim removes the last one. For example, entries "a"
     * and "b" give "a\nb".
     */
    private static String getErrorMessage(AuthJson authError) {
        StringBuilder fullMessage = new StringBuilder();

        for(String subMessage : authError.error) {
            fullMessage.append(subMessage).append("\n");
        }

        return fullMessage.toString().trim();
    }

    /**
     * Holds the outcome of a check: a success flag plus a title and message used to report a
     * failure. Success results carry null for both.
     */
    public static class SignResult {
        private static final long serialVersionUID = 1L;
        private boolean mIsSuccess = false;
        private String mTitle;
        private String mMessage;

        public SignResult(boolean isSuccess) {
            this(isSuccess, null, null);
        }

        /**
         * This constructor always builds a failure result.
         */
        public SignResult(String title, String message) {
            this(false, title, message);
        }

        public SignResult(boolean isSuccess, String title, String message) {
            mIsSuccess = isSuccess;
            mTitle = title;
            mMessage = message;
        }

        public boolean isSuccess() {
            return mIsSuccess;
        }

        public String getMessage() {
            return mMessage;
        }

        public String getTitle() {
            return mTitle;
        }
    }
}
