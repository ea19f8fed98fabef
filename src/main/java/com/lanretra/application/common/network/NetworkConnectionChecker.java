/*
 * Keeps one lazily created instance holding the ConnectivityManager that init supplies.
 * isConnected asks that manager for the active network, and release drops both so the next
 * getInstance starts fresh.
 */
package com.lanretra.application.common.network;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkConnectionChecker {

    private ConnectivityManager mConnectivityManager;

    private NetworkConnectionChecker() {
    }

    private static NetworkConnectionChecker sNetworkConnectionChecker;

    public static NetworkConnectionChecker getInstance() {
        if (sNetworkConnectionChecker == null) {
            sNetworkConnectionChecker = new NetworkConnectionChecker();
        }
        return sNetworkConnectionChecker;
    }

    public static void release() {
        sNetworkConnectionChecker.mConnectivityManager = null;
        sNetworkConnectionChecker = null;
    }

    /**
     * Must run before isConnected, and again after every release, because isConnected uses this
     * manager directly.
     */
    public void init(ConnectivityManager connectivityManager) {
        mConnectivityManager = connectivityManager;
    }

    public boolean isConnected() {

        NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
        // A network that is still connecting counts as connected.
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }
}
