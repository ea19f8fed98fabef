/*
 * Holds one shared, sorted list of the languages the app offers, each a code paired with a display
 * name. The private constructor fills and sorts the list. Callers reach it through getInstance and
 * then look entries up by code or take the whole list.
 */
package com.lanretra.application.data_provider;

import com.lanretra.application.data.Language;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LanguageProvider {
    /**
     * Filled once by init and sorted by LanguageComparator; getLanguages hands out this same list,
     * not a copy.
     */
    private List<Language> mLanguages;
    private static LanguageProvider sInstance = null;
    private boolean mInitialized = false;

    private LanguageProvider() {
        mLanguages = new ArrayList<Language>();
        init();
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static LanguageProvider getInstance() {
        if (sInstance == null)
            sInstance = new LanguageProvider();
        return sInstance;
    }

    /**
     * The flag is set before the entries are added, and the constructor calls this method, so the
     * checks in getLanguages and getSystemLanguage already find it true.
     */
    private void init() {
        mInitialized = true;
        mLanguages.add(new Language("ar", "Arabic"));
        mLanguages.add(new Language("bn", "Bengali"));
        mLanguages.add(new Language("km", "Cambodian"));
        mLanguages.add(new Language("zh", "中文"));
        mLanguages.add(new Language("en", "English"));
        mLanguages.add(new Language("fi", "Suomi"));
        mLanguages.add(new Language("fr", "Français"));
        mLanguages.add(new Language("de", "Deutsch"));
        mLanguages.add(new Language("he", "Hebrew"));
        mLanguages.add(new Language("hi", "Hindi"));
        mLanguages.add(new Language("id", "Bahasa Indonesia"));
        mLanguages.add(new Language("it", "Italiano"));
        mLanguages.add(new Language("ja", "日本語"));
        mLanguages.add(new Language("ko", "한국어"));
        mLanguages.add(new Language("ms", "Bahasa Melayu"));
        mLanguages.add(new Language("ne", "Nepali"));
        mLanguages.add(new Language("fa", "Persian"));
        mLanguages.add(new Language("pt", "Português"));
        mLanguages.add(new Language("pa", "Punjabi"));
        mLanguages.add(new Language("ro", "Română"));
        mLanguages.add(new Language("ru", "Русский"));
        mLanguages.add(new Language("es", "Español"));
        mLanguages.add(new Language("th", "Thai"));
        mLanguages.add(new Language("tr", "Turkish"));
        mLanguages.add(new Language("ur", "Urdu"));
        mLanguages.add(new Language("vi", "Vietnamese"));

        // The sort is the last step, so lookups and get(0) always see the comparator's order, not
        // the order of the add calls.
        Collections.sort(mLanguages, new Language.LanguageComparator());
    }

    /**
     * Linear scan that returns the first entry whose code equals the argument, or null when none
     * matches; an unknown or null code gives null.
     */
    public Language getLanguage(String code) {
        for (Language language : mLanguages) {
            if (language.mCode.equals(code)) {
                return language;
            }
        }
        return null;
    }

    public List<Language> getLanguages() {
        if (!mInitialized)
            init();
        return mLanguages;
    }

    public Language getSystemLanguage() {
        if (!mInitialized)
            init();
        // Returns whichever entry LanguageComparator puts first, not a language chosen from the
        // device settings.
        return mLanguages.get(0);
    }
}
