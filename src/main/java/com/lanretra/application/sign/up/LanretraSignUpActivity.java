/*
 * Runs sign-up from account creation to the dashboard. It first shows the create-account form.
 * When the account is created, it sends the pending follows and joins kept in SPPendingJob:
 * collections first, then interests. Each step is retried and falls back to a retry screen. If
 * nothing is pending, a user who has already joined interests goes to the dashboard, and anyone
 * else goes to LanretraSignUpProcessActivity. The loading overlay is shown and hidden through
 * events on LanretraEventBus.
 */
package com.lanretra.application.sign.up;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.android.volley.VolleyError;
import com.lanretra.android.R;
import com.lanretra.application.common.SPPendingJob;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.data_provider.LanretraPreference;
import com.lanretra.application.events.activity_events.HideLoadingEvent;
import com.lanretra.application.events.activity_events.ShowErrorDialogEvent;
import com.lanretra.application.events.activity_events.ShowLoadingEvent;
import com.lanretra.application.helper.LanretraGoogleAnalyticsHelper;
import com.lanretra.application.json.AuthJson;
import com.lanretra.application.sign.LanretraSignBaseActivity;
import com.lanretra.application.sign.up.process.UpdateSignUpProcessStatusRequest;
import com.lanretra.application.sign.up.process.LanretraSignUpProcessActivity;
import com.lanretra.custom_view.LanretraToast;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.network.APIResponseHandler;

/**
 * register activity
 */
public class LanretraSignUpActivity extends LanretraSignBaseActivity implements CreateAccountFragment.OnCreateAccountListener, JoinInterestRetryFragment.OnRetryListener {

    /**
     * These tags keep each fragment from being added twice. onBackPressed also uses them to tell
     * whether the retry screen is showing.
     */
    private static final String RETRY = "retry";
    private static final String CREATE_ACCOUNT = "create_account";

    /**
     * A null user counts as not joined. A count of exactly 1 also returns false, so the user needs
     * at least two parties.
     */
    private boolean hasJoinedInterests() {
        AuthJson auth = LanretraInstanceData.getCurrentUser(this);
        return auth != null && auth.parties_count > 1;
    }

    /**
     * tryCount starts at 0 and goes up by one per failure. It gives up only when a request with
     * tryCount above 3 fails, so the calls with 0, 1, 2, 3 and 4 make five attempts in all. Each
     * attempt also has its own request retry policy.
     */
    private void requestCollections(final int tryCount) {

        final APIResponseHandler<Object> responseHandler = new APIResponseHandler<Object>(LanretraSignUpActivity.this) {
            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                if (tryCount > 3) {
                    LanretraEventBus.getInstance().post(new HideLoadingEvent());
                    LanretraToast.show(LanretraSignUpActivity.this, getString(R.string.fail_to_connect_a_server));
                    showRetry();
                } else {
                    requestCollections(tryCount + 1);
                }
            }

            @Override
            public void onResponse(Object response) {
                super.onResponse(response);
                // Pending collections are cleared only after the server accepts them, so a retry
                // after a failure sends them again.
                SPPendingJob.getInstance().clearFollowedCollections();
                // The loading overlay stays up while the chain goes on to interests. It is hidden
                // here only when this is the last step.
                if(SPPendingJob.getInstance().getInterestsCount() > 0) {
                    requestInterests(0);
                } else {
                    LanretraEventBus.getInstance().post(new HideLoadingEvent());
                    LanretraSignUpActivity.this.showDashboard(LanretraInstanceData.getCurrentUsername(LanretraSignUpActivity.this));
                }
            }
        };

        FollowCollectionsRequest request = FollowCollectionsRequest.newRequest(this, SPPendingJob.getInstance().getCollectionIds(), responseHandler);

        request(request);
    }

    /**
     * Uses the same five-attempt scheme as requestCollections. It ends either in the dashboard or
     * in the retry screen.
     */
    private void requestInterests(final int tryCount) {

        final APIResponseHandler<Object[]> responseHandler = new APIResponseHandler<Object[]>(LanretraSignUpActivity.this) {
            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                if (tryCount > 3) {
                    LanretraEventBus.getInstance().post(new HideLoadingEvent());
                    LanretraToast.show(LanretraSignUpActivity.this, getString(R.string.fail_to_connect_a_server));
                    showRetry();
                } else {
                    requestInterests(tryCount + 1);
                }
            }

            @Override
            public void onResponse(Object[] response) {
                super.onResponse(response);
                // Pending interests are cleared only on success, so pressing retry sends the same
                // ids again.
                SPPendingJob.getInstance().clearJoinedInterests();
                LanretraEventBus.getInstance().post(new HideLoadingEvent());
                LanretraSignUpActivity.this.showDashboard(LanretraInstanceData.getCurrentUsername(LanretraSignUpActivity.this));
            }
        };

        JoinInterestsRequest request = JoinInterestsRequest.newRequest(this, SPPendingJob.getInstance().getInterestIdsJson(), responseHandler);

        request(request);
    }

    /**
     * Sends the ACTION_LOGIN broadcast. This activity's finish receiver is unregistered during the
     * send and registered again afterwards.
     */
    private void finishOtherSignActivities() {
        unregisterFinishReceiver();
        Intent intent = new Intent();
        intent.setAction("com.lanretra.ACTION_LOGIN");
        sendBroadcast(intent);
        registerFinishReceiver();
    }

    /**
     * May be reached from a network callback after the activity state was saved, which is why the
     * commit allows state loss. The tag check keeps repeated failures from stacking retry screens.
     */
    private void showRetry() {
        finishOtherSignActivities();
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentByTag(RETRY) == null) {
            FragmentTransaction ft = fm.beginTransaction();
            Fragment fragment = new JoinInterestRetryFragment();
            ft.replace(R.id.content, fragment, RETRY);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Clears the activities above the process screen and finishes this one, so Back does not
     * return to sign-up.
     */
    private void showSignUpProcess() {
        Intent intent = new Intent(this, LanretraSignUpProcessActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startActivity(intent);
        finish();
    }

    /**
     * The order of checks is: pending collections, then pending interests, then an existing join,
     * then the sign-up process screen. Collections go first because their success handler
     * continues on to interests.
     */
    private void showSignUpProcessOrRequestInterests() {
        if(SPPendingJob.getInstance().getCollectionsCount() > 0) {
            LanretraEventBus.getInstance().post(new ShowLoadingEvent(getString(R.string.loading)));
            requestCollections(0);
        } else if (SPPendingJob.getInstance().getInterestsCount() > 0) {
            LanretraEventBus.getInstance().post(new ShowLoadingEvent(getString(R.string.loading)));
            requestInterests(0);
        } else if (hasJoinedInterests()) {
            showDashboard(LanretraInstanceData.getCurrentUsername(this));
        } else {
            showSignUpProcess();
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        // On the retry screen, Back leaves through tryToFinish instead of the default back
        // handling.
        if (fm.findFragmentByTag(RETRY) != null) {
            tryToFinish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sign_progress);
        setTitle(R.string.sign_up);

        //get parameters from intent.
        Intent intent = getIntent();
        String username = intent.getStringExtra("username");
        String email = intent.getStringExtra("email");
        String type = intent.getStringExtra("type");

        // The intent extras are handed to the form. On recreation, showCreateAccount keeps the
        // fragment that was restored.
        showCreateAccount(username, email, type);

        registerFinishReceiver();
    }

    @Override
    public void onCreateAccountError(String errorKey, String errorMessage) {
        LanretraEventBus.getInstance().post(new HideLoadingEvent());
        LanretraEventBus.getInstance().post(new ShowErrorDialogEvent(errorKey, errorMessage));
    }

    @Override
    public void onCreateAccountFinish(String signIdentifier, String currentUserName) {
        // A user who has already joined parties goes straight to the dashboard and skips any
        // pending collections or interests. This branch hides the overlay that
        // onCreateAccountStart showed.
        if (hasJoinedInterests()) {
            LanretraEventBus.getInstance().post(new HideLoadingEvent());
            showDashboard(currentUserName);
        } else {
            showSignUpProcessOrRequestInterests();
        }
    }

    @Override
    public void onCreateAccountStart() {
        LanretraEventBus.getInstance().post(new ShowLoadingEvent(getString(R.string.sign_up)));
    }

    @Override
    public void onRetryClicked() {
        LanretraGoogleAnalyticsHelper.sendEvent(LanretraGoogleAnalyticsHelper.EventCategory.AndroidSignUp, LanretraGoogleAnalyticsHelper.EventAction.ButtonPressOneTime, LanretraGoogleAnalyticsHelper.EventName.SignUpRetry);
        showSignUpProcessOrRequestInterests();
    }


    /**
     * The keys match the intent extras read in onCreate.
     */
    private Bundle getBundle(String username, String email, String type) {
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        bundle.putString("username", username);
        bundle.putString("email", email);

        return bundle;
    }


    protected void showCreateAccount(String username, String email, String type) {
        FragmentManager fm = getSupportFragmentManager();
        // Skips the add when a create-account fragment already exists, for example one restored
        // after a configuration change.
        if (fm.findFragmentByTag(CREATE_ACCOUNT) == null) {
            FragmentTransaction ft = fm.beginTransaction();
            CreateAccountFragment fragment = new CreateAccountFragment();
            fragment.setArguments(getBundle(username, email, type));
            ft.replace(R.id.content, fragment, CREATE_ACCOUNT);
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    protected void showDashboard(String name) {
        // The status update is sent with a null handler and its result is not awaited. The local
        // flag is set to "done" at once, and RESULT_OK tells the caller sign-up finished.
        request(UpdateSignUpProcessStatusRequest.newRequest(this, "done", null));
        LanretraPreference.setSignUpProcessing(this, "done");
        setResult(RESULT_OK);
        super.showDashboard(name);
    }
}
