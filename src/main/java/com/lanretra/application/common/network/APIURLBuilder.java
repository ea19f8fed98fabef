/*
 * Builds API request URLs with Android's Uri.Builder. The constructor chooses a base address from
 * the connected server index and adds the user's auth token. Chained calls then add a path and
 * query parameters until build or toString returns the result. Every setter returns this same
 * instance, so parameters appear in the order they were appended.
 */
package com.lanretra.application.common.network;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.framework.CrashHelper;
import com.lanretra.framework.DebugHelper;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class APIURLBuilder {

    private final Uri.Builder mBuilder;

    public APIURLBuilder(Context context) {

        // Base URL depends on the server index selected for this instance
        final Uri parsedApiPath;
        // Indexes 0 to 3 each select one base address; any other value, such as -1, falls back to
        // the same address as index 1.
        switch (LanretraInstanceData.getConnectedServer()) {
            case 0 :
                parsedApiPath = Uri.parse(BALMBEES_API_PATH);
                break;
            case 1 :
                parsedApiPath = Uri.parse(LANRETRA_API_PATH);
                break;
            case 2 :
                parsedApiPath = Uri.parse(FANTAGRAM_API_PATH);
                break;
            case 3 :
                parsedApiPath = Uri.parse(LOCAL_API_PATH);
                break;
            default:
                parsedApiPath = Uri.parse(LANRETRA_API_PATH);
                break;
        }

        mBuilder = parsedApiPath.buildUpon();
        appendToken(context);
    }

    public static final String LANRETRA_API_PATH = "http://api.app-main.example";
    public static final String FANTAGRAM_API_PATH = "http://api.app-alt.example";
    public static final String BALMBEES_API_PATH = "http://api.app-dev.example";
    public static final String LOCAL_API_PATH = "http://www.lvh.me:3000";
    public static final String AUTHENTICATION_TOKEN = "authentication_token";
    public static final String LANGUAGE_CODE = "language_code";

    private APIURLBuilder appendToken(Context context) {
        String token = LanretraInstanceData.getCurrentUserAuthToken(context);
        // A null or empty token adds nothing; otherwise, because this runs in the constructor, the
        // token is the first query parameter of every URL.
        if (!TextUtils.isEmpty(token)) {
            mBuilder.appendQueryParameter(AUTHENTICATION_TOKEN, token);
        }
        return this;
    }

    public APIURLBuilder apiver(String versionName) {
        mBuilder.appendQueryParameter("apiver", versionName);
        return this;
    }

    public APIURLBuilder appendParam(String key, String text) {
        mBuilder.appendQueryParameter(key, text);
        return this;
    }

    /**
     * The whole list is sent as one JSON value, e.g. key "ids" with [1, 2] gives ids=[1,2] before
     * URL encoding.
     */
    public <T> APIURLBuilder appendParam(String key, List<T> values) {
        Gson gson = new Gson();
        String json = gson.toJson(values);

        mBuilder.appendQueryParameter(key, json);
        return this;
    }

    /**
     * Each entry becomes its own key[entry] parameter, e.g. "filter" with {a=1} gives filter[a]=1;
     * order follows the map's iteration, and a null value is sent as the text "null".
     */
    public <T> APIURLBuilder appendParam(String key, Map<String, T> values) {
        for (String mapKey : values.keySet()) {
            T mapValue = values.get(mapKey);
            mBuilder.appendQueryParameter(String.format("%s[%s]", key, mapKey), String.valueOf(mapValue));
        }
        return this;
    }

    /**
     * Repeats key[] once per element, e.g. "ids" with {1, 2} gives ids[]=1&ids[]=2.
     */
    public <T> APIURLBuilder appendParam(String key, T[] values) {

        for (T value : values) {
            mBuilder.appendQueryParameter(key + "[]", String.valueOf(value));
        }
        return this;
    }

    public APIURLBuilder appendPath(String path) {
        mBuilder.appendEncodedPath(path);
        return this;
    }

    public Uri build() {
        return mBuilder.build();
    }

    public APIURLBuilder language(String languageCode) {
        // A null or empty code does not stop the request: it prints a stack trace, logs an error
        // and uses the device's default language instead, e.g. "en" under an English locale.
        if (TextUtils.isEmpty(languageCode)) {
            String code = Locale.getDefault().getLanguage();
            DebugHelper.printStackTrace();
            CrashHelper.Log.e("APIURLBuilder", "language is empty text", new IllegalArgumentException("Language code is empty text"));
            languageCode = code;
        }
        mBuilder.appendQueryParameter(LANGUAGE_CODE, languageCode);
        return this;
    }

    public APIURLBuilder path(String path) {
        // Replaces any path on the base address rather than appending to it; query parameters
        // already added are kept.
        mBuilder.path(path);
        return this;
    }

    @Override
    public String toString() {
        return mBuilder.build().toString();
    }
}
