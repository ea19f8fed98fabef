/*
 * Entry screen of the sign flow. The start button opens the sign-up process and records an
 * analytics event, and the sign-in link opens the sign-in screen. Pressing back needs two presses
 * within three seconds to close the screen. Each time the screen is created, stored auth is
 * cleared, and a test panel is shown in debug builds or when the launching intent carries is_admin
 * set to true.
 */
package com.lanretra.application.sign;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanretra.android.R;
import com.lanretra.application.data_provider.LanretraPreference;
import com.lanretra.application.helper.LanretraGoogleAnalyticsHelper;
import com.lanretra.application.sign.in.LanretraSignInActivity;
import com.lanretra.application.sign.up.process.LanretraSignUpProcessActivity;
import com.lanretra.custom_view.LanretraToast;
import com.lanretra.framework.LanretraLog;

public class LanretraSignStartActivity extends LanretraSignBaseActivity {
    /**
     * Static, so one Handler is shared by every instance; it only runs the delayed reset of the
     * back-press flag.
     */
    private static final Handler mUIHandler = new Handler();
    /**
     * True only during the three seconds after a first back press; a second press in that window
     * finishes the activity.
     */
    private boolean mFinishApplication = false;
    
    private void showSignIn() {
        Intent intent = new Intent(LanretraSignStartActivity.this, LanretraSignInActivity.class);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        if(mFinishApplication == true) {
            finish();
        } else {
            LanretraToast.show(this, getString(R.string.please_press_back_button_again_to_exit_));

            mFinishApplication = true;

            // Clears the flag after 3000 ms. For example, presses at 0 s and 2 s close the screen,
            // but presses at 0 s and 4 s show the toast twice.
            mUIHandler.postDelayed(new Runnable() {
                public void run() {
                    mFinishApplication = false;
                }}, 3000L);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sign_start);

        Intent intent = getIntent();
        boolean isAdmin = false;

        if(intent != null)
            isAdmin = intent.getBooleanExtra("is_admin", false);
        
        Button start = (Button)findViewById(R.id.start);

        // Click Listeners
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	showSignUpProcess();

                LanretraGoogleAnalyticsHelper.sendEvent(LanretraGoogleAnalyticsHelper.EventCategory.AndroidSignUp, LanretraGoogleAnalyticsHelper.EventAction.ButtonPressOneTime, LanretraGoogleAnalyticsHelper.EventName.StartLanretra);
            }
        });

        TextView signIn = (TextView)findViewById(R.id.sign_in);

        // Show signin.
        signIn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showSignIn();
            }
        });

        registerFinishReceiver();

        // The test panel is built only in debug builds or for an admin launch; otherwise the stub
        // is left uninflated.
        if(LanretraLog.DEBUG || isAdmin) {
            LanretraTestModeWrapper.initTestLayout(findViewById(R.id.test));
        }

        // Stored auth is wiped on every creation, including after a configuration change, so
        // reaching this screen always means signed out.
        LanretraPreference.clearAuth(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        
        LanretraGoogleAnalyticsHelper.sendView(this, "Sign-Main", null);
    }

    protected void showSignUpProcess() {
        Intent intent = new Intent(this, LanretraSignUpProcessActivity.class);
        intent.putExtra("just_started", true);
        // CLEAR_TOP finishes any activities above an existing sign-up process instance instead of
        // stacking a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startActivity(intent);
    }
}
