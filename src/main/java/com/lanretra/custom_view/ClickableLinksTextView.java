/*
 * A TextView that handles taps on ClickableSpan links itself. It maps the touch point to a
 * character offset, fires the first span found there on release, and passes every other touch to
 * TextView. It also drops focus while temporarily detached, and ignores setTextIsSelectable before
 * Honeycomb.
 */
package com.lanretra.custom_view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

public class ClickableLinksTextView extends TextView {
    public static final String TAG = "ClickableLinksTextView";

    public ClickableLinksTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ClickableLinksTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClickableLinksTextView(Context context) {
        super(context);
    }

    private boolean isLongPress(MotionEvent event) {
        // A press counts as long once the time from the down event to this event exceeds the
        // system long-press timeout.
        if (event.getEventTime() - event.getDownTime() > ViewConfiguration.getLongPressTimeout())
            return true;
        else
            return false;
    }

    @Override
    public void onStartTemporaryDetach() {
        super.onStartTemporaryDetach();

        // drop focus while temporarily detached
        if (isFocused()) {
            clearFocus();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        CharSequence text = getText();
        if (text instanceof Spanned) {
            Spanned spannedText = (Spanned) text;

            int action = event.getAction();

            int x = (int) event.getX();
            int y = (int) event.getY();

            // Touch coordinates are relative to the view. Removing the total padding and adding
            // the scroll offset turns them into layout coordinates, e.g. x 50 with 10 px left
            // padding and scrollX 5 gives 45.
            x -= getTotalPaddingLeft();
            y -= getTotalPaddingTop();

            x += getScrollX();
            y += getScrollY();

            Layout layout = getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            ClickableSpan[] links = spannedText.getSpans(off, off, ClickableSpan.class);

            // Consuming the down on a link keeps the matching up coming here. A long press or an
            // up away from any link falls through to TextView without firing a span.
            if (action == MotionEvent.ACTION_UP && links.length > 0 && !isLongPress(event)) {
                // perform click manually for the link
                links[0].onClick(this);
                return true;
            } else if (action == MotionEvent.ACTION_DOWN && links.length > 0) {
                // consume the down event on a link
                return true;
            }
        }

        return super.onTouchEvent(event);
    }

    @SuppressLint("NewApi")
    @Override
    public void setTextIsSelectable(boolean selectable) {
        // Below Honeycomb the call is dropped and nothing changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            super.setTextIsSelectable(selectable);
        }
    }
}
