/*
 * Supplies a two-button dialog whose body shows the "message" argument. The negative button
 * dismisses it, and the nested Builder stores the message and creates the instance.
 */
package com.lanretra.application.common.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lanretra.android.R;

public class TwoButtonMessageDialogFragment extends LanretraTwoButtonDialogFragment {

    private static final String MESSAGE = "message";

    @Override
    protected View getContentView(View content) {
        final Bundle arguments = getArguments();
        final String message = arguments.getString(MESSAGE);

        // A null or empty message returns no content view, leaving only the parent's parts.
        if (TextUtils.isEmpty(message)) {
            return null;
        } else {
            TextView textView = (TextView) LayoutInflater.from(getActivity()).inflate(
                    R.layout.dialog_message, null);
            textView.setText(message);
            return textView;
        }
    }

    @Override
    protected void onNegativeButtonClicked() {
        dismiss();
    }

    public static class Builder extends LanretraTwoButtonDialogFragment.Builder {
        private String mMessage;

        @Override
        protected Bundle createBundle() {
            Bundle bundle = super.createBundle();
            // The message is added on top of the parent builder's bundle under the "message" key.
            bundle.putString(MESSAGE, mMessage);
            return bundle;
        }

        @Override
        protected LanretraDialogFragment createLanretraDialogFragment() {
            TwoButtonMessageDialogFragment dialog = new TwoButtonMessageDialogFragment();
            return dialog;
        }

        public Builder message(String message) {
            mMessage = message;
            return this;
        }
    }
}
