/*
 * Hosts the sign-in screen: on creation it shows one sign-in fragment under the tag SIGNIN and
 * then reacts to that fragment's callbacks. Start, cancel, error and finish become loading and
 * error-dialog events on the app event bus. A finished sign-in opens the dashboard, a needed
 * account opens the sign-up activity, and a forgotten password opens a web page through a VIEW
 * intent. Activity results are relayed to the tagged fragment so its SNS button child can complete
 * its flow.
 */
package com.lanretra.application.sign.in;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.lanretra.android.R;
import com.lanretra.application.events.activity_events.HideLoadingEvent;
import com.lanretra.application.events.activity_events.ShowErrorDialogEvent;
import com.lanretra.application.events.activity_events.ShowLoadingEvent;
import com.lanretra.application.helper.sns.LanretraFacebookHelper;
import com.lanretra.application.sign.LanretraSignBaseActivity;
import com.lanretra.application.sign.up.LanretraSignUpActivity;
import com.lanretra.framework.GoogleAnalyticsWrapper;
import com.lanretra.framework.LanretraEventBus;

public class LanretraSignInActivity extends LanretraSignBaseActivity
        implements SignInFragment.OnLanretraSignInListener {

    /**
     * Fragment tag used both to add the sign-in fragment and to find it again when forwarding
     * activity results.
     */
    public static final String SIGNIN = "signin";

    /**
     * Packs the four values under the keys type, username, email and uid for the sign-up activity;
     * uid is null when the fragment forwarded an SNS sign-up request rather than an email
     * conflict.
     */
    private Intent getSignUpIntent(String type, String username, String email, String uid) {
        Intent intent = new Intent(this, LanretraSignUpActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("username", username);
        intent.putExtra("email", email);
        intent.putExtra("uid", uid);
        return intent;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        FragmentManager manager = getSupportFragmentManager();
        // Looked up by tag, so a fragment restored by the FragmentManager is found too; if none is
        // attached, the result only goes to the base class.
        Fragment currentFragment = manager.findFragmentByTag(SIGNIN);
        if (currentFragment != null) {
            currentFragment.onActivityResult(requestCode, resultCode,
                    data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before showSignIn, which places the fragment into the layout's
        // content container.
        setContentView(R.layout.act_sign_progress);
        registerFinishReceiver();
        showSignIn();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GoogleAnalyticsWrapper.dispatch();
    }

    @Override
    public void onForgetPassword() {
        showForgetPassword();
    }

    @Override
    public void onNeedToCreateAccount(String type, String username, String email, String uid) {
        LanretraEventBus.getInstance().post(new HideLoadingEvent());
        // Loading is hidden first because the sign-in flow ends here and the sign-up screen takes
        // over.
        startActivity(getSignUpIntent(type, username, email, uid));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the newest launch rather than
        // the one that created the activity.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LanretraFacebookHelper.publishInstallAsync(this);
    }

    @Override
    public void onSignInCancel() {
        LanretraEventBus.getInstance().post(new HideLoadingEvent());
    }


    @Override
    public void onSignInError(String title, String message) {
        // Hides the loading indicator first, then asks for the error dialog with the fragment's
        // title and message.
        LanretraEventBus.getInstance().post(new HideLoadingEvent());
        LanretraEventBus.getInstance().post(new ShowErrorDialogEvent(title, message));
    }


    @Override
    public void onSignInFinish(String type, String username, String email) {
        LanretraEventBus.getInstance().post(new HideLoadingEvent());
        showDashboard(username);
    }

    @Override
    public void onSignInStart() {
        LanretraEventBus.getInstance().post(new ShowLoadingEvent(getString(R.string.sign_in)));
    }

    protected void showForgetPassword() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri url = Uri.parse("http://www.cardsite.example/users/password/new");
        intent.setData(url);
        startActivity(intent);
    }


    protected void showSignIn() {
        FragmentManager manager = getSupportFragmentManager();
        Fragment currentFragment = manager.findFragmentByTag(SIGNIN);
        // Adds the fragment only when none with the tag exists, so one restored after recreation
        // is not duplicated; commitAllowingStateLoss lets the commit run even after state was
        // saved, at the cost that the change may not be restored.
        if (currentFragment == null) {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.replace(R.id.content, new SignInFragment(), SIGNIN);
            transaction.commitAllowingStateLoss();
        }
        setTitle(getString(R.string.sign_in));
    }
}
