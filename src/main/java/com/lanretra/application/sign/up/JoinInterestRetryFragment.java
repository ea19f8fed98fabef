/*
 * Shows the sign-up retry screen and passes clicks on its retry button to the hosting activity.
 * The activity must implement OnRetryListener to receive them. A screen view is sent to analytics
 * each time the fragment starts.
 */
package com.lanretra.application.sign.up;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lanretra.android.R;
import com.lanretra.application.sign.LanretraSignFragment;
import com.lanretra.framework.CrashHelper;

public class JoinInterestRetryFragment extends LanretraSignFragment {
    public static interface OnRetryListener {
        public void onRetryClicked();
    }
    private OnRetryListener mOnRetryListener = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The listener is set only when the activity implements the interface. Otherwise it stays
        // null and clicks are logged rather than handled.
        if(activity instanceof OnRetryListener) {
            mOnRetryListener = (OnRetryListener) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.join_interest_retry, container, false);
        Button retry = (Button) view.findViewById(R.id.retry);
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A host without the listener is reported through CrashHelper with an
                // IllegalStateException that is never thrown, so the app keeps running and the
                // click does nothing.
                if(mOnRetryListener == null) {
                    CrashHelper.Log.e("JoinInterestRetryFragment", "activity = "+getActivity(), new IllegalStateException("activity is not instance of OnRetryListener"));
                } else {
                    mOnRetryListener.onRetryClicked();
                }
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so returning to this screen counts as another "Sign-Retry" view.
        sendGAView("Sign-Retry");
    }
}
