/*
 * Static helpers that show or hide the soft keyboard for a view, query its state, and set the
 * window's soft-input adjust mode.
 */
package com.lanretra.framework;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

public class KeyboardHelper {

	public static void hide(final Context context, final View targetView) {
		
		// Null context or view is ignored; focus is cleared before hiding so the view does not
		// keep asking for input.
		if (context == null || targetView == null) {
			return;
		}
		
		targetView.clearFocus();
		final InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(targetView.getWindowToken(), 0);
	}

	public static void hideByUser(final Context context, final View targetView) {
		final InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// HIDE_IMPLICIT_ONLY hides the keyboard only when it was not explicitly shown by the user.
		imm.hideSoftInputFromWindow(targetView.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	public static boolean isKeyboardOn(final Context context) {
		final InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The answer comes from InputMethodManager.isAcceptingText rather than from measuring the
		// window.
		return imm.isAcceptingText();
	}
	
	public static void setAdjustNothing(final Activity activity) {
		setSoftInputMode(activity.getWindow(), WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
	}
	
	public static void setAdjustPan(final Activity activity) {
	}
	
	public static void setAdjustResize(final Activity activity) {
		setSoftInputMode(activity.getWindow(), WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}
	
	private static void setSoftInputMode(final Window window, final int softInputAdjustMode) {
		window.setSoftInputMode(softInputAdjustMode);
	}
	
	public static void show(final Context context, final View targetView) {
		targetView.requestFocus();
		
		// request focus 하는 시간보다 showSoftInput을 호출한 시간이 빠르면 키보드가 올라가지 않는 경우 발생
		targetView.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Checked when the delayed task runs, 200 ms after the call.
				if (context == null || targetView == null) {
					return;
				}
				
				final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(targetView, 0);
			}
		}, 200);
	}
	
	public static void show(final View targetView, final int flag) {
		targetView.requestFocus();
		
		// request focus 하는 시간보다 showSoftInput을 호출한 시간이 빠르면 키보드가 올라가지 않는 경우 발생
		targetView.postDelayed(new WeakRunnable<View>(targetView) {
			@Override
			public void run(View arg) {
				
				// Focus is requested a second time inside the delayed task, and the caller's flag
				// is passed straight to showSoftInput.
				arg.requestFocus();
				
				final InputMethodManager imm = (InputMethodManager) arg.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(arg, flag);
			}
		}, 200);
	}
	
	public static void showByUser(final Context context, final View targetView) {
		final InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_IMPLICIT asks for the keyboard as an implicit request rather than a forced one.
		imm.showSoftInput(targetView, InputMethodManager.SHOW_IMPLICIT);
	}
}
