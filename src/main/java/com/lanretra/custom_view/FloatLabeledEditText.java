/*
 * Wraps an inflated EditText and a separate label TextView in a LinearLayout, sliding and fading
 * the label into view once the field holds text and back out when it is emptied. Construction
 * inflates the layout, finds both child views, wires focus and text listeners on the EditText,
 * then reads styled attributes. Every text change resets the state to NEUTRAL, while a POSITIVE or
 * NEGATIVE state swaps the label's text and colour for their variants and keeps it fully opaque.
 * Otherwise the label's alpha follows focus: full when focused, half when not.
 */
package com.lanretra.custom_view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.lanretra.android.R;

public class FloatLabeledEditText extends LinearLayout {

    public enum State {
        POSITIVE, NEGATIVE, NEUTRAL
    }
    public interface OnStateChangeListener {
        void onStateChange(State state);
    }

    private EditText mEditText;
    private TextView mHintView;
    private OnFocusChangeListener mOnFocusChangeListener;

    /**
     * Starts NEUTRAL and changes only through setState, which every text edit also calls.
     */
    private State mState = State.NEUTRAL;

    /**
     * Colour and text for the NEUTRAL state; setState(NEUTRAL) reapplies both to the label.
     */
    private ColorStateList mHintColor;
    private String mHintText;

    /**
     * Set only through the setters below; while null, setState leaves the label's current text in
     * place.
     */
    private String mHintPositiveText;
    private String mHintNegativeText;

    private ColorStateList mHintPositiveColor;
    private ColorStateList mHintNegativeColor;

    private OnStateChangeListener mOnStateChangeListener;
    public FloatLabeledEditText(Context context) {
        this(context, null);
    }

    public FloatLabeledEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    @TargetApi(11)
    public FloatLabeledEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * View.getAlpha exists only from API 11, so older devices use the caller's expected alpha as
     * the animation's starting value.
     */
    private float getHintAlphaCompat(float defaultValue) {
        float alpha = defaultValue;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            alpha = mHintView.getAlpha();
        }
        return alpha;
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.flet_layout, this);
        // In the layout editor only the inflated layout is shown; listeners and attributes are
        // skipped and mEditText stays null.
        if (isInEditMode()) return;

        // The label must be found before setAttrs, which reads its default text colours and writes
        // its text.
        initHintView(context);
        initEditText(context);
        setAttrs(attrs);
    }

    private void initEditText(Context context) {
        mEditText = ((EditText) findViewById(R.id.flet_edit_view));
        mEditText.setIncludeFontPadding(false);
        // Zero top padding, with font padding off, keeps the typed text tight under the floating
        // label.
        mEditText.setPadding(mEditText.getPaddingLeft(), 0, mEditText.getPaddingRight(), mEditText.getPaddingBottom());

        mEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (mOnFocusChangeListener != null) {
                    // Outside listeners get this layout as the view, not the inner EditText.
                    mOnFocusChangeListener.onFocusChange(FloatLabeledEditText.this, hasFocus);
                }
                setHintViewFocus(hasFocus);
            }
        });

        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // Any edit, including setText from code, drops a POSITIVE or NEGATIVE state back
                // to NEUTRAL.
                setState(State.NEUTRAL);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The label shows only while at least one character remains; deleting the last one
                // hides it.
                setShowHintView(mEditText.getText().length() > 0);
            }
        });
    }

    private void initHintView(Context context) {
        mHintView = ((TextView) findViewById(R.id.flet_hint_view));
        mHintView.setIncludeFontPadding(false);
    }

    private boolean isHintVisible() {
        if (mHintView.getVisibility() == VISIBLE)
            return true;
        return false;
    }

    private void setAttrs(AttributeSet attrs) {
        // Attributes are read by raw index: 0 label text, 1 label colour, 3 and 4 positive and
        // negative colours, 5 and 6 IME action label and id, 7 input type, 8 IME options.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.FloatLabeledEditText);

        // Indices into R.styleable.FloatLabeledEditText
        try {
            // Without a colour attribute the label keeps the colours it was inflated with.
            mHintColor = a.hasValue(1)
                    ? a.getColorStateList(1) : mHintView.getTextColors();

            if (a.hasValue(5)) {
                mEditText.setImeActionLabel(a.getString(5), a.getInt(6, 0));
            }

            mHintText = a.getString(0);

            mHintPositiveColor = a.getColorStateList(3);
            mHintNegativeColor = a.getColorStateList(4);

            mHintView.setText(mHintText);
            mHintView.setTextColor(mHintColor);

            // Defaults are plain text input and a Done action when the attributes are absent.
            mEditText.setInputType(a.getInt(7, InputType.TYPE_CLASS_TEXT));
            mEditText.setImeOptions(a.getInt(8, EditorInfo.IME_ACTION_DONE));
            // The same text is the EditText placeholder, seen while the field is empty and the
            // label is hidden.
            mEditText.setHint(mHintText);
        } finally {
            // Recycled in finally so the TypedArray is released even if a read throws.
            a.recycle();
        }
    }

    private void setHintViewFocus(boolean focus) {
        // A hidden label needs no fade; setShowHintView handles its alpha instead.
        if (!isHintVisible())
            return;

        // Each fade starts from the current alpha, so an interrupted one continues smoothly; for
        // example NEUTRAL losing focus goes from 1 to 0.5, and any non-NEUTRAL state goes to 1.
        if (mState != State.NEUTRAL) {
            ObjectAnimator.ofFloat(mHintView, "alpha", getHintAlphaCompat(1), 1).start();
        } else if (!focus) {
            ObjectAnimator.ofFloat(mHintView, "alpha", getHintAlphaCompat(1), 0.5f).start();
        } else {
            ObjectAnimator.ofFloat(mHintView, "alpha", getHintAlphaCompat(0.5f), 1).start();
        }
    }

    private void setHintVisibility(boolean hintVisible) {
        // INVISIBLE keeps the label's layout space, so the EditText does not shift when it hides
        // or shows.
        mHintView.setVisibility(hintVisible ? View.VISIBLE : View.INVISIBLE);
    }

    private void setShowHintView(final boolean show) {
        AnimatorSet ani = null;

        // Hiding slides the label down by its own height while fading out; showing plays the
        // reverse.
        if (isHintVisible() && !show) {
            ani = new AnimatorSet();
            ani.playTogether(
                    ObjectAnimator.ofFloat(mHintView, "translationY", 0, mHintView.getHeight()),
                    ObjectAnimator.ofFloat(mHintView, "alpha", 1, 0)
            );
        } else if (!isHintVisible() && show) {
            ani = new AnimatorSet();
            ani.playTogether(
                    ObjectAnimator.ofFloat(mHintView, "translationY", mHintView.getHeight(), 0),
                    ObjectAnimator.ofFloat(mHintView, "alpha", 0, 1)
            );
        }

        // No animator is built when the label already has the requested visibility.
        if (ani != null) {
            ani.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    // Visible during the animation so a fade-out can be seen; onAnimationEnd sets
                    // the final visibility.
                    setHintVisibility(true);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    setHintVisibility(show);
                }
            });
            ani.start();
        }
    }

    public void addTextChangedListener(TextWatcher textWatcher) {
        mEditText.addTextChangedListener(textWatcher);
    }

    public EditText getEditText() {
        return mEditText;
    }

    public ColorStateList getHintColor() {
        return mHintColor;
    }

    public String getHintText() {
        return mHintText;
    }

    public String getNegativeText() {
        return mHintNegativeText;
    }

    public ColorStateList getNegativeTextColor() {
        return mHintNegativeColor;
    }

    public String getPositiveText() {
        return mHintPositiveText;
    }

    public ColorStateList getPositiveTextColor() {
        return mHintPositiveColor;
    }

    public State getState() {
        return mState;
    }

    public CharSequence getText() {
        return mEditText.getText();
    }

    @Override
    public boolean isFocused() {
        // mEditText is null in the layout editor, so it cannot be asked there.
        if(isInEditMode())
            return false;

        return mEditText.isFocused();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        // Copies the inner EditText's accessibility details onto this layout's event and node.
        ViewCompat.onInitializeAccessibilityEvent(mEditText, event);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        ViewCompat.onInitializeAccessibilityNodeInfo(mEditText, new AccessibilityNodeInfoCompat(info));
    }

    /**
     * Requests focus for the {@link EditText}.
     *
     * @see android.widget.EditText#requestFocus()
     * @return
     *   True if focus was moved to the {@link EditText}
     *   False otherwise
     */
    public boolean requestFocustEditText() {
        return mEditText.requestFocus();
    }

    /**
     * Once the inner EditText exists, the background goes on it, not on this layout. Before that
     * (during construction) it stays on this layout. setBackground exists only from API 16.
     */
    @Override
    public void setBackground(Drawable background) {
        if (mEditText == null) {
            super.setBackground(background);
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mEditText.setBackground(background);
        } else {
            mEditText.setBackgroundDrawable(background);
        }
    }

    public void setHintColor(int color) {
        // Only stored; the label takes it on the next setState(NEUTRAL).
        mHintColor = ColorStateList.valueOf(color);
    }

    public void setHintText(String hint) {
        mHintText = hint;
        // Sets the label text right away, even while a POSITIVE or NEGATIVE text is showing.
        mEditText.setHint(hint);
        mHintView.setText(hint);
    }

    public void setNegativeText(String negativeText) {
        mHintNegativeText = negativeText;
        // The label changes now only if NEGATIVE is already active; otherwise the text waits for
        // setState(NEGATIVE).
        if (mState == State.NEGATIVE) {
            mHintView.setText(negativeText);
        }
    }

    public void setNegativeTextColor(int color) {
        // Only stored; applied by the next setState(NEGATIVE).
        mHintNegativeColor = ColorStateList.valueOf(color);
    }

    public void setOnEditorActionListener(OnEditorActionListener listener) {
        mEditText.setOnEditorActionListener(listener);
    }

    public void setOnFocusChangeListener(OnFocusChangeListener onFocusChangeListener) {
        mOnFocusChangeListener = onFocusChangeListener;
    }

    public void setOnStateChangeListener(OnStateChangeListener onStateChangeListener) {
        mOnStateChangeListener = onStateChangeListener;
    }

    public void setPositiveText(String positiveText) {
        mHintPositiveText = positiveText;
        if (mState == State.POSITIVE) {
            mHintView.setText(positiveText);
        }
    }

    public void setPositiveTextColor(int color) {
        // Only stored; applied by the next setState(POSITIVE).
        mHintPositiveColor = ColorStateList.valueOf(color);
    }

    /**
     * Text and colour are applied on every call, even when the state is unchanged; the fade runs
     * only on a real change, and the listener is told every time.
     */
    public void setState(State state) {

        switch (state) {
            case POSITIVE:
                if (mHintPositiveColor != null) mHintView.setTextColor(mHintPositiveColor);
                if (mHintPositiveText != null) mHintView.setText(mHintPositiveText);
                break;
            case NEGATIVE:
                if (mHintNegativeColor != null) mHintView.setTextColor(mHintNegativeColor);
                if (mHintNegativeText != null) mHintView.setText(mHintNegativeText);
                break;
            case NEUTRAL:
                mHintView.setTextColor(mHintColor);
                mHintView.setText(mHintText);
                break;
        }

        if (mState != state) {
            mState = state;
            // For example an unfocused NEUTRAL label at 0.5 switched to NEGATIVE fades up to 1.
            setHintViewFocus(isFocused());
        }

        if (mOnStateChangeListener != null) {
            mOnStateChangeListener.onStateChange(mState);
        }
    }

    public void setText(CharSequence text) {
        mEditText.setText(text);
    }
}
