/*
 * Supplies a one-button dialog whose body is a text view showing the "message" argument. The
 * nested Builder puts the message into the bundle and creates the instance.
 */
package com.lanretra.application.common.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lanretra.android.R;

public class OneButtonMessageDialogFragment extends LanretraOneButtonDialogFragment {

    private static final String MESSAGE = "message";

    @Override
    protected View getContentView(View content) {
        final Bundle arguments = getArguments();
        final String message = arguments.getString(MESSAGE);

        // A null or empty message yields no content view at all rather than an empty text view.
        if (TextUtils.isEmpty(message)) {
            return null;
        } else {
            TextView textView = (TextView) LayoutInflater.from(getActivity()).inflate(
                    R.layout.dialog_message, null);
            textView.setText(message);
            return textView;
        }
    }

    public static class Builder extends LanretraOneButtonDialogFragment.Builder {
        private String mMessage;

        @Override
        protected Bundle createBundle() {
            // The message is added after the parent's entries, under the "message" key.
            Bundle bundle = super.createBundle();
            bundle.putString(MESSAGE, mMessage);
            return bundle;
        }

        @Override
        protected LanretraDialogFragment createLanretraDialogFragment() {
            OneButtonMessageDialogFragment dialog = new OneButtonMessageDialogFragment();
            return dialog;
        }

        public Builder message(String message) {
            mMessage = message;
            return this;
        }
    }
}
