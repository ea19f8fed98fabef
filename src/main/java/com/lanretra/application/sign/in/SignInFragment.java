/*
 * Collects a username and password and enables the sign-in button only once both meet minimum
 * lengths. Sign-in validates the username and sends a SignInRequest whose result comes back
 * through mSignInResponseHandler. The child SNS button fragment reports through the
 * SnsConnectListener methods, which map onto the same raise helpers; each helper does nothing when
 * the host activity does not implement the listener. Typed text is captured in onPause and written
 * back in onResume, and the first resume prefills the username from arguments or stored
 * preferences.
 */
package com.lanretra.application.sign.in;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.VolleyError;
import com.lanretra.android.R;
import com.lanretra.application.common.network.LanretraErrorResponse;
import com.lanretra.application.data_provider.LanretraPreference;
import com.lanretra.application.helper.LanretraGoogleAnalyticsHelper;
import com.lanretra.application.json.AuthJson;
import com.lanretra.application.sign.SNSButtonsFragment;
import com.lanretra.application.sign.SignValidator;
import com.lanretra.application.sign.LanretraSignFragment;
import com.lanretra.framework.SnsConnectListener;
import com.lanretra.framework.network.APIResponseHandler;

/**
 * Sign-in screen with username/password fields plus a child fragment of SNS buttons; every outcome
 * is forwarded to the host activity through OnLanretraSignInListener.
 */
public class SignInFragment extends LanretraSignFragment implements SnsConnectListener {
    private EditText mUsername = null;
    private EditText mPassword = null;
    private View mUsernameDiv = null;
    private View mPasswordDiv = null;
    private Button mSignIn = null;
    private SNSButtonsFragment mSnsButtonFragment;

    private OnLanretraSignInListener mListener = null;
    /**
     * Current lengths of the two fields, refreshed by the text watchers and read by
     * updateSignInEnable.
     */
    private int mUsernameCount = 0;
    private int mPasswordCount = 0;

    /**
     * True until restoreStoredInfo has run once for this instance; later resumes keep what the
     * user typed instead.
     */
    private boolean mRestoreUserInfo = true;
    /**
     * Field contents captured in onPause; null until the first pause, after which onResume writes
     * them back.
     */
    private String mUsernameString = null;
    private String mPasswordString = null;

    /**
     * Implemented by the host activity; onAttach picks it up only if the activity implements it.
     */
    public interface OnLanretraSignInListener {
        public void onSignInStart();

        public void onSignInCancel();

        public void onSignInError(String title, String message);

        public void onSignInFinish(String type, String username, String email);


        /**
         * uid carries the SNS value when an email conflict is reported and is null when the call
         * comes from onSignUpRequest.
         */
        public void onNeedToCreateAccount(String type, String username, String email, String uid);

        public void onForgetPassword();
    }

    private void initEmailSignInViews(View view) {
        mUsername = (EditText) view.findViewById(R.id.username);
        mPassword = (EditText) view.findViewById(R.id.password);

        mUsernameDiv = view.findViewById(R.id.username_divider);
        mPasswordDiv = view.findViewById(R.id.password_divider);

        // Each divider darkens while its field has focus and returns to the lighter grey when
        // focus leaves.
        mUsername.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                updateBackgroundColorByFocus(hasFocus, mUsernameDiv);
            }
        });

        mUsername.setOnKeyListener(mOnKeyListener);
        mUsername.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Reads the whole field rather than using count, so deletions and pastes also give
                // the true length.
                mUsernameCount = mUsername.getText().toString().length();
                updateSignInEnable();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                updateBackgroundColorByFocus(hasFocus, mPasswordDiv);
            }
        });
        mPassword.setOnKeyListener(mOnKeyListener);
        mPassword.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                mPasswordCount = mPassword.getText().toString().length();
                updateSignInEnable();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mSignIn = (Button) view.findViewById(R.id.signin);
        // Starts disabled and grey; only the text watchers, through updateSignInEnable, can enable
        // it.
        mSignIn.setEnabled(false);
        mSignIn.setTextColor(getResources().getColor(R.color.grey_hex_eb));
        mSignIn.setOnKeyListener(mOnKeyListener);
        mSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // showError is true, so a failed username check is reported to the host as an
                // error.
                trySignIn(true);
            }
        });

        Button find_passwd = (Button) view.findViewById(R.id.forget_pwd);

        // Bold and underline both cover the full text, from index 0 to its length.
        SpannableString content = new SpannableString(getStringWithoutException(R.string.forgot_your_password));
        StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
        content.setSpan(styleSpan, 0, content.length(), 0);

        UnderlineSpan span = new UnderlineSpan();
        content.setSpan(span, 0, content.length(), 0);

        find_passwd.setText(content);
        find_passwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onForgetPassword();
                }
            }
        });
    }

    private void initSnsSignInFragment() {
        FragmentManager manager = getChildFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        // A new child replaces whatever was in the container each time the view is created, and
        // this fragment becomes its connect listener.
        mSnsButtonFragment = new SNSButtonsFragment();
        transaction.replace(R.id.sns_sign_up_layout, mSnsButtonFragment);
        transaction.commitAllowingStateLoss();

        mSnsButtonFragment.setSnsConnectListener(this);
    }

    private void raiseOnCreateAccount(String type, String username, String email, String uid) {
        if (mListener != null) {
            mListener.onNeedToCreateAccount(type, username, email, uid);
        }
    }

    private void raiseOnSignInCancel() {
        if (mListener != null) {
            mListener.onSignInCancel();
        }
    }

    private void raiseOnSignInError(String title, String message) {
        if (mListener != null) {
            mListener.onSignInError(title, message);
        }
    }

    private void raiseOnSignInFinish(String type, String username, String email) {
        if (mListener != null) {
            mListener.onSignInFinish(type, username, email);
        }
    }

    private void raiseOnSignInStart() {
        if (mListener != null) {
            mListener.onSignInStart();
        }
    }

    /**
     * Prefers a username passed in the fragment arguments and falls back to the one saved in
     * preferences after the last successful sign-in; a missing or empty name leaves the field
     * untouched.
     */
    private void restoreStoredInfo() {
        String username = null;
        Bundle args = getArguments();
        if (args != null) {
            username = getArguments().getString("username");
        }
        if (username == null) {
            username = LanretraPreference.getUserName(getActivity());
        }

        if (username != null) {
            if (username.length() > 0) {
                mUsername.setText(username);
            }
        }
        // Cleared even when no name was found, so the lookup runs only on the first resume.
        mRestoreUserInfo = false;
    }

    private void updateBackgroundColorByFocus(boolean hasFocus, View view) {
        if (hasFocus) {
            view.setBackgroundColor(getResources().getColor(R.color.grey_hex_66));
        } else {
            view.setBackgroundColor(getResources().getColor(R.color.grey_hex_cc));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The SNS child exists only once onCreateView has run; before that the result is not
        // relayed.
        if (mSnsButtonFragment != null) {
            mSnsButtonFragment.onActivityResult(requestCode, resultCode,
                    data);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If the activity does not implement the listener, mListener stays null and every raise
        // call is skipped.
        if (activity instanceof OnLanretraSignInListener) {
            mListener = (OnLanretraSignInListener) activity;
        }
    }

    @Override
    public void onConnectCancel() {
        raiseOnSignInCancel();
    }

    @Override
    public void onConnectEmailConflict(String type, String username, String email, String uid) {
        raiseOnCreateAccount(type, username, email, uid);
    }

    @Override
    public void onConnectError(String title, String message) {
        raiseOnSignInError(title, message);
    }

    @Override
    public void onConnectFinish(String type, String username, String email) {
        raiseOnSignInFinish(type, username, email);
    }

    /**
     * Both process and start are reported as sign-in start, so the host can post a loading event
     * twice during one SNS flow.
     */
    @Override
    public void onConnectProcess() {
        raiseOnSignInStart();
    }

    @Override
    public void onConnectStart() {
        raiseOnSignInStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.signin, null);
        initEmailSignInViews(view);
        initSnsSignInFragment();
        return view;
    }




    @Override
    public void onPause() {
        super.onPause();
        // Captured so onResume can put the same text back; on later resumes this overrides any
        // prefilled username.
        mUsernameString = mUsername.getText().toString();
        mPasswordString = mPassword.getText().toString();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Prefill runs first so that text saved at an earlier pause, when present, overwrites it.
        if (mRestoreUserInfo) {
            restoreStoredInfo();
        }
        if (mUsernameString != null) {
            mUsername.setText(mUsernameString);
        }
        if (mPasswordString != null) {
            mPassword.setText(mPasswordString);
        }
        // Both dividers are reset to the unfocused grey on every resume, whatever colour they had
        // before.
        mUsernameDiv.setBackgroundColor(getResources().getColor(R.color.grey_hex_cc));
        mPasswordDiv.setBackgroundColor(getResources().getColor(R.color.grey_hex_cc));
    }

    @Override
    public void onSignUpRequest(String type, String username, String email) {
        // An SNS sign-up request has no uid, so null is passed on to the sign-up intent.
        raiseOnCreateAccount(type, username, email, null);
    }

    @Override
    public void onStart() {
        super.onStart();
        sendGAView("Sign-in");
    }


    /**
     * Only the username is validated; the password is held only to the length rule that enables
     * the button. On success the request is queued before the host is told sign-in started, and
     * true is returned. On failure an error is raised only when showError is set, and false is
     * returned.
     */
    protected boolean trySignIn(boolean showError) {
        String username = mUsername.getText().toString();
        String password = mPassword.getText().toString();
        SignValidator.SignResult result = SignValidator.checkSignInValidation(getActivity(), username);
        if (result.isSuccess()) {
            getLanretraService().request(SignInRequest.newRequest(getActivity(), username, password, mSignInResponseHandler));
            raiseOnSignInStart();
            return true;
        } else {
            if (showError) {
                raiseOnSignInError(result.getTitle(), result.getMessage());
            }
        }
        return false;
    }


    /**
     * Handles the reply to the username/password request: success stores the name and finishes
     * sign-in, and failure reports an error title and message.
     */
    private final APIResponseHandler<AuthJson> mSignInResponseHandler = new APIResponseHandler<AuthJson>() {
        @Override
        public void onErrorResponse(VolleyError error) {
            super.onErrorResponse(error);
            try {
                // No network response (for example no connection at all) falls back to a generic
                // connection-failed message; LanretraErrorResponse.parse would not throw for it.
                if (error.networkResponse == null) throw new NullPointerException();
                LanretraErrorResponse errorResponse = LanretraErrorResponse.parse(error.networkResponse);
                raiseOnSignInError(errorResponse.getTitle(), errorResponse.getMessage());
            } catch (NullPointerException e) {
                raiseOnSignInError(getStringWithoutException(R.string.login_server_connection_failed), getStringWithoutException(R.string.please_retry_connecting));
            }
        }

        @Override
        public void onResponse(AuthJson response) {
            super.onResponse(response);
            String username = response.username;
            // Saved so restoreStoredInfo can prefill this name the next time the screen opens.
            LanretraPreference.setUserName(getActivity(), username);
            // Type is null because this path is the username/password sign-in, not an SNS one.
            raiseOnSignInFinish(null, username, response.email);
            sendGAEvent(LanretraGoogleAnalyticsHelper.EventAction.ButtonPressOneTime,
                    LanretraGoogleAnalyticsHelper.EventName.SignIn, 0);
        }
    };

    /**
     * For example, username "a" with password "abcde" (count 5) keeps the button grey and
     * disabled; a sixth password character makes mPasswordCount 6 and turns it red and enabled.
     */
    public void updateSignInEnable() {
        // Requires a non-empty username and a password of at least 6 characters
        if (mUsernameCount > 0 && mPasswordCount > 5) {
            mSignIn.setEnabled(true);
            mSignIn.setTextColor(getResources().getColor(R.color.lanretra_red));
        } else {
            mSignIn.setEnabled(false);
            mSignIn.setTextColor(getResources().getColor(R.color.grey_hex_eb));
        }
    }


    /**
     * Shared by both fields and the sign-in button.
     */
    private View.OnKeyListener mOnKeyListener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Tab and Enter are always consumed; focus moves when the key is released
            boolean result = true;
            int action = event.getAction();
            switch (keyCode) {
                case KeyEvent.KEYCODE_ENTER:
                    // Acting only on ACTION_UP means one press moves focus once, even though both
                    // the down and the up event arrive here.
                    if (action == KeyEvent.ACTION_UP) {
                        if (mUsername.hasFocus()) {
                            mPassword.requestFocus();
                        } else if (mPassword.hasFocus()) {
                            // Enter in the password field submits through the button's click
                            // handler.
                            mSignIn.performClick();
                        }
                    }
                    break;
                case KeyEvent.KEYCODE_TAB:
                    if (action == KeyEvent.ACTION_UP) {
                        // Tab cycles from username to password to the sign-in button and back to
                        // username.
                        if (mUsername.hasFocus()) {
                            mPassword.requestFocus();
                        } else if (mPassword.hasFocus()) {
                            mSignIn.requestFocus();
                        } else if (mSignIn.hasFocus()) {
                            mUsername.requestFocus();
                        }
                    }
                    break;
                default:
                    // Other keys return false so ordinary typing reaches the field.
                    result = false;
                    break;
            }

            return result;
        }
    };
}
