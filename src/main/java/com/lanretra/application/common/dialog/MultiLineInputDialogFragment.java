/*
 * Provides a two-button dialog whose body is a multi-line EditText, prefilled with a hint and
 * optional starting text from the arguments. The nested Builder adds both values to the parent
 * builder's bundle. Both button hooks are empty, so this class adds no click behaviour of its own.
 * Unlike InputDialogFragment, the negative button does not dismiss the dialog here. The Done
 * action is routed to onIMEActionDone for subclasses, and getInputString trims whatever was typed.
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

public class MultiLineInputDialogFragment extends LanretraTwoButtonDialogFragment implements
        EditText.OnEditorActionListener {

    private static final String INPUT_STRING_ARG = "input_string";
    private static final String INPUT_HINT_ARG = "input_hint";

    private EditText mInputEditText;

    @Override
    protected View getContentView(View content) {
        final Bundle arguments = getArguments();

        mInputEditText = (EditText) LayoutInflater.from(getActivity()).inflate(
                R.layout.multiline_input_dialog_edit_text, null);

        String inputHint = arguments.getString(INPUT_HINT_ARG);
        mInputEditText.setHint(inputHint);
        mInputEditText.setOnEditorActionListener(this);

        final String inputString = arguments.getString(INPUT_STRING_ARG);
        // A null or empty starting text leaves the field empty. Otherwise the cursor goes after
        // the last character.
        if (!TextUtils.isEmpty(inputString)) {
            mInputEditText.setText(inputString);
            mInputEditText.setSelection(inputString.length());
        }

        mInputEditText.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Keeps the soft keyboard up whenever the field takes focus.
                    getDialog().getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        // Turning single-line off lets the text wrap across rows. Two minimum lines keep the box
        // two rows tall even when it is empty.
        mInputEditText.setSingleLine(false);
        mInputEditText.setMinLines(2);

        return mInputEditText;
    }

    public String getInputString() {
        // Leading and trailing spaces and newlines are removed; this requires getContentView to
        // have created the field.
        return mInputEditText.getText().toString().trim();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean defaultRet = false;

        // Only the Done action returns true; any other action is left to the editor.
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

    /**
     * These empty overrides replace the parent's button hooks, so a subclass or caller must handle
     * both clicks.
     */
    @Override
    protected void onNegativeButtonClicked() {
    }

    @Override
    protected void onPositiveButtonClicked() {
    }

    public static class Builder extends LanretraTwoButtonDialogFragment.Builder {
        private String mHint;
        private String mInputString;

        public Builder() {
            super();
            bottomHrVisible(true);
        }

        @Override
        protected Bundle createBundle() {
            // Hint and starting text are added after the parent's values; null values are stored
            // as-is.
            Bundle bundle = super.createBundle();
            bundle.putString(INPUT_HINT_ARG, mHint);
            bundle.putString(INPUT_STRING_ARG, mInputString);
            return bundle;
        }

        @Override
        protected LanretraDialogFragment createLanretraDialogFragment() {
            MultiLineInputDialogFragment dialog = new MultiLineInputDialogFragment();
            return dialog;
        }

        public MultiLineInputDialogFragment.Builder inputHint(String hint) {
            mHint = hint;
            return this;
        }

        public MultiLineInputDialogFragment.Builder inputString(String inputstring) {
            mInputString = inputstring;
            return this;
        }
    }
}
