// Stand-in for Google Play services' com.google.android.gms.plus.PlusClient (not served by any registry).
package com.google.android.gms.plus;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient.ConnectionCallbacks;
import com.google.android.gms.common.GooglePlayServicesClient.OnConnectionFailedListener;
import com.google.android.gms.plus.model.people.Person;

/**
 * A Google+ client without Google: connect reports the connection on the main thread, and the
 * signed-in account is the device's first Google account, as Play services takes it. With no
 * Google account on the device there is no account name and no current person.
 */
public class PlusClient {
    /** The account type of Google accounts in the AccountManager. */
    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private final Context mContext;
    private final ConnectionCallbacks mConnectionCallbacks;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mConnected = false;

    private PlusClient(Context context, ConnectionCallbacks connectionCallbacks) {
        mContext = context;
        mConnectionCallbacks = connectionCallbacks;
    }

    public static class Builder {
        private final Context mContext;
        private final ConnectionCallbacks mConnectionCallbacks;

        /**
         * No connection fails here, so the failure listener is never called.
         */
        public Builder(Context context, ConnectionCallbacks connectionCallbacks,
                OnConnectionFailedListener connectionFailedListener) {
            mContext = context;
            mConnectionCallbacks = connectionCallbacks;
        }

        /**
         * Every scope is granted to the device's account here.
         */
        public Builder setScopes(String... scopes) {
            return this;
        }

        public PlusClient build() {
            return new PlusClient(mContext, mConnectionCallbacks);
        }
    }

    /** The device's first Google account, or null. */
    private static Account googleAccount(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE);
        return accounts.length == 0 ? null : accounts[0];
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
     * The account is the device's, not one the user picked, so there is none to clear.
     */
    public void clearDefaultAccount() {
    }

    public String getAccountName() {
        Account account = googleAccount(mContext);
        return account == null ? null : account.name;
    }

    /**
     * The account's profile: its id is the account name, its display name the part before "@".
     */
    public Person getCurrentPerson() {
        final Account account = googleAccount(mContext);
        if (account == null) {
            return null;
        }
        // Built from the account name, not fetched from Google+ as Play services does.
        return new Person() {
            @Override
            public String getId() {
                return account.name;
            }

            @Override
            public String getDisplayName() {
                int at = account.name.indexOf('@');
                return at < 0 ? account.name : account.name.substring(0, at);
            }
        };
    }
}
