/*
 * Shows an error alert with a title, a message and one neutral OK button that only dismisses it.
 * The text comes from the arguments, filled either by setTitle/setMessage on an instance or by the
 * nested Builder. Builder.build creates the fragment and shows it right away.
 */
package com.lanretra.application.common.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.lanretra.android.R;

public class ErrorDialogFragment extends DialogFragment {

	public ErrorDialogFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NORMAL, R.style.Holo_AlertDialog_Light);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Instances made by the Builder always have a bundle. One made directly needs setTitle or
		// setMessage first, or getArguments returns null here.
		Bundle bundle = getArguments();

		String title = bundle.getString("title");
		String message = bundle.getString("message");

		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());

		alertBuilder.setTitle(title);
		alertBuilder.setMessage(message);

		alertBuilder.setNeutralButton(getString(R.string.ok), null);

		return alertBuilder.create();
	}

	/**
	 * Merges into any existing bundle rather than replacing it, so title and message survive
	 * separate calls.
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
		fragmentTransaction.add(this, "Error Dialog");
		fragmentTransaction.commitAllowingStateLoss();
	}

	public static class Builder {

		private FragmentManager mFragmentManager;
		/**
		 * One bundle is kept for the Builder's lifetime and handed to every dialog it builds.
		 */
		private Bundle mBundle;

		public Builder(FragmentManager fragmentManager) {
			mFragmentManager = fragmentManager;
			mBundle = new Bundle();
		}

		public ErrorDialogFragment build() {
			ErrorDialogFragment dialog = new ErrorDialogFragment();
			dialog.setArguments(mBundle);
			// Showing is a side effect of build, so the returned fragment is already on its way
			// onto the screen.
			dialog.show(mFragmentManager, "Error Dialog");
			return dialog;
		}

		public Builder message(String message) {
			// Null values are skipped, so an earlier non-null message stays in place.
			if (message != null) {
				mBundle.putString("message", message);
			}
			return this;
		}

		public Builder title(String title) {
			if (title != null) {
				mBundle.putString("title", title);
			}
			return this;
		}
	}
}
