// Stand-in for Google Play services' com.google.android.gms.plus.PlusClient (not served by any registry).
package com.google.android.gms.plus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient.ConnectionCallbacks;
import com.google.android.gms.common.GooglePlayServicesClient.OnConnectionFailedListener;
import com.google.android.gms.plus.model.people.Person;

/**
 * A Google+ client without Google: connect reports the connection on the main thread, and as no
 * Google account is signed in here, there is no account name and no current person.
 */
public class PlusClient {
    private final ConnectionCallbacks mConnectionCallbacks;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mConnected = false;

    private PlusClient(ConnectionCallbacks connectionCallbacks) {
        mConnectionCallbacks = connectionCallbacks;
    }

    public static class Builder {
        private final ConnectionCallbacks mConnectionCallbacks;

        /**
         * No connection fails here, so the failure listener is never called.
         */
        public Builder(Context context, ConnectionCallbacks connectionCallbacks,
                OnConnectionFailedListener connectionFailedListener) {
            mConnectionCallbacks = connectionCallbacks;
        }

        /**
         * Scopes are granted with a Google account, which there is none of here.
         */
        public Builder setScopes(String... scopes) {
            return this;
        }

        public PlusClient build() {
            return new PlusClient(mConnectionCallbacks);
        }
    }

    public void connect() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mConnected) {
                    mConnected = true;
                    mConnectionCallbacks.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }

    /**
     * No account is ever chosen here, so there is none to clear.
     */
    public void clearDefaultAccount() {
    }

    public String getAccountName() {
        return null;
    }

    public Person getCurrentPerson() {
        return null;
    }
}
