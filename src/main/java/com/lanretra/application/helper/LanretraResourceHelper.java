package com.lanretra.application.helper;

import android.content.Context;

import com.lanretra.application.data_provider.LanretraPreference;
import com.lanretra.framework.ResourceHelper;

import java.util.Locale;

/**
 * Resource lookups in the user's default content language rather than the device language.
 */
public class LanretraResourceHelper {

    public static String getLocalizedString(Context context, int resId, Object... args) {
        Locale locale = new Locale(LanretraPreference.getDefaultLanguageCode(context));
        return ResourceHelper.getLocalizedString(context, locale, resId, args);
    }
}
