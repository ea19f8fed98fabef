/*
 * Formats a string resource in a chosen locale by briefly switching the shared Resources
 * configuration to that locale and then switching it back.
 */
package com.lanretra.framework;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.util.Locale;

public class ResourceHelper {

	@SuppressWarnings("deprecation")
	public static String getLocalizedString(final Context context, final Locale locale, final int resId, final Object... objects) {
		
		final Resources resource = context.getResources();
		final DisplayMetrics dm = resource.getDisplayMetrics();
		final Configuration conf = resource.getConfiguration();
		final Locale tempLocale = conf.locale;
		conf.locale = locale;
		resource.updateConfiguration(conf, dm);

		final String value = context.getString(resId, objects);
		
		// Restoring the saved locale matters because the configuration object is shared, so
		// without this step the whole app would keep resolving in the borrowed locale.
		conf.locale = tempLocale;
		resource.updateConfiguration(conf, dm);

		return value;
	}
}
