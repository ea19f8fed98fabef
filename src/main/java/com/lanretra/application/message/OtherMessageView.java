/*
 * Shows one chat message as a text bubble with a time label beside it. The bubble is a link-aware
 * ClickableLinksTextView and the label is a TextView, both built from the MessageView styleable
 * attributes. This class extends View, not ViewGroup, so it never adds them to a parent and
 * instead measures, lays out and draws them itself. onMeasure sizes the label first so the bubble
 * gets the width left over. onLayout puts the bubble at the top left and the label to its right,
 * with their bottoms aligned. Touches inside the bubble's area go to the bubble first.
 */
package com.lanretra.application.message;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import com.lanretra.android.R;
import com.lanretra.application.helper.LanretraLinkify;
import com.lanretra.custom_view.ClickableLinksTextView;
import com.lanretra.framework.DipPixelHelper;

public class OtherMessageView extends View {

    /**
     * Used when the attribute is absent. DipPixelHelper converts it to pixels, so the text size
     * passed on is already in pixels.
     */
    private static final int DEFAULT_MESSAGE_SIZE_IN_DP = 12;
    private static final int DEFAULT_TIME_SIZE_IN_DP = 10;
    /**
     * Gap in pixels between the bubble and the label. It is also taken out of the width the bubble
     * may use.
     */
    private int mMessageTimeMargin;
    private ClickableLinksTextView mMessageView;
    private TextView mTimeView;

    public OtherMessageView(Context context) {
        this(context, null);
    }

    public OtherMessageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OtherMessageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * The child draws as if its top-left corner were at 0,0, so the canvas is moved to the child's
     * layout position first. save and restore undo that move before the next draw.
     */
    private void drawMessageView(Canvas canvas) {
        canvas.save();
        canvas.translate(mMessageView.getLeft(), mMessageView.getTop());
        mMessageView.draw(canvas);
        canvas.restore();
    }

    private void drawTimeView(Canvas canvas) {
        canvas.save();
        canvas.translate(mTimeView.getLeft(), mTimeView.getTop());
        mTimeView.draw(canvas);
        canvas.restore();
    }

    /**
     * The TypedArray is read by fixed index into R.styleable.MessageView. It is recycled only
     * after all three init steps have read their values from it.
     */
    private void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.MessageView, 0, 0);

        initMessage(context, a);
        initTime(context, a);
        initFields(a);

        a.recycle();

    }

    private void initFields(TypedArray a) {
        // Index 8 holds the bubble-to-label gap, which defaults to 0 pixels.
        mMessageTimeMargin = a.getDimensionPixelSize(8, 0);
    }

    private void initMessage(Context context, TypedArray a) {
        int background = a.getResourceId(0, 0);
        String message = a.getString(1);
        int paddingLeft = a.getDimensionPixelSize(4, 0);
        int paddingRight = a.getDimensionPixelSize(5, 0);
        int paddingTop = a.getDimensionPixelSize(6, 0);
        int paddingBottom = a.getDimensionPixelSize(7, 0);

        int messageTextColor = a.getColor(3, context.getResources().getColor(android.R.color.black));
        // If index 2 is absent, this falls back to 12 dp converted to pixels. COMPLEX_UNIT_PX
        // below keeps that pixel value from being scaled again.
        float messageTextSize = a.getDimension(2, DipPixelHelper.getPixel(context, DEFAULT_MESSAGE_SIZE_IN_DP));
        int messageLineSpace = a.getDimensionPixelSize(9, 0);

        mMessageView = new ClickableLinksTextView(context);

        mMessageView.setBackgroundResource(background);
        mMessageView.setText(message);
        mMessageView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom );
        mMessageView.setTextColor(messageTextColor);
        // The line-spacing value is added as extra pixels between lines, with the multiplier left
        // at 1.
        mMessageView.setLineSpacing(messageLineSpace, 1.0f);
        mMessageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, messageTextSize);
    }

    private void initTime(Context context, TypedArray a) {
        String time = a.getString(10);
        int messageTimeTextColor = a.getColor(12, context.getResources().getColor(android.R.color.black));
        float messageTimeTextSize = a.getDimension(11, DipPixelHelper.getPixel(context, DEFAULT_TIME_SIZE_IN_DP));
        int messageTimePaddingBottom = a.getDimensionPixelSize(13, 0);

        mTimeView = new TextView(context);

        mTimeView.setText(time);
        mTimeView.setTextColor(messageTimeTextColor);
        mTimeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, messageTimeTextSize);
        // Only bottom padding is applied. It lifts the time text above the bubble's bottom edge,
        // which layoutTimeView aligns the label to.
        mTimeView.setPadding(0, 0, 0, messageTimePaddingBottom);

    }

    private void layoutMessageView() {
        int l = 0;
        int t = 0;

        int r = l + mMessageView.getMeasuredWidth();
        int b = t + mMessageView.getMeasuredHeight();
        mMessageView.layout(l, t, r, b);
    }

    private void layoutTimeView() {
        // Example: a 200 px wide bubble with an 8 px gap starts the label at x = 208. If the
        // bubble's bottom is 60 and the label is 14 tall, the label's top is 46. This reads
        // mMessageView.getBottom(), so layoutMessageView must run first.
        int l = mMessageView.getMeasuredWidth() + mMessageTimeMargin;
        int t = mMessageView.getBottom() - mTimeView.getMeasuredHeight();

        int r = l + mTimeView.getMeasuredWidth();
        int b = t + mTimeView.getMeasuredHeight();
        mTimeView.layout(l, t, r, b);
    }

    private void measureMessageView(int width, int height) {
        // The bubble may use at most the full width minus the label's width and the gap, for
        // example 320 − 40 − 8 = 272. This needs measureTimeView to have run already. With an
        // unspecified height, the bubble grows to fit all its lines.
        int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width - mTimeView.getMeasuredWidth() - mMessageTimeMargin, MeasureSpec.AT_MOST);
        int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        LayoutParams messageParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        mMessageView.setLayoutParams(messageParams);
        mMessageView.measure(childWidthMeasureSpec, childHeightMeasureSpec);
    }

    private void measureTimeView(int height) {
        // In UNSPECIFIED mode the label takes its full text width and height with no limit.
        int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED);
        int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        LayoutParams timeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        mTimeView.setLayoutParams(timeParams);
        mTimeView.measure(childWidthMeasureSpec, childHeightMeasureSpec);
    }

    /**
     * Skips the call when a layout pass is already pending.
     */
    private void requestLayoutIfNeeded() {
        if (!isLayoutRequested()) {
            requestLayout();
        }
    }

    /**
     * The event position is compared against the width and height of the rectangle reported for
     * the bubble. Only events inside it are offered to the bubble first. If the bubble does not
     * consume the event, the normal View handling runs.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean proceed = false;
        Rect messageRect = new Rect();
        mMessageView.getGlobalVisibleRect(messageRect);

        if(event.getX() < messageRect.width() && event.getY() < messageRect.height()) {
            proceed = mMessageView.dispatchTouchEvent(event);
        }

        if(!proceed) {
            proceed = super.dispatchTouchEvent(event);
        }

        return proceed;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The bubble is drawn before the label, so the label paints over it wherever they overlap.
        drawMessageView(canvas);
        drawTimeView(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // This order is required, because layoutTimeView reads the bubble's bottom edge.
        layoutMessageView();
        layoutTimeView();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure records a default size, which setMeasuredDimension below replaces.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        // This holds the height mode, not a size; both children are measured without a height
        // limit.
        int height = MeasureSpec.getMode(heightMeasureSpec);

        // The label must be measured first, since measureMessageView subtracts its width.
        measureTimeView(height);
        measureMessageView(width, height);

        // Width is the full size the parent gave. Height follows the bubble alone, and the label
        // is aligned to its bottom.
        setMeasuredDimension(width, mMessageView.getMeasuredHeight());
    }

    /**
     * Replaces the text, then adds user links. It then adds email links under the mailto: scheme
     * and web URLs under webview:, both underlined in the bubble's default text color. A layout is
     * requested because the new text can change the bubble's size.
     */
    public void setMessage(String message) {
        mMessageView.setText(message);
        LanretraLinkify.addUserLinks(mMessageView);

        LanretraLinkify.TextStyle textStyle = new LanretraLinkify.TextStyle();
        textStyle.color = mMessageView.getTextColors().getDefaultColor();
        textStyle.underline = true;
        LanretraLinkify.addLinks(mMessageView, Patterns.EMAIL_ADDRESS, "mailto:", textStyle);
        LanretraLinkify.addLinks(mMessageView, Patterns.WEB_URL, "webview:", textStyle);

        requestLayoutIfNeeded();
    }

    /**
     * The label's width feeds the bubble's width limit, so a new time string triggers a layout.
     */
    public void setTime(String time) {
        mTimeView.setText(time);

        requestLayoutIfNeeded();
    }

}
