/*
 * Represents a language as a code plus a display name. toString and fromString store it as the
 * text "code,name", and the nested comparator moves the default locale's language to the front.
 */
package com.lanretra.application.data;

import android.text.TextUtils;

import java.util.Comparator;
import java.util.Locale;

public class Language {

    public static final String SEPARATOR = ",";

    public final String mCode;
    public final String mName;

    /**
     * A null code falls back to "en"; the name is the locale's display name in the default locale.
     */
    public Language(String languageCode) {
        if (languageCode == null) {
            languageCode = "en";
        }
        mName = (new Locale(languageCode)).getDisplayName();
        mCode = languageCode;
    }

    public Language(String code, String name) {
        mName = name;
        mCode = code;
    }

    /**
     * Returns null for empty input or for text that does not split into exactly two parts, so a
     * name containing a comma does not parse back.
     */
    public static Language fromString(String code) {
        if (!TextUtils.isEmpty(code)) {
            String[] params = code.split(SEPARATOR);
            if (params.length == 2) {
                return new Language(params[0], params[1]);
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        boolean rv = false;
        if (o instanceof Language) {
            Language other = (Language) o;
            rv = mCode.equals(other.mCode);
            rv = rv && mName.equals(other.mName);
        }
        return rv;
    }

    @Override
    public String toString() {
        return mCode + SEPARATOR + mName;
    }
    public static class LanguageComparator implements Comparator<Language> {

        /**
         * Read once when the class loads, so later changes to the default locale are not seen.
         */
        private static final String SYSTEM_LAN_CODE = Locale.getDefault().getLanguage();

        @Override
        public int compare(final Language one, final Language other) {

            if (SYSTEM_LAN_CODE != null) {
                if (SYSTEM_LAN_CODE.equals(one.mCode)) {
                    return -1;
                } else if (SYSTEM_LAN_CODE.equals(other.mCode)) {
                    return 1;
                }
            }

            // Any other pair compares equal, so a stable sort keeps their existing order.
            return 0;
        }
    }
}
