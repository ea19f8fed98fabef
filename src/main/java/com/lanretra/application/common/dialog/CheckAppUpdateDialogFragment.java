/*
 * Shows an alert with Update and Close buttons, taking its text and target from the "message" and
 * "url" arguments. Update opens the url with a view intent and then finishes the hosting activity.
 * Close adds nothing beyond the dialog's own dismissal.
 */
package com.lanretra.application.common.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.lanretra.android.R;

/**
 * It shows new version information to user.
 * If user clicks the 'update' then, browser will be open.
 */
public class CheckAppUpdateDialogFragment extends DialogFragment {

    private String mUrl = null;

    final DialogInterface.OnClickListener mListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            // The -1 and -2 cases are the values of DialogInterface.BUTTON_POSITIVE and
            // BUTTON_NEGATIVE.
            switch (whichButton) {
            // Positive button
            case -1:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // mUrl is only filled in onCreateDialog, so this relies on the dialog having been
                // built from arguments that include "url".
                intent.setData(Uri.parse(mUrl));
                startActivity(intent);
                // The hosting activity is closed right after the browser intent is started, not on
                // Close.
                getActivity().finish();
                break;
            // Negative button
            case -2:
                break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.Holo_AlertDialog_Light);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog;

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());

        // The arguments must be set before the dialog is shown; without them, bundle is null and
        // the next line throws.
        Bundle bundle = getArguments();

        String message = bundle.getString("message");
        mUrl = bundle.getString("url");

        alertBuilder.setMessage(message);
        alertBuilder.setNegativeButton("Close", mListener);
        alertBuilder.setPositiveButton("Update", mListener);
        dialog = alertBuilder.create();

        return dialog;
    }

}
