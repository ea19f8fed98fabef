/*
 * Text field whose content is a run of tag bubbles followed by free text the user is still typing.
 * Each bubble is the tag plus a trailing space: an ImageSpan shows it as a bitmap rendered from an
 * inflated layout, and a ClickableSpan covers it. The end of the last ClickableSpan marks the
 * boundary between bubbles and typed text. Selection and delete handling keep the cursor at or
 * after that boundary, and touch handling turns a tap on a bubble into removing it and reporting
 * its tag to the listener.
 */
package com.lanretra.custom_view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lanretra.android.R;

import java.util.ArrayList;

public class BubbleEditText extends EditText {

    private int mLastSelection = 0;

    private OnClickableSpanClickListener mOnClickableSpanClickListener;
    /**
     * The ClickableSpan under the last ACTION_DOWN. It is cleared when the finger leaves it or the
     * gesture is cancelled, so a click fires only if down and up land on the same bubble.
     */
    private ClickableSpan mLastTouchDownSpan = null;

    public BubbleEditText(Context context) {
        super(context);
        init();
    }

    public BubbleEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BubbleEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void appendBubble(final String findTag, int layoutId) {

        // The ImageSpan covers only the tag characters, while the ClickableSpan also covers the
        // trailing space, so a click removes both. For example, tag "ab" appended to empty text
        // gets ImageSpan 0-2 and ClickableSpan 0-3.
        View view = createBubbleTextView(findTag, layoutId);
        BitmapDrawable bitmapDrawable = convertViewToDrawable(view);
        bitmapDrawable.setBounds(0, 0, bitmapDrawable.getIntrinsicWidth(), bitmapDrawable.getIntrinsicHeight());
        int start = getTextLength();
        getText().append(findTag + ' ');
        int end = getTextLength();
        ImageSpan ims = new ImageSpan(bitmapDrawable, findTag);
        getText().setSpan(ims, start, end - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ClickableSpan clickSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // Span bounds are read at click time because earlier edits may have shifted the
                // bubble. trim drops the trailing space before the tag goes to the listener.
                int start = getText().getSpanStart(this);
                int end = getText().getSpanEnd(this);
                String selectedSpan = getText().toString().substring(start, end).trim();
                getText().delete(start, end);

                if (mOnClickableSpanClickListener != null) {
                    mOnClickableSpanClickListener.onClickableSpanClicked(selectedSpan);
                }
            }

            // Leaving this empty keeps ClickableSpan's default link colour and underline off the
            // bubble text.
            @Override
            public void updateDrawState(TextPaint ds) {
            }
        };

        getText().setSpan(clickSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private int convertToLocalHorizontalCoordinate(int x) {
        // Clamps x into the content area and adds the horizontal scroll, which puts it in layout
        // coordinates; a touch in the left padding maps to x 0.
        x -= getTotalPaddingLeft();
        x = Math.max(0, x);
        x = Math.min(getWidth() - getTotalPaddingRight() - 1, x);
        x += getScrollX();
        return x;
    }

    private static BitmapDrawable convertViewToDrawable(View view) {
        // An UNSPECIFIED spec lets the detached view take its natural size, and layout must follow
        // so the view has bounds before drawing.
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(spec, spec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        Bitmap b = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.translate(-view.getScrollX(), -view.getScrollY());
        view.draw(c);
        view.setDrawingCacheEnabled(true);
        Bitmap cacheBmp = view.getDrawingCache();
        // The returned drawable wraps an immutable copy of the drawing cache, so destroying the
        // cache right after does not affect it.
        Bitmap viewBmp = cacheBmp.copy(Bitmap.Config.ARGB_8888, false);
        view.destroyDrawingCache();

        BitmapDrawable bitmapDrawable = new BitmapDrawable(view.getResources(), viewBmp);
        return bitmapDrawable;
    }

    private View createBubbleTextView(String findTag, int layoutId) {
        View view = inflate(getContext(), layoutId, null);

        TextView findTagText = (TextView) view.findViewById(R.id.message_user_find_tag);
        findTagText.setText(findTag);
        findTagText.setSingleLine();
        findTagText.setIncludeFontPadding(false);

        return view;
    }

    /**
     * Returns the greatest end offset of any ClickableSpan, or 0 when there are no bubbles; this
     * is where typed text begins.
     */
    private int getLastSpanIndex() {
        ClickableSpan[] spans = getText().getSpans(0, getTextLength(), ClickableSpan.class);
        int lastIndex = 0;
        for (Object span : spans) {
            int spanEndIndex = getText().getSpanEnd(span);
            if (lastIndex < spanEndIndex) {
                lastIndex = spanEndIndex;
            }
        }

        return lastIndex;
    }

    private int getLineAtCoordinate(int y) {
        // Same clamping as the horizontal case; the layout then maps the vertical position to a
        // line.
        y -= getTotalPaddingTop();
        y = Math.max(0, y);
        y = Math.min(getHeight() - getTotalPaddingBottom() - 1, y);
        y += getScrollY();
        return getLayout().getLineForVertical(y);
    }

    private int getOffsetAtCoordinate(int line, int x) {
        x = convertToLocalHorizontalCoordinate(x);
        return getLayout().getOffsetForHorizontal(line, x);
    }

    private ClickableSpan getTouchedSpan(MotionEvent event) {
        ClickableSpan touchedSpan = null;
        // The touch x is compared with the x of the character boundary at the offset. Left of it
        // means the span ending at that offset was touched, and right of it means the span
        // starting there. Exact equality matches neither and returns null.
        int offset = getOffset((int) event.getX(), (int) event.getY());
        float touchedOffsetX = ((int) event.getX()) - getPaddingLeft();
        float positionX = getLayout().getPrimaryHorizontal(offset);
        ClickableSpan[] spans = getText().getSpans(offset, offset, ClickableSpan.class);

        for (ClickableSpan paramSpan : spans) {
            int start = getText().getSpanStart(paramSpan);
            int end = getText().getSpanEnd(paramSpan);
            if (touchedOffsetX < positionX) {
                if (start < offset && offset <= end) {
                    touchedSpan = paramSpan;
                }
            } else if (positionX < touchedOffsetX) {
                if (start <= offset && offset < end) {
                    touchedSpan = paramSpan;
                }
            }
        }
        return touchedSpan;
    }

    private void init() {

    }

    public String[] getBubbleList() {
        // Each tag comes from the source string given to its ImageSpan, not from the text, so the
        // trailing space is not part of it.
        ImageSpan[] spans = getText().getSpans(0, getTextLength(), ImageSpan.class);

        ArrayList<String> tagList = new ArrayList<String>(spans.length);
        for (ImageSpan span : spans) {
            tagList.add(span.getSource());
        }

        return tagList.toArray(new String[0]);
    }

    public int getOffset(final int x, final int y) {
        Layout layout = getLayout();

        // A return of -1 means the text has not been laid out yet.
        if (layout == null)
            return -1;

        final int line = getLineAtCoordinate(y);

        final int offset = getOffsetAtCoordinate(line, x);

        return offset;
    }

    @Override
    public SpannableStringBuilder getText() {
        // Narrowed to SpannableStringBuilder so callers can use getSpans, setSpan and delete
        // directly; valueOf returns the same object when it already is one.
        Editable text = super.getText();
        if (text instanceof SpannableStringBuilder) {
            return (SpannableStringBuilder) text;
        } else {
            return SpannableStringBuilder.valueOf(text);
        }
    }

    public int getTextLength() {
        return getText().length();
    }

    public String getUnBubbledText() {
        // Typed text only, running from the boundary after the last bubble's space to the end.
        return getText().subSequence(getLastSpanIndex(), getTextLength()).toString();
    }

    public void makeBubble(String findTag, int layoutId) {
        // Any partly typed text is dropped before the new bubble is added, and the cursor then
        // moves to the new boundary. Restarting input makes the keyboard drop its state for the
        // text that was just replaced.
        getText().delete(getLastSpanIndex(), getTextLength());
        appendBubble(findTag, layoutId);
        setSelection(getLastSpanIndex());
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.restartInput(this);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection conn = super.onCreateInputConnection(outAttrs);
        // The AND extracts the no-enter-action bit and the XOR clears it only if it was set, so
        // the keyboard may offer the field's action on enter.
        int imeActions = outAttrs.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        outAttrs.imeOptions ^= imeActions;
        return conn;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            // Backspace with the cursor exactly at the boundary deletes the whole last bubble, tag
            // and space together, and consumes the key. In every other case normal deletion
            // applies.
            if (getSelectionStart() == getLastSpanIndex()) {
                Object[] bubbleSpans = getText().getSpans(getLastSpanIndex(), getLastSpanIndex(), ClickableSpan.class);
                if (bubbleSpans.length > 0) {
                    int bubbleStart = getText().getSpanStart(bubbleSpans[0]);
                    int bubbleEnd = getText().getSpanEnd(bubbleSpans[0]);
                    getText().delete(bubbleStart, bubbleEnd);
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        // Keeps the cursor out of the bubbles: a selection ending before the boundary is moved to
        // the end of the text, which calls back here with an allowed value.
        if (selEnd >= getLastSpanIndex()) {
            super.onSelectionChanged(selStart, selEnd);
        } else {
            setSelection(getTextLength());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The superclass runs first so normal cursor and focus handling still happen. The result
        // is then forced to true whenever a bubble is involved, so the rest of the gesture keeps
        // arriving.
        boolean ret = super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                ClickableSpan touchDownSpan = getTouchedSpan(event);
                mLastTouchDownSpan = touchDownSpan;
                if (touchDownSpan != null) {
                    ret = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                ClickableSpan touchMoveSpan = getTouchedSpan(event);
                if (mLastTouchDownSpan != null && !mLastTouchDownSpan.equals(touchMoveSpan)) {
                    mLastTouchDownSpan = null;
                }
                ret = true;
                break;
            case MotionEvent.ACTION_UP:
                ClickableSpan touchUpSpan = getTouchedSpan(event);
                if (touchUpSpan != null) {
                    // Fires only when the up event lands on the same span as the down event.
                    if (mLastTouchDownSpan != null && mLastTouchDownSpan.equals(touchUpSpan)) {
                        touchUpSpan.onClick(this);
                        mLastTouchDownSpan = null;
                    }
                    ret = true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                mLastTouchDownSpan = null;
                break;
        }
        return ret;
    }

    public void setOnClickableSpanClickListener(OnClickableSpanClickListener onClickableSpanClickListener) {
        mOnClickableSpanClickListener = onClickableSpanClickListener;
    }

    /**
     * Receives the tag of a bubble after a tap has removed it.
     */
    public interface OnClickableSpanClickListener {
        public void onClickableSpanClicked(String text);
    }
}
