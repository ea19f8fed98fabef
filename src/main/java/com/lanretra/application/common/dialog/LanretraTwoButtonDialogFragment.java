/*
 * Narrows the dialog fragment to a positive and a negative button, using the base class's default
 * two-button layout. The builder writes both labels to the arguments and copies both listeners
 * onto the fragment in onBuild. initButtons shows and wires the buttons only when both labels are
 * present. A click calls the matching listener and then the matching protected hook, and
 * performPositiveButton or performNegativeButton trigger that same path from code.
 */
package com.lanretra.application.common.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.lanretra.android.R;

public class LanretraTwoButtonDialogFragment extends LanretraDialogFragment implements Button.OnClickListener {
    public static class Builder extends LanretraDialogFragment.Builder {
        private String mNegativeButtonString;
        private OnClickListener mNegativeButtonClickListener;
        private String mPositiveButtonString;
        private OnClickListener mPositiveButtonClickListener;

        @Override
        protected Bundle createBundle() {
            final Bundle bundle = super.createBundle();
            bundle.putString(POSITIVE_ARG, mPositiveButtonString);
            bundle.putString(NEGATIVE_ARG, mNegativeButtonString);
            return bundle;
        }

        @Override
        protected LanretraDialogFragment createLanretraDialogFragment() {
            return new LanretraTwoButtonDialogFragment();
        }

        public LanretraTwoButtonDialogFragment.Builder negative(final String negativeStr,
                final OnClickListener onClickListener) {
            mNegativeButtonString = negativeStr;
            mNegativeButtonClickListener = onClickListener;
            return this;
        }

        /**
         * Sets the label only; a listener given earlier through negative() stays.
         */
        public LanretraTwoButtonDialogFragment.Builder negativeString(final String negativeStr) {
            mNegativeButtonString = negativeStr;
            return this;
        }

        /**
         * Listeners bypass the Bundle and are assigned straight to the fragment's fields.
         */
        @Override
        protected void onBuild(final LanretraDialogFragment fragment) {
            final LanretraTwoButtonDialogFragment dialogFragment = (LanretraTwoButtonDialogFragment) fragment;
            dialogFragment.mPositiveButtonListener = mPositiveButtonClickListener;
            dialogFragment.mNegativeButtonListener = mNegativeButtonClickListener;
        }

        public LanretraTwoButtonDialogFragment.Builder positive(final String positiveStr,
                final OnClickListener onClickListener) {
            mPositiveButtonString = positiveStr;
            mPositiveButtonClickListener = onClickListener;
            return this;
        }

        /**
         * Like negativeString: label only, and any earlier listener is kept.
         */
        public LanretraTwoButtonDialogFragment.Builder positiveString(final String positiveStr) {
            mPositiveButtonString = positiveStr;
            return this;
        }

    }

    public static final String NEGATIVE_ARG = "negative";
    public static final String POSITIVE_ARG = "positive";

    private OnClickListener mNegativeButtonListener;
    private Button mNegativeButton;
    private OnClickListener mPositiveButtonListener;
    private Button mPositiveButton;

    @Override
    protected void initButtons(final View dialogView, final Bundle bundle) {
        final String positiveButtonString = bundle.getString(POSITIVE_ARG);
        final String negativeButtonString = bundle.getString(NEGATIVE_ARG);
        // Both labels must be non-empty for either button to be shown. For example, positive "OK"
        // with a null negative hides the whole button_wrapper, leaves both Button fields null and
        // wires no clicks.
        if (TextUtils.isEmpty(positiveButtonString) == false && TextUtils.isEmpty(negativeButtonString) == false) {
            // Each button is looked up and wired on its own, so a layout that lacks one of them
            // still gets the other.
            mPositiveButton = (Button) dialogView.findViewById(R.id.btn_positive);
            if (mPositiveButton != null) {
                mPositiveButton.setText(positiveButtonString);
                mPositiveButton.setOnClickListener(this);
            }

            mNegativeButton = (Button) dialogView.findViewById(R.id.btn_negative);
            if (mNegativeButton != null) {
                mNegativeButton.setText(negativeButtonString);
                mNegativeButton.setOnClickListener(this);
            }
        } else {
            final View buttonWrapper = dialogView.findViewById(R.id.button_wrapper);
            if (buttonWrapper != null) {
                buttonWrapper.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(final View v) {
        // In each case the builder's listener runs first, if set, and then the overridable hook.
        switch (v.getId()) {
        case R.id.btn_positive: {
            if (mPositiveButtonListener != null) {
                mPositiveButtonListener.onClick(this);
            }

            onPositiveButtonClicked();
        }
            break;
        case R.id.btn_negative: {
            if (mNegativeButtonListener != null) {
                mNegativeButtonListener.onClick(this);
            }

            onNegativeButtonClicked();
        }
            break;
        }
    }

    /**
     * Empty hooks for subclasses, called after the listener on each click.
     */
    protected void onNegativeButtonClicked() {
    }

    protected void onPositiveButtonClicked() {
    }

    /**
     * performClick goes through the registered onClick, so both the listener and
     * onNegativeButtonClicked run; when the buttons were never shown the field is null and nothing
     * happens.
     */
    protected void performNegativeButton() {
        if (mNegativeButton != null) {
            mNegativeButton.performClick();
        }
    }

    protected void performPositiveButton() {
        if (mPositiveButton != null) {
            mPositiveButton.performClick();
        }
    }
}
