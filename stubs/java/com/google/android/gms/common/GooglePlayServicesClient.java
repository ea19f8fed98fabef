// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesClient (not served by any registry).
package com.google.android.gms.common;

import android.os.Bundle;

/**
 * The callbacks a Play services client reports its connection through.
 */
public interface GooglePlayServicesClient {

    interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onDisconnected();
    }

    interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
