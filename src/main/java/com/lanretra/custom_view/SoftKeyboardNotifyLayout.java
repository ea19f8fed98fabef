package com.lanretra.custom_view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * Frame that tells its listener when the soft keyboard opens or closes, judged after each layout
 * of the window from how much of the window's bottom the keyboard covers.
 */
public class SoftKeyboardNotifyLayout extends FrameLayout {

    public interface SoftKeyboardStateChangeListener {
        /**
         * @param heightWithoutKeyboard the height of this layout left visible above the keyboard
         */
        void onSoftKeyboardShown(int heightWithoutKeyboard);

        void onSoftKeyboardHidden();
    }

    private SoftKeyboardStateChangeListener mListener;
    /**
     * A delay of 0 still posts the notification, so it never runs inside the layout pass.
     */
    private long mNotifyDelay = 0;
    /**
     * Starts hidden, so nothing is sent while the keyboard stays closed.
     */
    private boolean mKeyboardShown = false;
    private int mHeightWithoutKeyboard;
    private final Rect mVisibleFrame = new Rect();
    private final int[] mLocation = new int[2];

    private final ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            checkKeyboardState();
        }
    };

    private final Runnable mNotifyRunnable = new Runnable() {
        @Override
        public void run() {
            // The listener is read when the notification runs, so clearing it drops a pending one.
            if (mListener == null) {
                return;
            }
            if (mKeyboardShown) {
                mListener.onSoftKeyboardShown(mHeightWithoutKeyboard);
            } else {
                mListener.onSoftKeyboardHidden();
            }
        }
    };

    public SoftKeyboardNotifyLayout(Context context) {
        super(context);
    }

    public SoftKeyboardNotifyLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSoftKeyboardStateChangeListener(SoftKeyboardStateChangeListener listener) {
        mListener = listener;
    }

    /**
     * Delays each notification; a change that comes within the delay replaces the pending one.
     */
    public void notifyAfter(long delayMillis) {
        mNotifyDelay = delayMillis;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);
        // A pending notification is dropped when the view is detached.
        removeCallbacks(mNotifyRunnable);
        super.onDetachedFromWindow();
    }

    private void checkKeyboardState() {
        int windowHeight = getRootView().getHeight();
        getWindowVisibleDisplayFrame(mVisibleFrame);
        // System bars cover far less than a quarter of the window; the keyboard covers more.
        boolean shown = windowHeight - mVisibleFrame.bottom > windowHeight / 4;
        // Only a change between shown and hidden is reported. A new keyboard height while shown is
        // not.
        if (shown != mKeyboardShown) {
            mKeyboardShown = shown;
            getLocationOnScreen(mLocation);
            // From this view's top on screen to the bottom of the visible frame, at most its own
            // height. Example: top 200, bottom 1100 and height 1700 give 900.
            mHeightWithoutKeyboard = Math.min(getHeight(), mVisibleFrame.bottom - mLocation[1]);
            removeCallbacks(mNotifyRunnable);
            postDelayed(mNotifyRunnable, mNotifyDelay);
        }
    }
}
