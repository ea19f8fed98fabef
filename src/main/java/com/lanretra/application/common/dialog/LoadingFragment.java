/*
 * Shows an indeterminate progress dialog with an optional message that survives recreation through
 * onSaveInstanceState and onCreate. Touching outside does not close it. Cancelling it, for example
 * with back, posts a LoadingCanceledEvent on the shared event bus so other code can stop the work.
 */
package com.lanretra.application.common.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanretra.android.R;
import com.lanretra.application.events.activity_events.LoadingCanceledEvent;
import com.lanretra.framework.LanretraEventBus;

@SuppressLint("ValidFragment")
public class LoadingFragment extends DialogFragment {
    private String mMessage = null;

    /**
     * On recreation the system uses this constructor, and the message is then restored from saved
     * state in onCreate.
     */
    public LoadingFragment(){
    }

    public LoadingFragment(String message) {
        mMessage = message;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // The event is posted on every cancel, after the base class has handled it.
        LanretraEventBus.getInstance().post(new LoadingCanceledEvent());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.Holo_AlertDialog_Light);
        // Overwrites any constructor message with the saved one when the fragment is being
        // recreated.
        if (savedInstanceState != null) {
            mMessage = savedInstanceState.getString("message");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog pd = new ProgressDialog(getActivity());
        pd.setIndeterminate(true);
        pd.setMessage(mMessage);
        return pd;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // The dialog already exists by the time onCreateView runs, so it can be configured here.
        getDialog().setCanceledOnTouchOutside(false);
        
        return super.onCreateView(inflater, container, savedInstanceState);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("message", mMessage);
    }
}
