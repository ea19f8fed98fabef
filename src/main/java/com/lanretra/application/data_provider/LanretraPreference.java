/*
 * Stores the app's persistent settings (sign-in state, social-login tokens, server mode, language,
 * counters, A/B assignments and UI flags) in one SharedPreferences file, exposed as static getters
 * and setters keyed by the string constants. Every accessor goes through getInstance, which lazily
 * opens the file once and caches it in mPref under mSingletonLock, so the first call anywhere must
 * pass a non-null Context. Writes use Editor.apply, and setAuthJson posts its write to
 * BackgroundHandler. Read-then-write helpers such as incRunCount, increaseInterestViewCount and
 * toggleAnalyticsToast read the stored value and then write the new one in a separate edit.
 */
package com.lanretra.application.data_provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.gson.Gson;
import com.lanretra.android.R;
import com.lanretra.application.json.AuthJson;
import com.lanretra.framework.BackgroundHandler;
import com.lanretra.framework.WeakRunnable;

import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

public class LanretraPreference {
	public static final String AUTH_TOKEN = "auth_token";
	public static final String SIGNINED = "signined";
	public static final String RUN_COUNT = "run_count";
	public static final String INSTALLED_DATE = "installed_date";
	public static final String SIGNED_DATE = "signed_date";
	public static final String LAST_VISITED_DATE = "last_visited_date";
	public static final String AUTH_JSON = "auth_json";
	public static final String USERNAME = "username";

	public static final String FACEBOOK_ACCESS_EXPIRE = "facebook_access_expire";
	public static final String FACEBOOK_ACCESS_TOKEN = "facebook_access_token";
	public static final String FACEBOOK_ACCESS_EXPIRES = "facebook_access_expires";
	public static final String FACEBOOK_UID = "facebook_uid";
	public static final String FACEBOOK_USERNAME = "facebook_username";
	public static final String SIGN_UP_PROCESSING = "sign_up_processing";
	public static final String IS_SIGN_UP_PROCESSING = "is_sign_up_processing";

	public static final String GOOGLE_PLUS_USERNAME = "google_plus_username";
	public static final String GOOGLE_PLUS_UID = "google_plus_uid";
	public static final String GOOGLE_PLUS_TOKEN = "google_plus_token";
	private static final String GOOGLE_PLUS_EMAIL = "google_plus_email";

    public static final String TWITTER_TOKEN = "twitter_token";
	public static final String TWITTER_UID = "twitter_uid";
	public static final String TWITTER_USERNAME = "twitter_username";

	public static final String SHOW_DIALOG = "show_dialog";
	public static final String GCM_ID = "gcm_id";
	public static final String REFERRER = "referrer";
	public static final String UTM_SOURCE = "utm_source";
	public static final String TEST_MODE = "test_mode";
    public static final String LANGUAGE_CODE = "language_code";
    public static final String LANGUAGE_NAME = "language_name";
	/**
	 * Server modes stored as an int under TEST_MODE by setMode and read back by
	 * getConnectedServer, which getFacebookAppID uses to choose an app id resource.
	 */
	public static final int MODE_BALMBEES = 0;
	public static final int MODE_LANRETRA = 1;
	public static final int MODE_FANTAGRAM = 2;
	public static final int MODE_LOCAL = 3;

	public static final String LAST_INTEREST_BANNER_VIEW_DATE = "last_interest_banner_view_date";
	public static final String LAST_SESSION = "last_session";
	public static final String HAS_SHOWN_HOW_TO_ADD_A_CARD = "has_shown_how_to_add_a_card";
    public static final String IS_SHARE_CARD_COUNT = "is_share_card_count";
    /**
     * Share-card threshold: needToShowShareRecommend is true only when the stored count equals
     * this value, and increaseCardShowVisitCount stops incrementing once the count passes it.
     */
    private static final int SHARE_CARD_RECOMMEND_COUNT = 3;

    public static final String INTEREST_VIEW_COUNT_SUFFIX = "_interest_view_count";
    public static final String INTEREST_SHARED_SUFFIX = "_interest_shared";

    private static final String SHOW_ANALYTICS_TOAST = "analytics_toast";
    public static final String INTEREST_SHARE_INVITE_AB_TEST = "interest_share_invite_ab_test";

	/**
	 * Cached preferences file, set on the first getInstance call that has a non-null Context and
	 * returned unchanged after that; reads and writes of this field happen under mSingletonLock.
	 */
	private static SharedPreferences mPref = null;
	/**
	 * Sentinel default for A/B keys that have never been written; getABTestValue treats it as
	 * "assign now".
	 */
	public static final int AB_TEST_NOT_SET = -1;
    private static final Object mSingletonLock = new Object();

	/**
	 * Two-way split; a variant is persisted as its ordinal, so reordering A and B would remap
	 * assignments that are already stored.
	 */
	public static enum ABTest {
		A,
        B;

		/**
		 * Linear search over the values; any ordinal with no matching constant (for example 5)
		 * falls back to A instead of throwing.
		 */
		public static ABTest fromOrdinal(int ordinal) {
			for (ABTest testCase : values()) {
				if (testCase.ordinal() == ordinal) {
					return testCase;
				}
			}
			return A;
		}

        /**
         * A new Random is created per call and nextBoolean picks A or B with equal odds.
         */
        public static ABTest generateAOrB() {
            boolean isBranchA = new Random().nextBoolean();
            return isBranchA ? ABTest.A : B;
        }
	}

	/**
	 * Removes the auth JSON, token, Facebook, Google+, Twitter uid/token, GCM id, sign-in and
	 * sign-up flags and the server mode in one apply; TWITTER_USERNAME, USERNAME, counters, dates
	 * and language settings are left in place, and clearing TEST_MODE makes getConnectedServer
	 * fall back to MODE_LANRETRA.
	 */
	public static void clearAuth(Context context) {
		SharedPreferences.Editor pref = getInstance(context).edit();
		pref.remove(AUTH_JSON);
		pref.remove(AUTH_TOKEN);
		pref.remove(FACEBOOK_ACCESS_TOKEN);
		pref.remove(FACEBOOK_ACCESS_EXPIRES);
		pref.remove(FACEBOOK_UID);
		pref.remove(FACEBOOK_USERNAME);

		pref.remove(GOOGLE_PLUS_USERNAME);
		pref.remove(GOOGLE_PLUS_UID);
		pref.remove(GOOGLE_PLUS_TOKEN);
		pref.remove(GOOGLE_PLUS_EMAIL);

        pref.remove(TWITTER_UID);
        pref.remove(TWITTER_TOKEN);

        pref.remove(GCM_ID);

		pref.remove(SIGNINED);
		pref.remove(SIGN_UP_PROCESSING);
		pref.remove(IS_SIGN_UP_PROCESSING);
		pref.remove(TEST_MODE);
		pref.apply();
	}

	public static void clearGCMID(Context context) {
		SharedPreferences.Editor pref = getInstance(context).edit();
		pref.remove(GCM_ID);
		pref.apply();
	}

    /**
     * Given the int already read from key type, an unset value (-1) draws a random variant and
     * persists its ordinal under the same key, so later calls read it back and the user keeps that
     * variant; any other value is mapped with fromOrdinal.
     */
    private static ABTest getABTestValue(Context context, int id, String type) {
        if (id == AB_TEST_NOT_SET) {
            SharedPreferences.Editor pref = getInstance(context).edit();

            ABTest abTest = ABTest.generateAOrB();
            pref.putInt(type, abTest.ordinal());
            pref.apply();

            return abTest;
        } else {
            return ABTest.fromOrdinal(id);
        }
    }

	public static long getAccessExpires(Context context) {
		return getInstance(context).getLong(FACEBOOK_ACCESS_EXPIRES, 0);
	}

	/**
	 * Deserializes the stored JSON string with Gson; a missing key returns null without touching
	 * anything else.
	 */
	public static AuthJson getAuthJson(Context context) {
		String authJson = getInstance(context).getString(AUTH_JSON, null);
		if (authJson == null) return null;

		Gson gson = new Gson();
		AuthJson auth = null;
		try {
			auth = gson.fromJson(authJson, AuthJson.class);
		} catch (Exception e) {
			// A stored string Gson cannot parse wipes all sign-in data through clearAuth, and the
			// method then returns null as if signed out.
			clearAuth(context);
		}
		return auth;
	}

	public static String getCampaign(Context context) {
		return getInstance(context).getString(UTM_SOURCE, null);
	}

    /**
     * Defaults to 1, not 0, so a fresh install starts one step into the count toward
     * SHARE_CARD_RECOMMEND_COUNT.
     */
    private static int getCardShowVisitCount(Context context) {
        return getInstance(context).getInt(IS_SHARE_CARD_COUNT, 1);
    }

	/**
	 * Defaults to MODE_LANRETRA when no mode has been chosen.
	 */
	public static int getConnectedServer(Context context) {
		return getInstance(context).getInt(TEST_MODE, MODE_LANRETRA);
	}

    public static String getDefaultLanguageCode(Context context) {
        String code = getInstance(context).getString(LANGUAGE_CODE, null);
        if (code == null) {
            // Only used when no language was saved; each replace works on substrings of the
            // locale's language code, so a device locale "in" is returned as "id", while "iw"
            // comes back unchanged.
            code = Locale.getDefault().getLanguage().replace("iw", "iw").replace("in", "id").replace("ji", "vi");
        }

        return code;
    }

    public static String getDefaultLanguageName(Context context) {
        String name = getInstance(context).getString(LANGUAGE_NAME, null);
        if (name == null) {
            name = Locale.getDefault().getDisplayLanguage();
        }
        return name;
    }

	public static String getFacebookAppID(Context context) {
		if (context == null) return null;
		// The resource string is chosen by the stored server mode; with no mode saved it is
		// MODE_LANRETRA.
		switch (getConnectedServer(context)) {
		case MODE_BALMBEES:
			return context.getString(R.string.facebook_app_id_balmbees);
		case MODE_LANRETRA:
			return context.getString(R.string.facebook_app_id_lanretra);
		case MODE_FANTAGRAM:
			return context.getString(R.string.facebook_app_id_fantagram);
		// Local mode reuses the fantagram Facebook app id.
		case MODE_LOCAL:
            return context.getString(R.string.facebook_app_id_fantagram);
        }
		// Reached for any stored mode outside 0 to 3, so callers can get null here as well as for
		// a null Context.
		return null;
	}

	public static String getFbAccessToken(Context context) {
		return getInstance(context).getString(FACEBOOK_ACCESS_TOKEN, null);
	}

	public static String getFbUID(Context context) {
		return getInstance(context).getString(FACEBOOK_UID, null);
	}

	public static String getFbUserName(Context context) {
		return getInstance(context).getString(FACEBOOK_USERNAME, null);
	}

	public static String getGCMRegisterID(Context content) {
		// Unlike the other string getters, the default here is an empty string, so callers see ""
		// rather than null when no id is stored.
		return getInstance(content).getString(GCM_ID, "");
	}

	public static String getGpEmail(Context context) {
		return getInstance(context).getString(GOOGLE_PLUS_EMAIL, null);
	}

	public static String getGpToken(Context context) {
		return getInstance(context).getString(GOOGLE_PLUS_TOKEN, null);
	}

	public static String getGpUID(Context context) {
		return getInstance(context).getString(GOOGLE_PLUS_UID, null);
	}

	public static String getGpUserName(Context context) {
		return getInstance(context).getString(GOOGLE_PLUS_USERNAME, null);
	}

	public static long getInstalledDate(Context context) {
		return getInstance(context).getLong(INSTALLED_DATE, 0);
	}

	/**
	 * Lazy singleton: once mPref is set the Context argument is ignored, so every accessor can be
	 * called with any Context, or even null, after the first successful call.
	 */
	private static SharedPreferences getInstance(Context context) {
		synchronized (mSingletonLock) {
            if (mPref != null) {
                return mPref;
            }
            // With a null Context before the first successful call, mPref stays null and is
            // returned as null, so the caller's getX or edit call fails.
            if (context != null) {
                // Both branches open the same file name; from HONEYCOMB on, a different mode flag
                // is passed instead of MODE_PRIVATE.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    mPref = context.getSharedPreferences("vinglef", 4);
                } else {
                    mPref = context.getSharedPreferences("vinglef", Context.MODE_PRIVATE);
                }
            }

            return mPref;
        }
	}

    /**
     * Reads the stored variant with AB_TEST_NOT_SET as default, so the first call assigns and
     * saves a random A or B that all later calls return.
     */
    public static ABTest getInterestShareInviteABTest(Context context) {
        int id = getInstance(context).getInt(INTEREST_SHARE_INVITE_AB_TEST, AB_TEST_NOT_SET);
        return getABTestValue(context, id, INTEREST_SHARE_INVITE_AB_TEST);
    }

    /**
     * Per-interest keys are the id followed by the suffix, e.g. interest 42 maps to
     * "42_interest_shared" and "42_interest_view_count".
     */
    private static String getInterestSharedKey(int interestId) {
        return interestId + INTEREST_SHARED_SUFFIX;
    }

	public static int getInterestViewCount(Context context, int interestId) {
		return getInstance(context).getInt(getInterestViewCountKey(interestId), 0);
	}

	private static String getInterestViewCountKey(int interestId) {
		return interestId + INTEREST_VIEW_COUNT_SUFFIX;
	}

	public static boolean getIsSignUpProcessing(Context context) {
        return getInstance(context).getBoolean(IS_SIGN_UP_PROCESSING, false);
    }

	/**
	 * A default of -1 separates "banner never viewed" from a real timestamp written by
	 * updateLastInterestBannerViewDate.
	 */
	public static long getLastInterestBannerViewDate(Context context) {
		return getInstance(context).getLong(LAST_INTEREST_BANNER_VIEW_DATE, -1);
	}

	public static int getLastSession(Context context) {
		return getInstance(context).getInt(LAST_SESSION, -1);
	}

	public static long getLastVisitedDate(Context context) {
		return getInstance(context).getLong(LAST_VISITED_DATE, 0);
	}

	public static String getReferrer(Context context) {
		return getInstance(context).getString(REFERRER, null);
	}

	public static long getRunCount(Context context) {
		return getInstance(context).getLong(RUN_COUNT, 0);
	}

	public static boolean getSignIned(Context context) {
		return getInstance(context).getBoolean(SIGNINED, false);
	}

	public static long getSignedDate(Context context) {
		return getInstance(context).getLong(SIGNED_DATE, 0);
	}

	public static String getTwitterToken(Context context) {
		return getInstance(context).getString(TWITTER_TOKEN, null);
	}

	public static String getTwitterUid(Context context) {
		return getInstance(context).getString(TWITTER_UID, null);
	}

	public static String getTwitterUsername(Context context) {
		return getInstance(context).getString(TWITTER_USERNAME, null);
	}

	public static String getUserName(Context context) {
		return getInstance(context).getString(USERNAME, "");
	}

    public static boolean hasShownHowToAddACard(Context context) {
        return getInstance(context).getBoolean(HAS_SHOWN_HOW_TO_ADD_A_CARD, false);
    }

	/**
	 * Reads the current count (0 when absent) and writes count + 1, so the first call stores 1.
	 */
	public static void incRunCount(Context context) {
		long count = getRunCount(context);
		SharedPreferences.Editor pref = getInstance(context).edit();
		pref.putLong(RUN_COUNT, ++count);
		pref.apply();
	}

    /**
     * With the default of 1 the stored value goes 1 to 2 to 3 to 4 across three calls; at 4 the
     * check fails, nothing is put, and the empty edit is still applied.
     */
    public static void increaseCardShowVisitCount(Context context) {
        SharedPreferences.Editor editor = getInstance(context).edit();
        final int count = getCardShowVisitCount(context);
        if (count <= SHARE_CARD_RECOMMEND_COUNT)
            editor.putInt(IS_SHARE_CARD_COUNT, count + 1);
        editor.apply();
    }

	public static void increaseInterestViewCount(Context context, int interestId) {
		setInterestViewCount(context, interestId, getInterestViewCount(context, interestId) + 1);
	}

	public static boolean isInterestShared(Context context, int interestId) {
		return getInstance(context).getBoolean(getInterestSharedKey(interestId), false);
	}

	public static boolean isOnAnalyticsToast(Context context) {
		return getInstance(context).getBoolean(SHOW_ANALYTICS_TOAST, true);
	}

    /**
     * True only while the count is exactly 3, i.e. after two increments from the default; the next
     * increment moves it to 4 and this stays false from then on.
     */
    public static Boolean needToShowShareRecommend(Context context) {
        return getCardShowVisitCount(context) == SHARE_CARD_RECOMMEND_COUNT;
    }

	/**
	 * Serialization and the write run inside a runnable posted through BackgroundHandler, which
	 * hands the Context to run; this method returns before that, so a getAuthJson issued right
	 * after can still read the previous value.
	 */
	public static void setAuthJson(final Context context, final AuthJson authJson) {
		BackgroundHandler.post(new WeakRunnable<Context>(context) {
            @Override
            public void run(Context context) {
                final String authString = new Gson().toJson(authJson);
                SharedPreferences.Editor pref = getInstance(context).edit();
                pref.putString(AUTH_JSON, authString);
                pref.apply();
            }
        });
	}

	public static void setCampaign(Context context, String campaign) {
		SharedPreferences.Editor pref = getInstance(context).edit();
		pref.putString(UTM_SOURCE, campaign);
		pref.apply();
	}

    public static void setDefaultLanguage(Context context, String code, String name) {
        SharedPreferences.Editor pref = getInstance(context).edit();
        pref.putString(LANGUAGE_NAME, name);
        pref.putString(LANGUAGE_CODE, code);
        pref.apply();
    }

	public static void setFbAccessToken(Context context, String accessToken, long expires) {
		SharedPreferences.Editor pref = getInstance(context).edit();
		pref.putString(FACEBOOK_ACCESS_TOKEN, accessToken);
		pref.putLong(FACEBOOK_ACCESS_EXPIRES, expires);
		pref.apply();
	}

	public static void setFbUID(Context context, String uid) {
		SharedPreferences.Editor pref = getInstance(context).edit();
		pref.putString(FACEBOOK_UID, uid);
		pref.apply();
	}

	public static void setFbUserName(Context context, String username) {
		SharedPreferences.Editor pref = getInstance(context).edit();
		pref.putString(FACEBOOK_USERNAME, username);
		pref.apply();
	}

	public static void setGCMRegisterID(Context context, String id) {
		SharedPreferences.Editor pref = getInstance(context).edit();
		pref.putString(GCM_ID, id);
		pref.apply();
	}

	public static void setGpEmail(Context context, String email) {
		SharedPreferences.Editor pref = getInstance(context).edit();
		pref.putString(GOOGLE_PLUS_EMAIL, email);
		pref.apply();
	}

	public static void setGpName(Context context, String username) {
		SharedPreferences.Editor pref = getInstance(context).edit();
		pref.putString(GOOGLE_PLUS_USERNAME, username);
		pref.apply();
	}

	public static void setGpToken(Context context, String token) {
		SharedPreferences.Editor pref = getInstance(context).edit();
		pref.putString(GOOGLE_PLUS_TOKEN, token);
		pref.apply();
	}

	public static void setGpUID(Context context, String uid) {
		SharedPreferences.Editor pref = getInstance(context).edit();
		pref.putString(GOOGLE_PLUS_UID, uid);
		pref.apply();
	}

    public static void setHasShownHowToAddACard(Context context, boolean value) {
        SharedPreferences.Editor pref = getInstance(context).edit();
        pref.putBoolean(HAS_SHOWN_HOW_TO_ADD_A_CARD, value);
        pref.apply();
    }

	public static void setInstalledDate(Context context, long installed_date) {
		SharedPreferences.Editor pref = getInstance(context).edit();
		pref.putLong(INSTALLED_DATE, installed_date);
		pref.apply();
	}

	public static void setInterestShared(Context context, int interestId) {
		SharedPreferences.Editor pref = getInstance(context).edit();
		pref.putBoolean(getInterestSharedKey(interestId), true);
		pref.apply();
	}

	public static void setInterestViewCount(Context context, int interestId, int count) {
		SharedPreferences.Editor pref = getInstance(context).edit();
		pref.putInt(getInterestViewCountKey(interestId), count);
		pref.apply();
	}

	public static void setIsSignUpProcessing(Context context, boolean isSignUpProcessing) {
		SharedPreferences.Editor pref = getInstance(context).edit();
		pref.putBoolean(IS_SIGN_UP_PROCESSING, isSignUpProcessing);
		pref.apply();
	}

	public static void setLastSession(Context context, int session) {
		SharedPreferences.Editor pref = getInstance(context).edit();
		pref.putInt(LAST_SESSION, session);
		pref.apply();
	}

	public static void setLastVisitedDate(Context context, long date) {
		SharedPreferences.Editor pref = getInstance(context).edit();
		pref.putLong(LAST_VISITED_DATE, date);
		pref.apply();
	}

	/**
	 * Saves the server mode under TEST_MODE, the key getConnectedServer reads.
	 */
	public static void setMode(Context context, int balmbees_or_lanretra) {
		SharedPreferences.Editor pref = getInstance(context).edit();
		pref.putInt(TEST_MODE, balmbees_or_lanretra);
		// The GCM registration id is dropped in the same commit as the mode change, so
		// getGCMRegisterID returns "" until a new one is set.
		pref.remove(GCM_ID);
		pref.apply();
	}

	public static void setReferrer(Context context, String referrer) {
		SharedPreferences.Editor pref = getInstance(context).edit();
		pref.putString(REFERRER, referrer);
		pref.apply();
	}

	public static void setShowRateDialog(Context context, boolean showRate) {
		SharedPreferences.Editor pref = getInstance(context).edit();
		pref.putBoolean(SHOW_DIALOG, showRate);
		pref.apply();
	}

	/**
	 * The step string is saved inside the stored AuthJson (finished_sign_up_step), not under
	 * SIGN_UP_PROCESSING, and nothing is written when no auth JSON is stored or it fails to parse.
	 */
	public static void setSignUpProcessing(Context context, String sign_up_steps) {
		AuthJson auth = getAuthJson(context);
		if (auth == null) return;

		auth.finished_sign_up_step = sign_up_steps;
		setAuthJson(context, auth);
	}

	public static void setSignedDate(Context context, long signed_date) {
		SharedPreferences.Editor pref = getInstance(context).edit();
		pref.putLong(SIGNED_DATE, signed_date);
		pref.apply();
	}

	public static void setTwitterToken(Context context, String token) {
		SharedPreferences.Editor pref = getInstance(context).edit();
		pref.putString(TWITTER_TOKEN, token);
		pref.apply();
	}

	public static void setTwitterUid(Context context, String uid) {
		SharedPreferences.Editor pref = getInstance(context).edit();
		pref.putString(TWITTER_UID, uid);
		pref.apply();
	}

	public static void setTwitterUsername(Context context, String username) {
		SharedPreferences.Editor pref = getInstance(context).edit();
		pref.putString(TWITTER_USERNAME, username);
		pref.apply();
	}

	public static void setUserName(Context context, String username) {
		SharedPreferences.Editor pref = getInstance(context).edit();
		pref.putString(USERNAME, username);
		pref.apply();
	}

	public static boolean showRateDialog(Context context) {
		return getInstance(context).getBoolean(SHOW_DIALOG, true);
	}

	/**
	 * The flag defaults to true, so on a fresh install the first call stores and returns false;
	 * the returned value is the new state.
	 */
	public static boolean toggleAnalyticsToast(Context context) {
		boolean onToast = isOnAnalyticsToast(context);
		SharedPreferences.Editor prev = getInstance(context).edit();
		prev.putBoolean(SHOW_ANALYTICS_TOAST, !onToast);
		prev.apply();
		return !onToast;
	}

	/**
	 * Stores the current wall-clock time in milliseconds from Calendar.getInstance().
	 */
	public static void updateLastInterestBannerViewDate(Context context) {
		SharedPreferences.Editor pref = getInstance(context).edit();
		pref.putLong(LAST_INTEREST_BANNER_VIEW_DATE, Calendar.getInstance().getTimeInMillis());
		pref.apply();
	}
}
