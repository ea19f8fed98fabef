/*
 * Builds and runs an account-creation form with username, email and password fields. When the view
 * is created, the "type" argument chooses between plain email sign-up and a sign-up that follows a
 * social login. Text watchers keep a character count for each field, and those counts decide
 * whether the sign-up button is enabled. A shared focus listener checks each field when it loses
 * focus: username and email are checked by the server, and the password is checked locally. The
 * button or the password editor action calls trySignUp on the active ISignUpMode, which validates,
 * sends a SignUpRequest and reports start, finish and errors to the activity through
 * OnCreateAccountListener, held only between onResume and onPause.
 */
package com.lanretra.application.sign.up;

import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.lanretra.android.R;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.data_provider.LanretraPreference;
import com.lanretra.application.helper.LanretraGoogleAnalyticsHelper.EventName;
import com.lanretra.application.helper.sns.LanretraFacebookHelper;
import com.lanretra.application.json.AuthJson;
import com.lanretra.application.setting.social.UpdateFacebookOpenGraphRequest;
import com.lanretra.application.sign.SignValidator;
import com.lanretra.application.sign.LanretraSignFragment;
import com.lanretra.application.sign.in.SignInRequest;
import com.lanretra.custom_view.FloatLabeledEditText;
import com.lanretra.framework.DipPixelHelper;
import com.lanretra.framework.FacebookWrapper;
import com.lanretra.framework.KeyboardHelper;
import com.lanretra.framework.WeakRunnable;
import com.lanretra.framework.network.APIResponseHandler;

import java.io.UnsupportedEncodingException;

import static com.lanretra.application.helper.LanretraGoogleAnalyticsHelper.EventAction.ButtonPressOneTime;

/**
 * The mode classes are inner (non-static) classes, so they read and write this fragment's view
 * fields directly. They depend on onCreateView having bound those views before any of their
 * methods or handlers run.
 */
public class CreateAccountFragment extends LanretraSignFragment {
    /**
     * Strategy for the two sign-up flows. onCreateView(View) must be called after the fragment has
     * bound its edit fields, because implementations fill those fields directly.
     */
    private interface ISignUpMode {
        public boolean isFacebook();
        public boolean isGooglePlus();
        public boolean isTwitter();

        public void onCreateView(View v);
        public void trySignUp();
    }


    /**
     * Flow used when the "type" argument is present. mType selects one of three provider paths,
     * and that choice drives both the analytics events and the request parameters.
     */
    private class SignUpAfterSNS implements ISignUpMode {
        /**
         * Snapshot of the form taken in trySignUp. The timeout path reuses mUsername and mPassword
         * to try a sign-in.
         */
        private String mUsername, mPassword, mEmail;
        /**
         * Built with getActivity() when the mode object is constructed, which happens inside the
         * fragment's onCreateView.
         */
        private final APIResponseHandler<AuthJson> mSignUpResponseHandler = new APIResponseHandler<AuthJson>(getActivity()) {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A timeout does not say whether the account was created, so a sign-in with the
                // same credentials is sent. If it succeeds, its result comes back into this
                // handler's onResponse as though sign-up had succeeded. Error reporting below
                // still runs right away.
                if (error instanceof TimeoutError) {
                    requestSignInIfNeeded(mUsername, mPassword, this);
                    if (isFacebook()) {
                        sendGAEvent(ButtonPressOneTime, EventName.SignUpFacebookFailServerTimeout, 0);
                    }
                    else if (isGooglePlus()) {
                        sendGAEvent(ButtonPressOneTime, EventName.SignUpGoogleFailServerTimeout, 0);
                    }
                    else if (isTwitter()) {
                        sendGAEvent(ButtonPressOneTime, EventName.SignUpTwitterFailServerTimeout, 0);
                    }
                }
                else {
                    if (isFacebook()) {
                        sendGAEvent(ButtonPressOneTime, EventName.SignUpFacebookFailServerError, 0);
                    }
                    else if (isGooglePlus()) {
                        sendGAEvent(ButtonPressOneTime, EventName.SignUpGoogleFailServerError, 0);
                    }
                    else if (isTwitter()) {
                        sendGAEvent(ButtonPressOneTime, EventName.SignUpTwitterFailServerError, 0);
                    }
                }

                // A timeout, or the synthetic error raised for a null body, carries no
                // networkResponse. That case becomes the generic connection-failure message.
                NetworkResponse networkResponse = error.networkResponse;

                if (networkResponse == null) { // Request Timeout
                    notifyError("Error", getStringWithoutException(R.string.fail_to_connect_a_server));
                }
                else {
                    // Status 503 is shown as server maintenance and ends handling here, so
                    // parseAuthError is never consulted for it.
                    if (networkResponse.statusCode == 503) {
                        notifyError(getStringWithoutException(R.string.system_maintenance_title),
                                getStringWithoutException(R.string.system_maintenance_message));
                        return;
                    }

                    // When parseAuthError returns null, nothing reaches the listener on this path.
                    SignValidator.SignResult rst =  SignValidator.parseAuthError(getContext(), networkResponse);
                    if (rst != null) {
                        notifyError(rst.getTitle(), rst.getMessage());
                    }
                }
            }

            @Override
            public void onResponse(AuthJson response) {
                // A null body is routed through onErrorResponse. That VolleyError is not a
                // TimeoutError and has no networkResponse, so the user sees the connection-failure
                // message and a server-error event is logged.
                if (response == null) {
                    onErrorResponse(new VolleyError("authjson is null"));
                    return;
                }

                super.onResponse(response);

                if (isFacebook()) {
                    sendGAEvent(ButtonPressOneTime, EventName.SignUpFacebook, 0);
                }
                else if (isGooglePlus()) {
                    sendGAEvent(ButtonPressOneTime, EventName.SignUpGoogle, 0);
                }
                else if (isTwitter()) {
                    sendGAEvent(ButtonPressOneTime, EventName.SignUpTwitter, 0);
                }

                // Stores the returned auth before the Open Graph request is sent and before the
                // listener is told the account is finished.
                LanretraInstanceData.setAuth(response);

                // The state of the Facebook checkbox on this form is sent as the Open Graph
                // posting setting. The request is given a null handler.
                if (isFacebook())
                    getLanretraService().request(UpdateFacebookOpenGraphRequest.newRequest(getActivity(), mPostFb.isChecked(), null));

                // Every call to onCreateAccountFinish in this class passes an empty string as the
                // type.
                if (mListener != null)
                    mListener.onCreateAccountFinish("", response.username);
            }
        };

        @Override
        public void onCreateView(View v) {
            // getArguments() is non-null here, because this mode is chosen only after "type" was
            // read from the arguments.
            Bundle args = getArguments();
            String email = args.getString("email");
            String username = args.getString("username");

            if (email == null)
                email = "";

            if (username == null)
                username = "";

            // The counts are seeded from the prefilled values, so updateSignUpEnable sees their
            // lengths.
            mUsernameCount = username.length();
            mEmailCount = email.length();

            mUsernameEdit.setText(username);
            mEmailEdit.setText(email);

            // Pre-checks the box when publish permission was granted earlier.
            mPostFb = (CheckBox) v.findViewById(R.id.facebook_post_checkbox);
            if (LanretraFacebookHelper.hasPublishPermission(getActivity()))
                mPostFb.setChecked(true);

            mPostFb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
                    // Unchecking needs no action. Checking without publish permission starts a
                    // permission request.
                    if (isChecked && !LanretraFacebookHelper.hasPublishPermission(getActivity())) {
                        FacebookWrapper.OnRequestAPIListener onRequestAPIListener = new FacebookWrapper.OnRequestAPIListener() {
                            @Override
                            public void onRequestAPIProcess() {

                            }

                            @Override
                            public void onRequestAPIStart() {

                            }

                            @Override
                            public void onRequestAPIFinish(Object objResult) {

                                sendGAEvent(ButtonPressOneTime,
                                        EventName.AcceptFacebookPublishPermission, 0);
                            }

                            @Override
                            public void onRequestAPIError(String errorTitle, String errorDetail) {
                                // If the permission request fails, the box is unchecked again, so
                                // its state keeps matching the granted permission.
                                buttonView.setChecked(false);

                            }
                        };
                        LanretraFacebookHelper.reqPermission(getActivity(),
                                onRequestAPIListener,
                                FacebookWrapper.PermissionType.PUBLISH);
                    }
                }
            });
        }

        @Override
        public void trySignUp() {
            // Counts every sign-up attempt per provider before validation, so the "All" events
            // include attempts that later fail local validation.
            if (isFacebook()) {
                sendGAEvent(ButtonPressOneTime, EventName.SignUpFacebookAll, 0);
            }
            else if (isGooglePlus()) {
                sendGAEvent(ButtonPressOneTime, EventName.SignUpGoogleAll, 0);
            }
            else if (isTwitter()) {
                sendGAEvent(ButtonPressOneTime, EventName.SignUpTwitterAll, 0);
            }

            mUsername = mUsernameEdit.getText().toString();
            mPassword = mPasswordEdit.getText().toString();
            mEmail = mEmailEdit.getText().toString();
            // Local validation runs first. Only a success sends a request. Otherwise the
            // validator's title and message go to the listener and a FailApp event is logged.
            final SignValidator.SignResult result = SignValidator.checkSignUpValidation(getActivity(), mUsername, mEmail, mPassword);
            if (result.isSuccess()) {
                SignUpParam param = getSignUpParam(mUsername, mPassword, mEmail);

                // Here the request is sent before onCreateAccountStart. The email flow calls the
                // listener first.
                getLanretraService().request(SignUpRequest.newRequest(getActivity(),
                        param, mSignUpResponseHandler));
                if (mListener != null)
                    mListener.onCreateAccountStart();
            } // if
            else {
                notifyError(result.getTitle(), result.getMessage());
                if (isFacebook()) {
                    sendGAEvent(ButtonPressOneTime, EventName.SignUpFacebookFailApp, 0);
                } else if (isGooglePlus()) {
                    sendGAEvent(ButtonPressOneTime, EventName.SignUpGoogleFailApp, 0);
                } else if (isTwitter()) {
                    sendGAEvent(ButtonPressOneTime, EventName.SignUpTwitterFailApp, 0);
                }
            }
        }

        /**
         * Any mType other than "facebook" or "google_plus" builds Twitter parameters, including an
         * unknown value.
         */
        private SignUpParam getSignUpParam(String userName, String pw, String email) {
            if (isFacebook()) {
                return new SignUpParam.FacebookBuilder(getActivity(), userName, email, pw).create();
            }
            else if (isGooglePlus()) {
                return new SignUpParam.GooglePlusBuilder(getActivity(), userName, email, pw).create();
            }
            else {
                return new SignUpParam.TwitterBuilder(getActivity(), userName, email, pw).create();
            }
        }

        @Override
        public boolean isFacebook() {
            // mType is never null while this class is in use, so equals is called on it directly.
            return mType.equals("facebook");
        }

        @Override
        public boolean isGooglePlus() {
            return mType.equals("google_plus");
        }

        @Override
        public boolean isTwitter() {
            return mType.equals("twitter");
        }
    }

    /**
     * Plain email sign-up, used when no "type" argument was given. All three provider checks
     * return false, so the fragment hides the Facebook checkbox row for this mode.
     */
    private class SignUpWithoutSNS implements ISignUpMode {
        private String mUsername, mEmail, mPassword;
        private final APIResponseHandler<AuthJson> mSignUpResponseHandler = new APIResponseHandler<AuthJson>(getActivity()) {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Same timeout recovery as the social flow: a sign-in with the entered credentials
                // is tried.
                if (error instanceof TimeoutError) {
                    requestSignInIfNeeded(mUsername, mPassword, this);
                    sendGAEvent(ButtonPressOneTime, EventName.SignUpEmailFailServerTimeout, 0);
                } else {
                    sendGAEvent(ButtonPressOneTime, EventName.SignUpEmailFailServerError, 0);
                }

                // With no networkResponse (a timeout, or the synthetic null-body error), the
                // status check throws NullPointerException. The catch reports that as a connection
                // failure.
                try {
                    NetworkResponse networkResponse = error.networkResponse;

                    if (networkResponse.statusCode == 503) {
                        notifyError(getStringWithoutException(R.string.system_maintenance_title),
                                getStringWithoutException(R.string.system_maintenance_message));
                        return;
                    }

                    SignValidator.SignResult rst = SignValidator.parseAuthError(getActivity(), error.networkResponse);
                    if (rst != null) {
                        notifyError(rst.getTitle(), rst.getMessage());
                    }
                    else {
                        // Unlike the social flow, a null parse result still produces a
                        // connection-failure message.
                        notifyError(getStringWithoutException(R.string.login_server_connection_failed),
                                getStringWithoutException(R.string.please_retry_connecting));
                    }
                } catch (NullPointerException e) {
                    notifyError(getStringWithoutException(R.string.login_server_connection_failed),
                            getStringWithoutException(R.string.please_retry_connecting));
                }
            }

            @Override
            public void onResponse(AuthJson response) {
                if (response == null) {
                    onErrorResponse(new VolleyError("authjson is null"));
                    return;
                }

                super.onResponse(response);

                sendGAEvent(ButtonPressOneTime, EventName.SignUpEmail, 0);

                // The username comes from the field rather than the response. It is saved to
                // preferences before the listener is notified.
                String username = mUsernameEdit.getText().toString();
                LanretraPreference.setUserName(getActivity(), username);
                if (mListener != null)
                    mListener.onCreateAccountFinish("", username);
            }
        };

        /**
         * Nothing to prefill for email sign-up.
         */
        @Override
        public void onCreateView(View v) {

        }

        @Override
        public void trySignUp() {
            sendGAEvent(ButtonPressOneTime, EventName.SignUpEmailAll, 0);
            mUsername = mUsernameEdit.getText().toString();
            mEmail = mEmailEdit.getText().toString();
            mPassword = mPasswordEdit.getText().toString();

            SignValidator.SignResult rst =  SignValidator.checkSignUpValidation(getActivity(),
                    mUsername, mEmail, mPassword);

            if (rst.isSuccess()) {
                // The listener is told before the request is built and sent.
                if (mListener != null) {
                    mListener.onCreateAccountStart();
                }

                SignUpParam param = new SignUpParam.EmailBuilder(getActivity(), mUsername,
                        mEmail, mPassword).create();

                getLanretraService().request(SignUpRequest.newRequest(getActivity(),
                        param, mSignUpResponseHandler));
            } // if
            else {
                sendGAEvent(ButtonPressOneTime, EventName.SignUpEmailFailApp, 0);
                notifyError(rst.getTitle(), rst.getMessage());
            }
        }

        @Override
        public boolean isFacebook() {
            return false;
        }

        @Override
        public boolean isGooglePlus() {
            return false;
        }

        @Override
        public boolean isTwitter() {
            return false;
        }
    }

    /**
     * Set in onResume only when the activity implements the interface, and cleared in onPause.
     * Every use except the sign-up click handler checks it for null.
     */
    private OnCreateAccountListener     mListener               = null;
    private FloatLabeledEditText        mUsernameEdit           = null;
    private FloatLabeledEditText        mEmailEdit              = null;
    private FloatLabeledEditText        mPasswordEdit           = null;
    /**
     * Underline views that updateDivColorByState tints to show each field's focus and validation
     * state.
     */
    private View                        mUsernameDiv            = null;
    private View                        mEmailDiv               = null;
    private View                        mPasswordDiv            = null;
    /**
     * Kept current by the text watchers. updateSignUpEnable reads only these counts, never the
     * field text.
     */
    private int                         mUsernameCount          = 0;
    private int                         mEmailCount             = 0;
    private int                         mPasswordCount          = 0;
    private Button                      mSignUp                 = null;
    private CheckBox                    mPostFb                 = null;
    /**
     * Saved in onPause and written back in onResume, after the argument values, so they override
     * those values.
     */
    private String                      mUsernameString         = null;
    private String                      mEmailString            = null;
    private String                      mPasswordString         = null;
    /**
     * For a network attempt, start comes before finish or error. A local validation failure
     * produces only an error, with no start.
     */
    public interface OnCreateAccountListener {
        public void onCreateAccountStart();
        public void onCreateAccountFinish(String type, String username);
        public void onCreateAccountError(String title, String message);

    }

    /**
     * Enables the button when username and email are non-empty and the password has at least 6
     * characters. For example, counts 3, 10, 6 enable it, while 3, 10, 5 disable it and turn the
     * text grey. The 128-character password limit checked on focus loss is not applied here.
     */
    public void updateSignUpEnable() {
        if (mUsernameCount > 0 && mEmailCount > 0
                && mPasswordCount > 5) {
            mSignUp.setEnabled(true);
            mSignUp.setTextColor(getResources().getColor(R.color.lanretra_red));
        }
        else {
            mSignUp.setEnabled(false);
            mSignUp.setTextColor(getResources().getColor(R.color.grey_hex_eb));
        }
    } // updateSignUpEnable()

    // JSON error body of a username/email validation request
    private static class ValidationErrors {
        /**
         * Gson fills each array from the matching JSON key. The 409 handlers read only index 0.
         */
        public String[] username;
        public String[] email;
    }
    /**
     * One listener serves all three fields. It branches on the identity of the view, so it acts
     * only for the instances bound in onCreateView.
     */
    private final OnFocusChangeListener mOnFocusChangeListener = new OnFocusChangeListener() {
        // Decodes the error body with the charset named in the response headers, then maps it with
        // Gson. It returns null for an unsupported charset. A null networkResponse throws
        // NullPointerException, which the callers catch.
        private ValidationErrors parseErrorReason(VolleyError error) {
            try {
                NetworkResponse errorResponse = error.networkResponse;
                String errorString = new String(errorResponse.data,
                        HttpHeaderParser.parseCharset(errorResponse.headers));
                return new Gson().fromJson(errorString,
                        ValidationErrors.class);
            } catch (UnsupportedEncodingException e) {
                return null;
            }
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (v == mUsernameEdit) {
                // The underline is tinted on every focus change. The server check below runs only
                // when focus leaves a non-empty field.
                updateDivColorByState(mUsernameDiv, ((FloatLabeledEditText)v).getState(), hasFocus);
                final String username = mUsernameEdit.getText().toString();

                if(!hasFocus && !TextUtils.isEmpty(username)) {
                    getLanretraService().request(UserValidationRequest.newUsernameRequest(v.getContext(), username, new APIResponseHandler<Object>(){
                        @Override
                        public void onResponse(Object response) {
                            super.onResponse(response);
                            // The reply can arrive after the fragment is detached, and
                            // getResources would then throw, so the views are left alone.
                            if (!isAdded())
                                return;
                            mUsernameEdit.setState(FloatLabeledEditText.State.POSITIVE);
                            // Green only if the field has focus again by the time the reply
                            // arrives; otherwise neutral grey.
                            mUsernameDiv.setBackgroundColor(mUsernameEdit.isFocused()
                                    ? getResources().getColor(R.color.lanretra_green)
                                    : getResources().getColor(R.color.grey_hex_cc));
                            mUsernameEdit.setHintText(getStringWithoutException(R.string.username_confirmed));
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            super.onErrorResponse(error);
                            try {
                                // Only status 409 marks the field negative, showing the server's
                                // first username message. Other statuses leave the state as it
                                // was, and a missing response or missing array is swallowed by the
                                // catch.
                                if (error.networkResponse.statusCode == 409 && isAdded()) {
                                    mUsernameEdit.setNegativeText(parseErrorReason(error).username[0]);
                                    mUsernameEdit.setState(FloatLabeledEditText.State.NEGATIVE);
                                    mUsernameDiv.setBackgroundColor(getResources().getColor(R.color.lanretra_red));
                                }
                            } catch(NullPointerException e) {

                            }
                        }
                    }));
                } // if - left a non-empty username
            } // if - username edittext

            else if (v == mEmailEdit) {
                updateDivColorByState(mEmailDiv, ((FloatLabeledEditText)v).getState(), hasFocus);
                final String email = mEmailEdit.getText().toString();

                if(!hasFocus && !TextUtils.isEmpty(email)) {
                    getLanretraService().request(UserValidationRequest.newEmailRequest(v.getContext(), email, new APIResponseHandler<Object>(){

                        @Override
                        public void onResponse(Object response) {
                            super.onResponse(response);

                            if (!isAdded())
                                return;
                            mEmailEdit.setState(FloatLabeledEditText.State.POSITIVE);
                            mEmailDiv.setBackgroundColor(mEmailEdit.isFocused()
                                    ? getResources().getColor(R.color.lanretra_green)
                                    : getResources().getColor(R.color.grey_hex_cc));
                            mEmailEdit.setHintText(getStringWithoutException(R.string.email_confirmed));
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            super.onErrorResponse(error);
                            try {
                                // Same rule as the username check: a 409 shows the first email
                                // message and marks the field red.
                                if (error.networkResponse.statusCode == 409 && isAdded()) {
                                    mEmailEdit.setNegativeText(parseErrorReason(error).email[0]);
                                    mEmailEdit.setState(FloatLabeledEditText.State.NEGATIVE);
                                    mEmailDiv.setBackgroundColor(getResources().getColor(R.color.lanretra_red));
                                }


                            } catch(NullPointerException e) {

                            }
                        }
                    }));
                } // if - left a non-empty email
            } // if - email edittext

            else if (v == mPasswordEdit) {
                updateDivColorByState(mPasswordDiv, ((FloatLabeledEditText)v).getState(), hasFocus);

                // The password is checked locally on focus loss. Empty is neutral, 1 to 5
                // characters is negative, 6 to 128 is positive, and over 128 is negative. For
                // example, length 5 shows the at-least message and 129 shows the up-to message.
                if (!hasFocus) {
                    int pwLength = mPasswordEdit.getText().length();
                    if (pwLength == 0) {
                        mPasswordEdit.setState(FloatLabeledEditText.State.NEUTRAL);
                    } // if
                    else if (pwLength < 6) {
                        mPasswordEdit.setState(FloatLabeledEditText.State.NEGATIVE);
                        mPasswordEdit.setNegativeText(getStringWithoutException(R.string.password_at_least));
                    } // if
                    else if (pwLength > 128) {
                        mPasswordEdit.setState(FloatLabeledEditText.State.NEGATIVE);
                        mPasswordEdit.setNegativeText(getStringWithoutException(R.string.password_up_to));

                    } // if
                    else {
                        mPasswordEdit.setState(FloatLabeledEditText.State.POSITIVE);
                        mPasswordEdit.setPositiveText(getStringWithoutException(R.string.password_confirmed));
                    } // else
                } // if
            } // if - password edittext
        } // onFocusChange(View, boolean)
    }; // mOnFocusChangeListener()

    /**
     * Chosen once in onCreateView from mType. The click handler and the editor-action handler call
     * trySignUp on it.
     */
    ISignUpMode mSignUpMode;

    /**
     * Value of the "type" argument. Null selects email sign-up; any non-null value selects the
     * social flow.
     */
    private String mType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Views are bound first, because the mode object created later reads and writes these
        // fields in its own onCreateView.
        View v = inflater.inflate(R.layout.create_account, container, false);
        mUsernameEdit = (FloatLabeledEditText) v.findViewById(R.id.create_account_username);
        mEmailEdit = (FloatLabeledEditText) v.findViewById(R.id.create_account_email);
        mPasswordEdit = (FloatLabeledEditText) v.findViewById(R.id.create_account_password);

        mUsernameDiv = v.findViewById(R.id.username_divider);
        mEmailDiv = v.findViewById(R.id.email_divider);
        mPasswordDiv = v.findViewById(R.id.password_divider);

        mPostFb = (CheckBox) v.findViewById(R.id.facebook_post_checkbox);

        // Each field gets the shared focus listener, a state listener that retints its underline
        // when the validation state changes, and a text watcher that updates its count and the
        // button.
        mUsernameEdit.setOnFocusChangeListener(mOnFocusChangeListener);
        mUsernameEdit.setOnStateChangeListener(new FloatLabeledEditText.OnStateChangeListener() {
            @Override
            public void onStateChange(FloatLabeledEditText.State state) {
                updateDivColorByState(mUsernameDiv, state, mUsernameEdit.isFocused());
            }
        });

        mUsernameEdit.addTextChangedListener(new TextWatcher(){
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mUsernameCount = mUsernameEdit.getText().toString().length();
                updateSignUpEnable();
                // The hint switches between the plain label when the field is empty and a typing
                // hint otherwise.
                if (mUsernameCount == 0)
                    mUsernameEdit.setHintText(getStringWithoutException(R.string.username));
                else
                    mUsernameEdit.setHintText(getStringWithoutException(R.string.username_typing));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mEmailEdit.setOnFocusChangeListener(mOnFocusChangeListener);
        mEmailEdit.setOnStateChangeListener(new FloatLabeledEditText.OnStateChangeListener() {
            @Override
            public void onStateChange(FloatLabeledEditText.State newState) {
                updateDivColorByState(mEmailDiv, newState, mEmailEdit.isFocused());
            }
        });
        mEmailEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mEmailCount = mEmailEdit.getText().toString().length();
                updateSignUpEnable();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Any editor action on the password field, whatever the actionId, attempts sign-up.
        // Returning false leaves the event unconsumed, so default handling still runs.
        mPasswordEdit.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                mSignUpMode.trySignUp();
                return false;
            }
        });
        mPasswordEdit.addTextChangedListener(new TextWatcher(){
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mPasswordCount = mPasswordEdit.getText().toString().length();
                updateSignUpEnable();
                // An empty field shows the plain label. Once typing starts, the minimum-length
                // hint is shown.
                if (mPasswordCount == 0)
                    mPasswordEdit.setHintText(getStringWithoutException(R.string.password));
                else
                    mPasswordEdit.setHintText(getStringWithoutException(R.string.password_at_least));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mPasswordEdit.setOnFocusChangeListener(mOnFocusChangeListener);
        mPasswordEdit.setOnStateChangeListener(new FloatLabeledEditText.OnStateChangeListener() {
            @Override
            public void onStateChange(FloatLabeledEditText.State newState) {
                updateDivColorByState(mPasswordDiv, newState, mPasswordEdit.isFocused());
            }
        });
        mPasswordEdit.setNegativeText(getStringWithoutException(R.string.password_at_least));

        mSignUp = (Button) v.findViewById(R.id.signup);
        // Starts disabled and grey. The text watchers enable it once the thresholds in
        // updateSignUpEnable are met.
        mSignUp.setEnabled(false);
        mSignUp.setTextColor(getResources().getColor(R.color.grey_hex_eb));

        mSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If a current user already exists, the form finishes with that username and no
                // sign-up request is sent.
                AuthJson auth = LanretraInstanceData.getCurrentUser(v.getContext());
                if (auth != null) {
                    mListener.onCreateAccountFinish("", auth.username);
                } else {
                    mSignUpMode.trySignUp();
                }
            } // onClick(View)
        }); // mSignUp.setOnClickListener(...)

        // The localized sentence is a format string. Its placeholder receives an HTML link built
        // from the localized terms label. Html.fromHtml turns this into a link span, and
        // LinkMovementMethod makes the span respond to taps.
        String termAndPolicyText = getStringWithoutException(R.string.by_creating_an_account_you_agree_to_our_s);
        String termsAndConditions = getStringWithoutException(R.string.terms_and_conditions);

        String termsHref = String.format("<a href=\"http://m.signup-service.example/about/terms\">%s</a>", termsAndConditions);

        termAndPolicyText = String.format(termAndPolicyText, termsHref);

        TextView termOfUseText = (TextView) v.findViewById(R.id.term_of_use);
        termOfUseText.setText(Html.fromHtml(termAndPolicyText));
        termOfUseText.setMovementMethod(LinkMovementMethod.getInstance());
        // The link colour is loaded from a colour state list resource. Any failure while loading
        // it is ignored, and the default link colour stays.
        try {
            XmlResourceParser parser = getResources().getXml(R.color.url_text);
            ColorStateList colorStateList = ColorStateList.createFromXml(getResources(), parser);
            termOfUseText.setLinkTextColor(colorStateList);
        } catch (Exception e) {

        }

        Bundle args = getArguments();
        if (args != null)
            mType = args.getString("type");

        // The mode must be chosen after the views are bound and before its onCreateView is called.
        if (mType == null)
            mSignUpMode = new SignUpWithoutSNS();
        else
            mSignUpMode = new SignUpAfterSNS();

        mSignUpMode.onCreateView(v);


        View facebookLayout = v.findViewById(R.id.facebook_checkbox_layout);

        // For non-Facebook modes, the checkbox row is made invisible and shrunk to 15dp, and the
        // button's bottom margin is set to 30dp. The requestLayout calls apply the changed layout
        // params.
        if (!mSignUpMode.isFacebook()) {
            facebookLayout.setVisibility(View.INVISIBLE);
            facebookLayout.getLayoutParams().height = DipPixelHelper.getPixel(getActivity(), 15);
            ((RelativeLayout.LayoutParams)mSignUp.getLayoutParams()).bottomMargin = DipPixelHelper.getPixel(getActivity(), 30);
            facebookLayout.requestLayout();
            mSignUp.requestLayout();
        }

        return v;
    } // onCreateView(LayoutInflater, ViewGroup, Bundle)

    @Override
    public void onPause() {
        super.onPause();
        // With the listener cleared, responses that arrive while paused do not reach the activity.
        // The typed values are saved so onResume can restore them.
        mListener = null;
        mUsernameString = mUsernameEdit.getText().toString();
        mEmailString = mEmailEdit.getText().toString();
        mPasswordString = mPasswordEdit.getText().toString();
        KeyboardHelper.hide(getActivity(), mUsernameEdit);
    }

    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity activity = getActivity();

        if (activity instanceof OnCreateAccountListener)
            mListener = (OnCreateAccountListener) activity;

        Bundle args = getArguments();

        // Argument values are written first and then overwritten by text saved in onPause. After a
        // pause, the user's edits win; on the first resume, only the arguments apply.
        if (args != null) {
            if (args.getString("username") != null)
                mUsernameEdit.setText(args.getString("username"));
            if (args.getString("email") != null)
                mEmailEdit.setText(args.getString("email"));
        }

        if (mUsernameString != null)
            mUsernameEdit.setText(mUsernameString);
        if (mEmailString != null)
            mEmailEdit.setText(mEmailString);
        if (mPasswordString != null)
            mPasswordEdit.setText(mPasswordString);

        // Every underline goes back to neutral grey, whatever each field's validation state.
        mUsernameDiv.setBackgroundColor(getResources().getColor(R.color.grey_hex_cc));
        mEmailDiv.setBackgroundColor(getResources().getColor(R.color.grey_hex_cc));
        mPasswordDiv.setBackgroundColor(getResources().getColor(R.color.grey_hex_cc));

        // Simulated taps fire at 200 ms and 220 ms. The username field gets the later tap.
        forceShowKeyboardByClickEditText(mEmailEdit.getEditText(), 200);
        forceShowKeyboardByClickEditText(mUsernameEdit.getEditText(), 220);
    }

    /**
     * After delayMillis, posts a synthetic ACTION_DOWN and then ACTION_UP at (0,0) to the edit
     * text, as a real tap would, on the shared sHandler.
     */
    private void forceShowKeyboardByClickEditText(final EditText editText, int delayMillis) {
        sHandler.postDelayed(new WeakRunnable<EditText>(editText) {
            @Override
            public void run(EditText weakRef) {
                weakRef.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_DOWN, 0, 0, 0));
                weakRef.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_UP, 0, 0, 0));
            }
        }, delayMillis);
    }


    /**
     * Neutral state: dark grey while focused, light grey otherwise.
     */
    private void updateDivColorByFocus(View divView, boolean hasFocus) {
        divView.setBackgroundColor(getResources().getColor(hasFocus ? R.color.grey_hex_66 : R.color.grey_hex_cc));
    }

    /**
     * POSITIVE is green only while focused. NEGATIVE is red whether or not the field has focus.
     * NEUTRAL uses the focus colours.
     */
    private void updateDivColorByState(View divView, FloatLabeledEditText.State state, boolean hasFocus) {
        switch (state) {
            case POSITIVE:
                divView.setBackgroundColor(getResources().getColor(
                        hasFocus? R.color.lanretra_green : R.color.grey_hex_cc
                ));
                break;
            case NEUTRAL:
                updateDivColorByFocus(divView, hasFocus);
                break;
            case NEGATIVE:
                divView.setBackgroundColor(getResources().getColor(R.color.lanretra_red));
                break;
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        // Logs the screen view each time the fragment starts, including after returning from
        // another screen.
        sendGAView("Signup", "Create_Account");
    }

    /**
     * The error is dropped when no listener is attached: between onPause and onResume, or when the
     * activity does not implement the interface.
     */
    private void notifyError(String title, String message) {
        if (mListener != null)
            mListener.onCreateAccountError(title, message);
    }

    /**
     * The sign-in request is sent on every call. Only a successful result is forwarded to the
     * given sign-up handler's onResponse, so sign-in after a timeout finishes the same way as a
     * sign-up. This handler does not override onErrorResponse, so sign-in failures are not passed
     * to responseHandler.
     */
    private void requestSignInIfNeeded(final String userName,
                                       String pw,
                                       final APIResponseHandler<AuthJson> responseHandler) {
        getLanretraService().request(SignInRequest.newRequest(getActivity(), userName, pw,
                new APIResponseHandler<AuthJson>(){
            @Override
            public void onResponse(AuthJson authJson) {
                   super.onResponse(authJson);
                    // The forwarded call runs the sign-up handler's full success path: analytics,
                    // storing the auth or username, and telling the listener.
                    responseHandler.onResponse(authJson);
            } // onResponse(AuthJson)
        }));
    }
} // class CreateAccountFragment
