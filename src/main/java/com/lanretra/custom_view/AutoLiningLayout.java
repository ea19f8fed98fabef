/*
 * Arranges children left to right and wraps them onto a new row when a row runs out of width.
 * onMeasure measures every visible child, keeps the tallest child (margins included) as one row
 * height shared by all rows, and counts rows to size itself. onLayout then places children row by
 * row using that stored height, so it relies on onMeasure having run first. Children must carry
 * MarginLayoutParams, which the overridden param methods supply.
 */
package com.lanretra.custom_view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class AutoLiningLayout extends ViewGroup {

    /**
     * Height of every row, taken from the tallest visible child including vertical margins.
     * Shorter children sit at the row top plus their own top margin.
     */
    private int mLineHeight;
    private int mLineCount;

    public AutoLiningLayout(Context context) {
        this(context, null);
    }

    public AutoLiningLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoLiningLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        // Rejecting other param types makes ViewGroup convert them through
        // generateLayoutParams(LayoutParams), so the casts to MarginLayoutParams in measure and
        // layout hold.
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Right edge available to children, in this view's own coordinates; x starts at the left
        // padding.
        int containerWidth = r - l - getPaddingRight();

        int x = getPaddingLeft();
        int y = 0;

        int childCount = getChildCount();

        MarginLayoutParams lp;
        int childLeft, childTop, childRight;
        View child;
        for (int i = 0; i < childCount; i++) {
            child = getChildAt(i);

            if (child.getVisibility() == GONE) {
                continue;
            }

            lp = (MarginLayoutParams) child.getLayoutParams();

            // The wrap test counts the child's left margin but not its right margin. When it
            // wraps, x resets to the left padding on the next row.
            if (x + child.getMeasuredWidth() + lp.leftMargin > containerWidth) {
                y++;
                x = getPaddingLeft();
            }

            childLeft = x + lp.leftMargin;
            // The row index times the shared row height gives the row top. For example, row 2 with
            // 40 px rows and 8 px top padding starts at 88, plus the child's top margin.
            childTop = getPaddingTop() + y * mLineHeight + lp.topMargin;
            childRight = childLeft + child.getMeasuredWidth();
            child.layout(childLeft, childTop, childRight, childTop + child.getMeasuredHeight());

            // The next child starts after this one's right margin.
            x = childRight + lp.rightMargin;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);

        // 잘라내는 width 와 measure 한 width 와의 비교.
        int measuredWidth = width;

        final int childCount = getChildCount();
        View child;
        // Indexed by child position, so GONE children keep 0 and add nothing to the row count
        // below.
        int[] childSizeWraps = new int[childCount];
        MarginLayoutParams lp;
        mLineHeight = 0;
        int sum = 0;
        for (int i = 0; i < childCount; i++) {
            child = getChildAt(i);

            if (child.getVisibility() == GONE) {
                continue;
            }

            // No width is reserved as used, so each child may measure as wide as the whole spec
            // offers.
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);

            lp = (MarginLayoutParams) child.getLayoutParams();

            int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;

            childSizeWraps[i] = childWidth;
            sum += childWidth;

            if (childHeight > mLineHeight) {
                mLineHeight = childHeight;
            }
        }

        switch (wMode) {
            case MeasureSpec.AT_MOST:
                // Under AT_MOST the width shrinks to the children's total width plus padding,
                // capped at the offered size.
                width = sum + getPaddingLeft() + getPaddingRight();
                // Example: children totalling 200 px plus 20 px of padding, under an offer of 300,
                // give 220; children totalling 400 give 300.
                width = Math.min(width, measuredWidth);
                break;
            default:
                break;
        }

        /*
         * 단순히 childSizeWraps 값들을 더해서 구하는게 아니라,
         * 각각의 childSizeWraps 값들이 width 에 들어갈 수 있는지를 비교하여,
         * 라인을 증가시켜야 height를 구할 수 있다.
         */
        switch (hMode) {
            case MeasureSpec.UNSPECIFIED:
                // ScrollView, HorizonScrollView 처럼 child 의 사이즈에 맞춰 변형해야한다.
            case MeasureSpec.AT_MOST:
                int oneLineWidth = 0;
                // Counts lines with the same packing as onLayout, but using widths that include
                // both margins, so the two passes can disagree at the edge.
                // With no children this still counts one line. Padding is added to the height.
                mLineCount = 1;
                for (int i = 0; i < childSizeWraps.length; i++) {
                    int childWrap = childSizeWraps[i];
                    if (oneLineWidth + childWrap <= width - getPaddingLeft() - getPaddingRight()) {
                        oneLineWidth += childWrap;
                    } else {
                        oneLineWidth = childWrap;
                        mLineCount++;
                    }
                }

                height = mLineHeight * mLineCount + getPaddingTop() + getPaddingBottom();
                break;
            case MeasureSpec.EXACTLY:
                // 특정 값으로 설정한 경우.
            default:
                break;
        }

        setMeasuredDimension(width, height);
    }
}
