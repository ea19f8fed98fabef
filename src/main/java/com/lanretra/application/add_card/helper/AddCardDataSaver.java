package com.lanretra.application.add_card.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.lanretra.application.data.AddCardData;
import com.lanretra.application.data.Language;
import com.lanretra.application.data.Resource;
import com.lanretra.application.json.CardJson;
import com.lanretra.application.json.PostCardJson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Keeps the card being written (the draft) and whether AddCardService is uploading one, in the
 * app's preferences. The draft is one AddCardData JSON; the older per-field storage (post JSON,
 * resources, language, collections, interests, cover flag) is still read so old drafts come back.
 */
public class AddCardDataSaver {
    private static final String PREFERENCE_NAME = "add_card_data";
    private static final String KEY_DRAFT = "add_card_draft";
    private static final String KEY_UPLOADING = "uploading";
    private static final String KEY_POST_CARD_JSON = "post_card_json";
    private static final String KEY_RESOURCES = "resources";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_COLLECTIONS = "collections";
    private static final String KEY_INTERESTS = "interests";
    private static final String KEY_SHOW_ON_COVER = "show_on_cover";

    /**
     * Set by a discarding clear so that a save still pending from that screen can't bring the
     * draft back; init() lifts it when a new add-card screen opens.
     */
    private static boolean sSaveBlocked = false;

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized void init() {
        sSaveBlocked = false;
    }

    public static synchronized void save(Context context, AddCardData data) {
        // A null draft is ignored, so nothing stored is overwritten.
        if (sSaveBlocked || data == null) return;
        // commit() writes at once, so the draft is on disk when save returns.
        getPreferences(context).edit().putString(KEY_DRAFT, data.toJson()).commit();
    }

    /**
     * Removes the draft in both storages; the uploading flag is kept.
     */
    public static synchronized void clear(Context context) {
        getPreferences(context).edit()
                .remove(KEY_DRAFT)
                .remove(KEY_POST_CARD_JSON)
                .remove(KEY_RESOURCES)
                .remove(KEY_LANGUAGE)
                .remove(KEY_COLLECTIONS)
                .remove(KEY_INTERESTS)
                .remove(KEY_SHOW_ON_COVER)
                .commit();
    }

    /**
     * With blockSave, later saves are ignored until init(): used when the user discards the draft.
     */
    public static synchronized void clear(Context context, boolean blockSave) {
        // Both steps run under the same class lock, so no save can land between the clear and the
        // block. Passing false also lifts an earlier block.
        clear(context);
        sSaveBlocked = blockSave;
    }

    /**
     * Null when no draft was saved.
     */
    public static synchronized AddCardData getAddCardDraftData(Context context) {
        String json = getPreferences(context).getString(KEY_DRAFT, null);
        if (json == null) return null;
        return AddCardData.fromJson(json);
    }

    public static boolean hasSavedUserContents(Context context) {
        // Only the older storage is checked; a draft kept under KEY_DRAFT alone is not seen here.
        return getPreferences(context).contains(KEY_POST_CARD_JSON);
    }

    public static PostCardJson getPostCardJson(Context context) {
        return PostCardJson.fromJson(getPreferences(context).getString(KEY_POST_CARD_JSON, null));
    }

    /**
     * The resources were stored as a JSON array of Resource.Json texts. Null when none were.
     */
    public static ArrayList<Resource> getResources(Context context) {
        String json = getPreferences(context).getString(KEY_RESOURCES, null);
        if (json == null) return null;
        ArrayList<Resource> resources = new ArrayList<Resource>();
        // The array holds JSON texts, one per resource, each parsed on its own.
        for (String resourceJson : new Gson().fromJson(json, String[].class)) {
            resources.add(Resource.Json.fromJson(resourceJson));
        }
        return resources;
    }

    public static Language getLanguage(Context context) {
        return Language.fromString(getPreferences(context).getString(KEY_LANGUAGE, null));
    }

    public static Collection<CardJson.SimpleCollection> getCollections(Context context) {
        String json = getPreferences(context).getString(KEY_COLLECTIONS, null);
        if (json == null) return null;
        // Arrays.asList gives a fixed-size list: callers can replace entries but cannot add or
        // remove them.
        return Arrays.asList(new Gson().fromJson(json, CardJson.SimpleCollection[].class));
    }

    public static List<CardJson.SimpleInterest> getInterests(Context context) {
        String json = getPreferences(context).getString(KEY_INTERESTS, null);
        if (json == null) return null;
        // Fixed size, as with getCollections.
        return Arrays.asList(new Gson().fromJson(json, CardJson.SimpleInterest[].class));
    }

    public static boolean isShowOnCover(Context context) {
        // False when never stored.
        return getPreferences(context).getBoolean(KEY_SHOW_ON_COVER, false);
    }

    public static void setUpLoading(Context context, boolean upLoading) {
        // Kept apart from the draft: clear() leaves this flag in place.
        getPreferences(context).edit().putBoolean(KEY_UPLOADING, upLoading).commit();
    }

    public static boolean isUpLoading(Context context) {
        return getPreferences(context).getBoolean(KEY_UPLOADING, false);
    }
}
