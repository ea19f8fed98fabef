/*
 * Sets up process-wide services once the application starts, in a fixed order: it stores a static
 * context, feeds the connectivity service to the network checker, initializes the build helper,
 * records the first install time, starts analytics and crash reporting outside test runs, then
 * initializes Volley. It then registers a dispatcher on the event bus that turns show and cancel
 * notification events into NotificationManager calls. It ends by loading the current server
 * preference. onTerminate unregisters the dispatcher and releases the network checker.
 */
package com.lanretra.application;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;

import com.squareup.otto.Subscribe;
import com.lanretra.android.R;
import com.lanretra.application.common.BuildHelper;
import com.lanretra.application.common.network.NetworkConnectionChecker;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.data_provider.LanretraPreference;
import com.lanretra.application.events.activity_events.CancelNotificationEvent;
import com.lanretra.application.events.activity_events.ShowNotificationEvent;
import com.lanretra.application.helper.LanretraGoogleAnalyticsHelper;
import com.lanretra.framework.CrashHelper;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.LanretraLog;
import com.lanretra.framework.network.LanretraVolley;

import java.lang.ref.WeakReference;

public class LanretraApplication extends Application {
    private static boolean STRICT_MODE;

    private ApplicationEventDispatcher mEventDispatcher;

    /**
     * Set in onCreate, so getContext returns null if called before the application has been
     * created.
     */
    private static Context sContext;

    public static Context getContext() {
        return sContext;
    }

    public LanretraApplication() {
        super();
    }

    /**
     * The system property is checked before the environment variable. Only the exact string "true"
     * counts, and LanretraLog.TEST forces test mode.
     */
    private boolean isTest() {
        String env = System.getProperty("ENV_TEST");
        if (env == null) env = System.getenv("ENV_TEST");
        boolean result = env != null && env.equals("true");
        return result || LanretraLog.TEST;
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate() {
        super.onCreate();

        sContext = this;

        // Runs first in onCreate, so the checker already has the ConnectivityManager before any
        // later startup step runs.
        NetworkConnectionChecker.getInstance().init((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE));

        BuildHelper.initialize(this);

        // Zero means no install date has been stored yet, so the first launch writes the current
        // time and later launches keep it.
        if (LanretraPreference.getInstalledDate(this) == 0) {
            LanretraPreference.setInstalledDate(this, System.currentTimeMillis());
        }

        // Test runs skip analytics and crash reporting; Volley and the event dispatcher are still
        // set up in both modes.
        if (!isTest()) {
            LanretraGoogleAnalyticsHelper.initTracker(this, getString(R.string.app_version), getString(R.string.app_name), BuildHelper.getInstance().getInstallerId());
            CrashHelper.start(this);
        }
        LanretraVolley.init(this);

        if (LanretraLog.DEBUG) {
        }

        if (LanretraLog.DEBUG) {
        }

        // Posting a ShowNotificationEvent or CancelNotificationEvent anywhere on the bus reaches
        // this dispatcher, which is how the card upload service shows its result notifications.
        mEventDispatcher = new ApplicationEventDispatcher(this);
        LanretraEventBus.getInstance().register(mEventDispatcher);

        LanretraInstanceData.loadCurrentConnectedServerPreference(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        LanretraEventBus.getInstance().unregister(mEventDispatcher);
        NetworkConnectionChecker.release();
    }

    /**
     * Holds the context only through a WeakReference, so it does not keep the context alive; each
     * handler returns silently once the context has been collected.
     */
    private static class ApplicationEventDispatcher {
        private NotificationManager mNotificationManager;
        private WeakReference<Context> mContextRef;

        ApplicationEventDispatcher(Context context) {
            mContextRef = new WeakReference<>(context);
        }

        private Context getContext() {
            return mContextRef.get();
        }

        @Subscribe
        public void cancelNotification(CancelNotificationEvent event) {
            Context context = getContext();
            if (context == null) return;

            // The NotificationManager is looked up on the first event and cached for later events.
            if (mNotificationManager == null) mNotificationManager = (NotificationManager) context.getSystemService(Context
                    .NOTIFICATION_SERVICE);
            mNotificationManager.cancel(event.id);
        }

        @Subscribe
        public void showNotification(ShowNotificationEvent event) {
            Context context = getContext();
            if (context == null) return;

            if (mNotificationManager == null) mNotificationManager = (NotificationManager) context.getSystemService(Context
                    .NOTIFICATION_SERVICE);
            // Notifying with an id that is already showing replaces that notification instead of
            // adding a second one.
            mNotificationManager.notify(event.id, event.notification);
        }
    }
}
