/*
 * Decides whether to prompt the user to rate the app. show checks the stored preference, the
 * launch count, the time since install and whether a store app exists, and only then adds a single
 * RateDialogFragment through the activity's fragment manager.
 */
package com.lanretra.application.rating;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.lanretra.application.data_provider.LanretraPreference;
import com.lanretra.framework.TimeHelper;

import java.util.List;

/**
 * Decides whether to show the rating dialog; all the checks must pass.
 */
public class RateAppHelper {
    private final static int LAUNCHES_UNTIL_PROMPT = 10;

    private final static long DAYS_UNTIL_PROMPT = 7;

    private static boolean checkDate(Context context) {
        // True only once strictly more than seven days have passed since the stored install time,
        // e.g. installed at time t, the prompt can appear only after t plus seven days in
        // milliseconds.
        if (System.currentTimeMillis() > LanretraPreference.getInstalledDate(context) + TimeHelper.daysToMillis(DAYS_UNTIL_PROMPT))
            return true;

        return false;
    }

    private static boolean checkRunCount(Context context) {
        // Matches one launch in every ten: run counts 9, 19 and 29 leave remainder 9, so while the
        // other checks pass the prompt comes back every tenth launch.
        if (LanretraPreference.getRunCount(context) % LAUNCHES_UNTIL_PROMPT == LAUNCHES_UNTIL_PROMPT - 1)
            return true;

        return false;
    }

    private static boolean isStoreInstalled(Context context) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=dummy"));
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
        return !(list == null || list.size() == 0);
    }

    public static void show(FragmentActivity activity) {
        // The checks short-circuit, so the package manager is queried only after count and date
        // pass. A user who rated or declined (RateDialogFragment) is not asked again.
        if (LanretraPreference.showRateDialog(activity) && checkRunCount(activity) && checkDate(activity)
                && isStoreInstalled(activity))
            showDialog(activity);
    }

    private static void showDialog(FragmentActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // If a dialog with this tag is already attached, nothing is added, so repeated calls never
        // stack dialogs; the empty transaction is still committed.
        if (fm.findFragmentByTag(RateDialogFragment.class.getSimpleName()) == null) {
            RateDialogFragment fragment = new RateDialogFragment();
            ft.add(fragment, RateDialogFragment.class.getSimpleName());
            ft.show(fragment);
        }
        // commitAllowingStateLoss lets this run even after the activity has saved its state,
        // accepting that the transaction may be lost if the activity is restored.
        ft.commitAllowingStateLoss();
    }
}
