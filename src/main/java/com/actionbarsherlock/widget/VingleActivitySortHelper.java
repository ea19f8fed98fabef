package com.actionbarsherlock.widget;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Remembers when the user last shared to each app and orders share targets by it, the most
 * recent first. It lives in this package to sort the share provider's package-private chooser
 * model.
 */
public class VingleActivitySortHelper implements ActivityChooserModel.ActivitySorter {

    private static final String PREFERENCES_NAME = "share_history";

    private final Context mContext;

    public VingleActivitySortHelper(Context context) {
        // Only the application context is kept, so holding this sorter does not hold an activity.
        mContext = context.getApplicationContext();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Records that the user shared to the app with this package just now.
     */
    public static void share(Context context, String packageName) {
        // The key is the package name and the value the time. commit writes before returning, so
        // the next sort already sees the new time.
        getPreferences(context).edit().putLong(packageName, System.currentTimeMillis()).commit();
    }

    /**
     * When the user last shared to the app, in milliseconds since the epoch; 0 if never.
     */
    public static long whenShared(Context context, String packageName) {
        return getPreferences(context).getLong(packageName, 0);
    }

    @Override
    public void sort(Intent intent, List<ActivityChooserModel.ActivityResolveInfo> activities,
            List<ActivityChooserModel.HistoricalRecord> historicalRecords) {
        Collections.sort(activities, new Comparator<ActivityChooserModel.ActivityResolveInfo>() {
            @Override
            public int compare(ActivityChooserModel.ActivityResolveInfo lhs, ActivityChooserModel.ActivityResolveInfo rhs) {
                // Each comparison reads the preferences again for both sides.
                long lhsShared = whenShared(mContext, lhs.resolveInfo.activityInfo.packageName);
                long rhsShared = whenShared(mContext, rhs.resolveInfo.activityInfo.packageName);
                // Most recent first. Apps never shared to read 0 and go last. Collections.sort is
                // stable, so ties keep the order they came in.
                return lhsShared > rhsShared ? -1 : (lhsShared < rhsShared ? 1 : 0);
            }
        });
    }
}
