/*
 * Static view utilities: a one-shot global layout listener, an estimate of the cursor's vertical
 * position in an EditText, turning off overscroll on pre-Honeycomb views by reflection, setting
 * text shadows in dp or pixels, and resizing a view's layout params. The one-shot listener and the
 * overscroll helper hold the view weakly, so a queued callback does nothing once the view is
 * collected.
 */
package com.lanretra.framework;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

// View관련 도우미
public class ViewHelper {

	private static final String TAG = "ViewHelper";

	public interface OnGlobalLayoutListener {
		void onGlobalLayout(View layoutView);
	}

	public static void addFirstGlobalLayoutListener(View layoutView, final OnGlobalLayoutListener listener) {

		if (layoutView == null || listener == null) {
			return;
		}

		// The wrapper unregisters itself before calling the listener, so the listener runs on the
		// first layout pass only. The weak reference stops the observer from keeping the view
		// alive.
		final WeakReference<View> viewRef = new WeakReference<View>(layoutView);
		layoutView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@SuppressWarnings("deprecation")
					public void onGlobalLayout() {
						View layoutView = viewRef.get();
						if (layoutView == null) {
							return;
						}

						removeOnGlobalLayoutListener(layoutView, this);
						listener.onGlobalLayout(layoutView);
					}
				});
	}

	/**
	 * Counts lines as the number of newlines plus one, so empty text counts as one line and the
	 * divisor in getLocalCursorY is never zero.
	 */
	private static int getLineNumber(CharSequence subSequence) {
		int length = subSequence.length();
		int lineNumber = 1;
		for (int i = 0; i < length; i++) {
			if (subSequence.charAt(i) == '\n') {
				lineNumber++;
			}
		}
		return lineNumber;
	}

	public static int getLocalCursorY(EditText editText) {
		int h = editText.getHeight();
		int currentLine = 0;
		int lineCount = getLineNumber(editText.getText().toString());

        currentLine = getLineNumber(editText.getText().subSequence(0, editText.getSelectionStart()));
		return (int) ((float) h * currentLine / lineCount);
	}

	@SuppressWarnings("deprecation")
	public static void removeOnGlobalLayoutListener(View layoutView,
			ViewTreeObserver.OnGlobalLayoutListener listener) {
		if (layoutView == null) {
			return;
		}

		// Before Jelly Bean only the older removeGlobalOnLayoutListener name exists.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			layoutView.getViewTreeObserver().removeGlobalOnLayoutListener(
					listener);
		} else {
			layoutView.getViewTreeObserver().removeOnGlobalLayoutListener(
					listener);
		}
	}

	/**
	 * 오버스크롤 끔.
	 */
	public static void setOverscrollDisabled(final View view) {
		// Nothing is done on Honeycomb and later. On older versions, a runnable posted through
		// BackgroundHandler calls setEnableExcessScroll(false) if the view's class declares it.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {

			BackgroundHandler.post(new WeakRunnable<View>(view) {
				@Override
				public void run(View view) {
					try {
						Method m = view.getClass().getMethod(
								"setEnableExcessScroll", new Class[] { boolean.class });
						m.invoke(view, new Object[] { false });
					} catch (Exception e) {
						// Not supported on this view; ignore.
					}
				}
			});
		}
	}

	public static void updateShadowLayerOffsetByDP(TextView textView,
			int radius, int dx, int dy, int color) {
		Context context = textView.getContext();
		updateShadowLayerOffsetByPixel(textView, radius,
				DipPixelHelper.getPixel(context, dx),
				DipPixelHelper.getPixel(context, dy), color);
	}

	public static void updateShadowLayerOffsetByPixel(TextView textView,
			int radius, int dx, int dy, int color) {
		Context context = textView.getContext();
		textView.setShadowLayer(radius, dx, dy,
				context.getResources().getColor(color));
	}

	public static void updateViewSize(View view, int width, int height) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();

		// Skips setLayoutParams, and the relayout it requests, when the size is unchanged.
		if (lp.width == width && lp.height == height) { return; }

		lp.width = width;
		lp.height = height;

		if (view instanceof ImageView) {
			// Image views are capped at the height ScreenHelper reports.
			lp.height = Math.min(lp.height, ScreenHelper.getHeight(view
                    .getContext()));
		}

		view.setLayoutParams(lp);
	}
}
