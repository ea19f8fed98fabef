/*
 * A RelativeLayout that keeps its own checked flag and passes each new value down to its direct
 * children. Only children that are Checkable and have duplicateParentState enabled receive it, and
 * toggle goes through the same path.
 */
package com.lanretra.custom_view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.RelativeLayout;

public class CheckedRelativeLayout extends RelativeLayout implements Checkable {

    private boolean mChecked = false;

    public CheckedRelativeLayout(Context context) {
        super(context);
    }

    public CheckedRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckedRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void setChecked(boolean checked) {
        mChecked = checked;

        int childCount = getChildCount();
        // Only direct children are visited. A Checkable nested deeper, or one without
        // duplicateParentState, keeps its own state.
        for (int i = 0; i < childCount; i++) {
            View view = getChildAt(i);
            if (view instanceof Checkable && view.isDuplicateParentStateEnabled()) {
                ((Checkable)view).setChecked(mChecked);
            }
        }
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }
}
