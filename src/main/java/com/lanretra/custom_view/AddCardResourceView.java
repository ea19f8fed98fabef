/*
 * Draws an image tile that can be checked: when checked, a translucent white overlay, a corner
 * check mark and a stroke frame are painted over the image, and an optional size caption sits in a
 * dark strip along the bottom. The caption TextView is never added to a view hierarchy. onMeasure
 * measures it and places the overlay drawables, onLayout positions it, and onDraw paints it by
 * hand, so all three passes must run in that order before the caption shows correctly. XML
 * attributes can preset the checked state and force the height to match the width.
 */
package com.lanretra.custom_view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanretra.android.R;
import com.lanretra.framework.DipPixelHelper;

public class AddCardResourceView extends ImageView implements Checkable {
    public static final String TAG = AddCardResourceView.class.getSimpleName();
    private boolean mChecked;
    private boolean mSquared = false;
    private Drawable mCheckedDrawable;
    private Drawable mCheckedBgDrawable;
    private Drawable mCheckedStokeDrawable;
    private TextView mTextView;
    /**
     * Fills the caption's rectangle before the text is drawn, giving the dark strip behind it.
     */
    private Paint mTextBgPaint;
    private boolean mIsShowTextView;

    public AddCardResourceView(Context context) {
        super(context);
        init(context, null);
    }

    public AddCardResourceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public AddCardResourceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void drawTextView(Canvas canvas) {
        // The background rectangle uses the caption's layout box in this view's coordinates. The
        // canvas is then shifted to that box's top-left because a View draws from its own origin,
        // and save/restore undoes the shift for the drawables painted afterwards.
        canvas.drawRect(mTextView.getLeft(), mTextView.getTop(), mTextView.getRight(), mTextView.getBottom(), mTextBgPaint);
        canvas.save();
        canvas.translate(mTextView.getLeft(), mTextView.getTop());
        mTextView.draw(canvas);
        canvas.restore();
    }

    private void init(Context context, AttributeSet attrs) {
        Resources res = getContext().getResources();
        mCheckedStokeDrawable = res.getDrawable(R.drawable.ad_image_rounding_stroke_96dp);
        mCheckedBgDrawable = new ColorDrawable(res.getColor(R.color.transparent_white_percent_60));
        mCheckedDrawable = res.getDrawable(R.drawable.ad_button_023_party_select_active);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        mTextView = new TextView(getContext());
        mTextView.setLayoutParams(params);
        mTextView.setTextColor(getResources().getColor(R.color.Color_White));
        mTextView.setGravity(Gravity.CENTER);

        mTextBgPaint = new Paint();
        mTextBgPaint.setColor(res.getColor(R.color.transparent_black_hex_7));

        if (attrs != null) {
            // Styleable entries are read by position: index 0 presets the checked state and index
            // 1 turns on square sizing. Recycling returns the TypedArray to a shared pool, so it
            // must not be read after this.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AddCardResourceView, 0, 0);
            setChecked(a.getBoolean(0, false));
            mSquared = a.getBoolean(1, false);
            a.recycle();
        }
    }

    private void initDrawablesPosition() {
        int left = getPaddingLeft();
        int right = getPaddingRight();
        int top = getPaddingTop();
        int bottom = getPaddingBottom();

        // Stroke and overlay both cover the full measured area minus padding, so they follow the
        // final, possibly squared, size stored just before this runs.
        int stokeRight = getMeasuredWidth() - right;
        int stokeBottom = getMeasuredHeight() - bottom;
        mCheckedStokeDrawable.setBounds(left, top, stokeRight, stokeBottom);

        int bgRight = getMeasuredWidth() - right;
        int bgBottom = getMeasuredHeight() - bottom;
        mCheckedBgDrawable.setBounds(left, top, bgRight, bgBottom);

        // Check mark sits in the top-right corner, inset by 5dp
        int borderRight = 5;
        // Worked example: measured width 200, right padding 0, the 5dp inset returning 10 px and a
        // check mark 40 px wide give left 150 and right 190. The top is the top padding plus 10
        // px, and the height is the drawable's intrinsic height.
        int drawableLeft = getMeasuredWidth() - right - DipPixelHelper.getPixel(getContext(), borderRight) - mCheckedDrawable.getIntrinsicWidth();
        int drawableTop = top + DipPixelHelper.getPixel(getContext(), borderRight);
        int drawableRight = getMeasuredWidth() - right - DipPixelHelper.getPixel(getContext(), borderRight);
        int drawableBottom = drawableTop + mCheckedDrawable.getIntrinsicHeight();
        mCheckedDrawable.setBounds(drawableLeft, drawableTop, drawableRight, drawableBottom);
    }

    private void layoutTextView() {
        int left = 0;
        // The caption starts at x 0 and is as wide as its measured width, which came from this
        // view's own width spec. Its bottom edge meets this view's bottom, and padding is not
        // applied.
        int right = left + mTextView.getMeasuredWidth();
        int bottom = getMeasuredHeight();
        int top = bottom - mTextView.getMeasuredHeight();
        mTextView.layout(left, top, right, bottom);
    }

    private void measureTextView(int widthMeasureSpec) {
        // The height is left unconstrained so the caption takes the height its text needs, while
        // the width reuses the spec given to this view.
        int heightSpec = MeasureSpec.makeMeasureSpec(mTextView.getLayoutParams().height, MeasureSpec.UNSPECIFIED);
        mTextView.measure(widthMeasureSpec, heightSpec);
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The order sets the stacking: image first, then the white overlay, then the caption
        // strip, and last the check mark and frame so they stay above the caption.
        super.onDraw(canvas);

        boolean isChecked = isChecked();
        if (isChecked) {
            mCheckedBgDrawable.draw(canvas);
        }

        if (mIsShowTextView) {
            drawTextView(canvas);
        }

        if (isChecked) {
            mCheckedDrawable.draw(canvas);
            mCheckedStokeDrawable.draw(canvas);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        layoutTextView();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The caption is measured before the size is overridden, the final size is stored, and
        // only then are the drawables placed, because initDrawablesPosition reads
        // getMeasuredWidth/Height and needs the squared value.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        measureTextView(widthMeasureSpec);

        int w = getMeasuredWidth();
        // With mSquared set, the height is forced to equal the width; for example, 180 wide
        // becomes 180 x 180 whatever height the image asked for.
        int h = mSquared ? getMeasuredWidth() : getMeasuredHeight();
        setMeasuredDimension(w, h);

        initDrawablesPosition();
    }

    @Override
    public void setChecked(boolean checked) {
        // Redraws only on a real change, so repeating the current value does nothing.
        if (mChecked != checked) {
            mChecked = checked;
            invalidate();
        }
    }

    public void setImageSize(int imgWidth, int imgHeight) {
        // Only the caption text changes here; for example, 640 and 480 show "640 x 480".
        mTextView.setText(String.format("%d x %d", imgWidth, imgHeight));
    }

    public void setIsShowTextView(boolean isShow) {
        mIsShowTextView = isShow;
    }

    @Override
    public void toggle() {
        // Flips the flag and redraws directly, without the equality check that setChecked uses.
        mChecked = !mChecked;
        invalidate();
    }
}
