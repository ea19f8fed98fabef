/*
 * Draws a tile with a grey rounded fill and a dashed grey rounded border inside its padding, with
 * the text from SquaredTextView painted on top. The paints and the corner radius are built once at
 * construction, in device pixels. onDraw rebuilds the two rectangles from the current size on
 * every pass. Its Checkable methods hold no state: it always reports unchecked and ignores set and
 * toggle calls.
 */
package com.lanretra.custom_view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Checkable;

import com.lanretra.android.R;

public class AddNewCollectionView extends SquaredTextView implements Checkable {
    private final RectF mPaddingRect = new RectF();
    private Paint mDashedBrush;
    private Paint mSolidPaint;

    private final RectF mRect = new RectF();
    private float mRound;

    public AddNewCollectionView(Context context) {
        super(context);
        init();
    }

    public AddNewCollectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AddNewCollectionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        Resources res = getResources();
        // The dash length and gap are both 4dp and the stroke is 2dp. applyDimension converts dp
        // to pixels for the screen density, so 4dp at density 2 is 8 px.
        float on = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, res.getDisplayMetrics());
        float thickness = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, res.getDisplayMetrics());

        mDashedBrush = new Paint();
        mDashedBrush.setColor(res.getColor(R.color.grey_hex_cc));
        mDashedBrush.setStrokeWidth(thickness);
        mDashedBrush.setPathEffect(new DashPathEffect(new float[] { on, on }, 0));
        mDashedBrush.setStyle(Style.STROKE);

        mSolidPaint = new Paint();
        mSolidPaint.setStyle(Style.FILL);
        mSolidPaint.setColor(res.getColor(R.color.grey_hex_d9));

        mRound = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, res.getDisplayMetrics());
    }

    @Override
    public boolean isChecked() {
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int left = getPaddingLeft();
        int right = getPaddingRight();
        int top = getPaddingTop();
        int bottom = getPaddingBottom();

        // A stroke straddles its path, so the dashed outline is pulled inward by half its width to
        // keep it inside the filled box; a 4 px stroke gives a 2 px inset.
        int paddingForStrokeWidth = (int) (mDashedBrush.getStrokeWidth() / 2.0f);
        mPaddingRect.set(left + paddingForStrokeWidth,
                top + paddingForStrokeWidth,
                getMeasuredWidth() - right - paddingForStrokeWidth,
                getMeasuredHeight() - bottom - paddingForStrokeWidth);

        mRect.set(left,
                top,
                getMeasuredWidth() - right,
                getMeasuredHeight() - bottom);

        // The fill is drawn first, the outline over it, and then super.onDraw so the label sits
        // above both shapes.
        canvas.drawRoundRect(mRect, mRound, mRound, mSolidPaint);
        canvas.drawRoundRect(mPaddingRect, mRound, mRound, mDashedBrush);
        super.onDraw(canvas);
    }

    @Override
    public void setChecked(boolean checked) {

    }

    @Override
    public void toggle() {

    }
}
