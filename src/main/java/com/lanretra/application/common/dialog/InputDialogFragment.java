/*
 * Provides a two-button dialog whose body is a single EditText, prefilled with a hint and optional
 * starting text read from the arguments. The nested Builder adds those two values on top of the
 * parent builder's bundle and creates the instance. Pressing the keyboard's Done action calls
 * onIMEActionDone, which is empty here, and the negative button dismisses the dialog.
 * getInputString reads the field that getContentView created.
 */
package com.lanretra.application.common.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.lanretra.android.R;

public class InputDialogFragment extends LanretraTwoButtonDialogFragment implements
        EditText.OnEditorActionListener {

    private static final String INPUT_STRING_ARG = "input_string";
    private static final String INPUT_HINT_ARG = "input_hint";

    private EditText mInputEditText;

    /**
     * The passed view is not used; a new EditText is inflated each time and kept in
     * mInputEditText.
     */
    @Override
    protected View getContentView(View content) {
        final Bundle arguments = getArguments();

        mInputEditText = (EditText) LayoutInflater.from(getActivity()).inflate(
                R.layout.input_dialog_edit_text, null);

        String inputHint = arguments.getString(INPUT_HINT_ARG);
        mInputEditText.setHint(inputHint);
        mInputEditText.setOnEditorActionListener(this);

        final String inputString = arguments.getString(INPUT_STRING_ARG);
        if (!TextUtils.isEmpty(inputString)) {
            mInputEditText.setText(inputString);
            // Places the cursor after the prefilled text; for "abc" the selection is set to 3.
            mInputEditText.setSelection(inputString.length());
        }

        mInputEditText
                .setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // Each time the field gains focus, the dialog window is asked to keep the
                        // soft keyboard visible.
                        if (hasFocus)
                            getDialog().getWindow().setSoftInputMode(
                                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

                    }

                });

        return mInputEditText;
    }

    public String getInputString() {
        // Returns trimmed text, e.g. "  hi " gives "hi". It requires getContentView to have run,
        // or mInputEditText is null.
        return mInputEditText.getText().toString().trim();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean defaultRet = false;

        // Only IME_ACTION_DONE is consumed. Every other action returns false so the editor's
        // default handling runs.
        switch (actionId) {
            case EditorInfo.IME_ACTION_DONE:
                defaultRet = true;
                onIMEActionDone();
                break;
        }

        return defaultRet;

    }

    protected void onIMEActionDone() {
        // subclass should implement this method.
    }

    @Override
    protected void onNegativeButtonClicked() {
        dismiss();
    }

    public static class Builder extends LanretraTwoButtonDialogFragment.Builder {
        private String mHint;
        private String mInputString;

        public Builder() {
            super();
            // The bottom separator is switched on by default for every input dialog.
            bottomHrVisible(true);
        }

        @Override
        protected Bundle createBundle() {
            // The parent's values go in first, then hint and starting text. Either may be null,
            // leaving no hint or an empty field.
            Bundle bundle = super.createBundle();
            bundle.putString(INPUT_HINT_ARG, mHint);
            bundle.putString(INPUT_STRING_ARG, mInputString);
            return bundle;
        }

        @Override
        protected LanretraDialogFragment createLanretraDialogFragment() {
            InputDialogFragment dialog = new InputDialogFragment();
            return dialog;
        }

        public Builder inputHint(String hint) {
            mHint = hint;
            return this;
        }

        public Builder inputString(String inputstring) {
            mInputString = inputstring;
            return this;
        }
    }
}
