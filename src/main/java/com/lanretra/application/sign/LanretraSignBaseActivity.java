/*
 * Base class for the sign screens. It wraps each subclass layout in a shared frame that has a
 * title view, and it keeps an event dispatcher on the event bus only while the activity is
 * started. On a successful sign-in it records completion in preferences, opens the main screen and
 * broadcasts a login action, so every sign screen that registered the finish receiver closes. The
 * back action pops fragments first, then asks for a second press within three seconds before
 * finishing.
 */
package com.lanretra.application.sign;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.android.volley.Request;
import com.lanretra.android.R;
import com.lanretra.application.activity_helper.ActivityEventDispatcher;
import com.lanretra.application.common.SPPendingJob;
import com.lanretra.application.data_provider.LanretraPreference;
import com.lanretra.application.helper.sns.LanretraFacebookHelper;
import com.lanretra.application.main.LanretraMainActivity;
import com.lanretra.application.service.LanretraService;
import com.lanretra.custom_view.LanretraToast;
import com.lanretra.framework.LanretraEventBus;

public abstract class LanretraSignBaseActivity extends SherlockFragmentActivity {
    private final String TAG = getClass().getSimpleName();
    public static final String COM_LANRETRA_ACTION_LOGIN = "com.lanretra.ACTION_LOGIN";

    private TextView mTitleView;
    private boolean mFinishApplication = false;
    private ActivityEventDispatcher mEventDispatcher = null;
    /**
     * Static and bound to the main looper, so it is shared by all instances; it only schedules the
     * reset of the double-back flag.
     */
    private static Handler sUIHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Init
        mEventDispatcher = new ActivityEventDispatcher(this);
    }

    /**
     * Set by registerFinishReceiver; unregisterFinishReceiver nulls it so onDestroy does not
     * unregister it a second time.
     */
    private BroadcastReceiver mReceiver = null;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mReceiver != null)
            unregisterReceiver(mReceiver);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // NOTE Do nothing. Do not call super, so no state is saved for fragments.
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so bus events reach the dispatcher only between
        // onStart and onStop.
        LanretraEventBus.getInstance().register(mEventDispatcher);

        LanretraFacebookHelper.publishInstallAsync(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LanretraEventBus.getInstance().unregister(mEventDispatcher);
    }

    protected void registerFinishReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(LanretraSignBaseActivity.COM_LANRETRA_ACTION_LOGIN);

        // Finishes this screen whenever the login action from showDashboard arrives, including the
        // broadcast this instance sends itself.
        mReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                finish();
            }
        };

        registerReceiver(mReceiver, filter);

    }

    protected void request(Request request) {
        LanretraService.getLanretraService().request(request);
    }   

    @Override
    public void setContentView(int layoutResID) {
        // The given layout never becomes the root: sign_base is set first, the requested layout is
        // inflated into sign_content, and only then can the title view be found.
        super.setContentView(R.layout.sign_base);

        FrameLayout content = (FrameLayout)findViewById(R.id.sign_content);

        LayoutInflater inflator = LayoutInflater.from(this);
        inflator.inflate(layoutResID, content, true);

        mTitleView = (TextView)findViewById(R.id.title);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Before setContentView has run, mTitleView is null and the title is silently ignored.
        if(mTitleView != null) {
            mTitleView.setText(title);
            mTitleView.setVisibility(View.VISIBLE);
        }
    }

    protected void showDashboard(String userName) {
        SPPendingJob.destory();

        LanretraPreference.setIsSignUpProcessing(this, false);
        LanretraPreference.setSignUpProcessing(this, "done");

        // Zero means no date was ever stored, so only the first sign-in writes a timestamp; later
        // sign-ins keep it.
        if(LanretraPreference.getSignedDate(this) == 0)
            LanretraPreference.setSignedDate(this, System.currentTimeMillis());

        Intent intent = new Intent(LanretraSignBaseActivity.this, LanretraMainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.putExtra("username", userName);

        startActivity(intent);

        // Sent after starting the main screen, so every other sign activity with a registered
        // finish receiver closes too.
        Intent doneIntent = new Intent();
        doneIntent.setAction(COM_LANRETRA_ACTION_LOGIN);
        sendBroadcast(doneIntent);

        finish();
    }

    protected void tryToFinish() {
        if(getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else if(mFinishApplication == true) {
            finish();
        } else {
            LanretraToast.show(this, getString(R.string.please_press_back_button_again_to_exit_));

            mFinishApplication = true;

            sUIHandler.postDelayed(new Runnable() {
                public void run() {
                    mFinishApplication = false;
                }}, 3000L);
        }
    }

    protected void unregisterFinishReceiver() {
        // Requires registerFinishReceiver to have run and the receiver to be still registered.
        unregisterReceiver(mReceiver);
        mReceiver = null;
    }
}
