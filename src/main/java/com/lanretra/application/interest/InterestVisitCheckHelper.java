/*
 * Records, per interest id and language code, whether and when the user visited, in a private
 * SharedPreferences file opened lazily and shared by all static methods. Two kinds of record
 * coexist: an older boolean flag written by the three-argument visit, and a timestamp plus card
 * count written by the four-argument visit. hasVisited accepts either kind. showRecommendCards
 * looks only at the timestamp and card count.
 */
package com.lanretra.application.interest;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class InterestVisitCheckHelper {

    /**
     * Guards the lazy creation of mPref so that concurrent first calls open the preferences only
     * once.
     */
    private static final Object mSingletonLock = new Object();
    private static SharedPreferences mPref = null;

    private static SharedPreferences getInstance(final Context context) {
        synchronized (mSingletonLock) {
            if (mPref == null) {
                // Precondition: the first call must pass a non-null context, otherwise null is
                // returned and the caller's pref access fails; later calls may pass any context,
                // since the first instance is kept.
                if (context != null) {
                    mPref = context.getSharedPreferences("interest_visit", Context.MODE_PRIVATE);
                }
            }

            return mPref;
        }
    }

    public static int getLastCardCount(
            final Context context,
            final int interestId,
            final String languageCode) {
        final SharedPreferences pref = getInstance(context);
        // Defaults to 0 when no count has been recorded for this pair.
        return pref.getInt(getLastCardCountKey(interestId, languageCode), 0);
    }

    private static String getLastCardCountKey(
            final int interestId,
            final String languageCode) {
        // For interest 12 and "en" this gives "12-en-last_card_count"; the language makes the
        // counts per language.
        return String.format("%d-%s-last_card_count", interestId, languageCode);
    }

    public static long getLastVisit(
            final Context context,
            final int interestId,
            final String languageCode) {
        final SharedPreferences pref = getInstance(context);
        return pref.getLong(getLastVisitKey(interestId, languageCode), 0);
    }

    private static String getLastVisitKey(
            final int interestId,
            final String languageCode) {
        return String.format("%d-%s-last_visit", interestId, languageCode);
    }

    @Deprecated
    private static String getVisitKey(
            final int interestId,
            final String languageCode) {
        // Key of the older boolean flag, e.g. "12-en", with no suffix.
        return String.format("%d-%s", interestId, languageCode);
    }

    public static boolean hasVisited(
            final Context context,
            final int interestId,
            final String languageCode) {
        final SharedPreferences pref = getInstance(context);

        final boolean visitedByOldType =
                pref.getBoolean(getVisitKey(interestId, languageCode), false);

        final boolean visitedByLastVisit;
        final long lastVisit =
            getLastVisit(context, interestId, languageCode);

        // A timestamp of 0 is the default for a missing key, meaning no visit was recorded with a
        // time.
        if (lastVisit > 0) {
            visitedByLastVisit = true;
        } else {
            visitedByLastVisit = false;
        }

        return visitedByOldType || visitedByLastVisit ;
    }

    public static boolean showRecommendCards(
            final Context context,
            final int interestId,
            final String languageCode,
            final int recommendedCardCount) {
        final long lastVisit = getLastVisit(context, interestId, languageCode);
        final int lastCardCount = getLastCardCount(context, interestId, languageCode);

        final long now = System.currentTimeMillis();
        // Recommend again once two days have passed since the last visit, or when more cards exist
        if (lastVisit + 172800000L < now || recommendedCardCount > lastCardCount) {
            return true;
        }

        return false;
    }

    public static void visit(
            final Context context,
            final int interestId,
            final String languageCode) {
        final SharedPreferences pref = getInstance(context);
        final Editor editor = pref.edit();
        // Only sets the old flag, so it affects hasVisited but not showRecommendCards.
        editor.putBoolean(getVisitKey(interestId, languageCode), true);
        editor.apply();
    }

    public static void visit(
            final Context context,
            final int interestId,
            final String languageCode,
            final int visitCardCount) {
        final SharedPreferences pref = getInstance(context);
        final Editor editor = pref.edit();
        // Time and card count go into one editor, so they are committed together; apply writes to
        // disk asynchronously.
        editor.putLong(getLastVisitKey(interestId, languageCode), System.currentTimeMillis());
        editor.putInt(getLastCardCountKey(interestId, languageCode), visitCardCount);
        editor.apply();
    }

}
