/*
 * Builds a confirm/cancel alert whose title and message are kept in the fragment arguments,
 * written through setTitle and setMessage. The confirm listener and the side the confirm button
 * sits on come from the constructor and are held in fields, not in the arguments. Only the confirm
 * button gets the listener; the cancel button has none.
 */
package com.lanretra.application.common.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.lanretra.android.R;

@SuppressLint("ValidFragment")
public class ConfirmCancelDialogFragment extends DialogFragment {

    public interface OnConfirmListener extends DialogInterface.OnClickListener {
    }

    private final OnConfirmListener mListener;
    /**
     * When true, confirm is the positive button and cancel the negative. When false they swap, so
     * the same listener then receives the negative button's which value (-2) instead of -1.
     */
    private final boolean mIsConfirmRight;

    public ConfirmCancelDialogFragment(OnConfirmListener listener, boolean isConfirmRight) {
        mListener = listener;
        mIsConfirmRight = isConfirmRight;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.Holo_AlertDialog_Light);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();

        String title = bundle.getString("title");
        String message = bundle.getString("message");

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());

        alertBuilder.setTitle(title);
        alertBuilder.setMessage(message);

        alertBuilder.setCancelable(true);
        if (mIsConfirmRight) {
            alertBuilder.setNegativeButton(getString(R.string.cancel), null);
            alertBuilder.setPositiveButton(getString(R.string.confirm), mListener);
        } else {
            alertBuilder.setNegativeButton(getString(R.string.confirm), mListener);
            alertBuilder.setPositiveButton(getString(R.string.cancel), null);
        }

        return alertBuilder.create();
    }

    /**
     * Reuses any existing argument bundle, so setTitle and setMessage can be called in either
     * order without dropping the other value.
     */
    public void setMessage(String message) {
        Bundle bundle = getArguments();
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putString("message", message);
        setArguments(bundle);
    }

    public void setTitle(String title) {
        Bundle bundle = getArguments();
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putString("title", title);
        setArguments(bundle);
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(this, "Confirm Dialog");
        fragmentTransaction.commitAllowingStateLoss();
    }
}
