/*
 * Fragment with Facebook, Google+ and Twitter sign-in buttons. A click calls that network's helper
 * with the listener given to setSnsConnectListener, then records an analytics event. The helpers
 * are created when the view is created. Activity results go first to the static Facebook handler,
 * then to the Google+ helper, and only then to the default handling.
 */
package com.lanretra.application.sign;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lanretra.android.R;
import com.lanretra.application.common.LanretraFragment;
import com.lanretra.application.helper.LanretraGoogleAnalyticsHelper;
import com.lanretra.application.helper.sns.LanretraFacebookHelper;
import com.lanretra.application.helper.sns.LanretraGooglePlusHelper;
import com.lanretra.application.helper.sns.LanretraTwitterHelper;
import com.lanretra.framework.SnsConnectListener;

public class SNSButtonsFragment extends LanretraFragment {
    /**
     * Read at click time, so a listener set after onCreateView still reaches signIn. If none is
     * set, null is passed.
     */
    private SnsConnectListener mListener = null;
    private LanretraFacebookHelper mFacebookHelper = null;
    private LanretraTwitterHelper mTwitterHelper = null;
    private LanretraGooglePlusHelper mGooglePlusHelper = null;
    
    /**
     * Called on each onCreateView, so recreating the view replaces all three helpers with new
     * instances.
     */
    private void initSNSSignInViews(View parent) {
        mGooglePlusHelper = new LanretraGooglePlusHelper(getActivity());
        mTwitterHelper = new LanretraTwitterHelper(getActivity());
        mFacebookHelper = new LanretraFacebookHelper(getActivity());

        Button fbButton = (Button) parent.findViewById(R.id.signin_fb);
        Button gpButton = (Button) parent.findViewById(R.id.signin_gp);
        Button twtButton = (Button) parent.findViewById(R.id.signin_twt);

        fbButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The helper is always set by the time a click can arrive; the check only guards
                // against that changing.
                if (mFacebookHelper != null) {
                    mFacebookHelper.signIn(mListener);
                    sendGAEvent(LanretraGoogleAnalyticsHelper.EventCategory.AndroidSignUp, LanretraGoogleAnalyticsHelper.EventAction.ButtonPressOneTime, LanretraGoogleAnalyticsHelper.EventName.SignUpFacebookButton);
                }
            }
        });

        gpButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (mGooglePlusHelper != null) {
                    mGooglePlusHelper.signIn(mListener);
                    sendGAEvent(LanretraGoogleAnalyticsHelper.EventCategory.AndroidSignUp, LanretraGoogleAnalyticsHelper.EventAction.ButtonPressOneTime, LanretraGoogleAnalyticsHelper.EventName.SignUpGoogleButton);
                }
            }
        });

        twtButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (mTwitterHelper != null) {
                    mTwitterHelper.signIn(mListener);
                    sendGAEvent(LanretraGoogleAnalyticsHelper.EventCategory.AndroidSignUp, LanretraGoogleAnalyticsHelper.EventAction.ButtonPressOneTime, LanretraGoogleAnalyticsHelper.EventName.SignUpTwitterButton);
                }
            }
        });
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Facebook handler is static and needs no helper instance, so it can consume results
        // even before the view exists. A true return means the result was handled.
        if (LanretraFacebookHelper.onActivityResult(getActivity(), requestCode, resultCode, data))
            return;
        // Google+ results are checked only once its helper exists.
        if(mGooglePlusHelper != null && mGooglePlusHelper.onActivityResult(requestCode, resultCode, data))
            return;

        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null root means layout params on the root element of the XML are not
        // resolved against the container.
        View rootView = inflater.inflate(R.layout.sns_sign_buttons, null);
        
        initSNSSignInViews(rootView);
        return rootView;
    }

    /**
     * May be called before or after the view is created, since the click handlers read the field
     * when clicked.
     */
    public void setSnsConnectListener(SnsConnectListener listener) {
        mListener = listener;
    }
}
