/*
 * Narrows the dialog fragment to a single button: the builder stores the label in the arguments
 * under BUTTON_ARG and passes the click listener to the fragment through onBuild. When the dialog
 * is created, the button is hidden if the label is empty; otherwise it is labelled and its clicks
 * go to the listener and then to a private hook.
 */
package com.lanretra.application.common.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.lanretra.android.R;

public class LanretraOneButtonDialogFragment extends LanretraDialogFragment implements Button.OnClickListener {
    public static class Builder extends LanretraDialogFragment.Builder {
        private String mButtonString;
        private OnClickListener mOnClickListener;

        public LanretraOneButtonDialogFragment.Builder button(final String buttonStr,
                final OnClickListener onClickListener) {
            mButtonString = buttonStr;
            mOnClickListener = onClickListener;
            return this;
        }

        /**
         * Changes only the label and keeps any listener already set by button().
         */
        public LanretraOneButtonDialogFragment.Builder buttonString(final String buttonStr) {
            mButtonString = buttonStr;
            return this;
        }

        @Override
        protected Bundle createBundle() {
            final Bundle bundle = super.createBundle();
            bundle.putString(BUTTON_ARG, mButtonString);
            return bundle;
        }

        @Override
        protected LanretraDialogFragment createLanretraDialogFragment() {
            return new LanretraOneButtonDialogFragment();
        }

        /**
         * The listener goes straight onto the fragment field, not through the Bundle.
         */
        @Override
        protected void onBuild(final LanretraDialogFragment fragment) {
            ((LanretraOneButtonDialogFragment) fragment).mOnClickListener = mOnClickListener;
        }
    }

    public static final String BUTTON_ARG = "button";

    private Button mButtonView;
    private OnClickListener mOnClickListener;

    private void onButtonClicked() {
    }

    @Override
    protected int getDialogLayout() {
        return R.layout.lanretra_one_button_dialog;
    }

    /**
     * The layout must have a Button with id btn, since it is used without a null check. An empty
     * or missing label hides the button and leaves it without a click handler.
     */
    @Override
    protected void initButtons(final View dialogView, final Bundle bundle) {
        final String buttonString = bundle.getString(BUTTON_ARG);
        mButtonView = (Button) dialogView.findViewById(R.id.btn);
        if (TextUtils.isEmpty(buttonString) == true) {
            mButtonView.setVisibility(View.GONE);
        } else {
            mButtonView.setText(buttonString);
            mButtonView.setVisibility(View.VISIBLE);
            mButtonView.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(final View v) {
        // The listener, if one was given, runs before the onButtonClicked hook.
        switch (v.getId()) {
        case R.id.btn: {
            if (mOnClickListener != null) {
                mOnClickListener.onClick(this);
            }

            onButtonClicked();
        }
            break;
        }
    }
}
