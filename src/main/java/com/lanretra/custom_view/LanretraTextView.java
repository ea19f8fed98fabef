/*
 * A TextView that does its own end truncation: it keeps the platform ellipsize off, stores the
 * requested TruncateAt, and rewrites its text at draw time whenever it is marked stale. For END it
 * trims the text, collapses repeated line breaks, measures character widths to find where the
 * allowed line count is exceeded, and cuts there with an ellipsis; other modes only collapse three
 * or more line breaks to two. Size, padding, max lines, ellipsize and external setText calls mark
 * the text stale, and mProgrammaticChange stops the rewrite's own setText from doing so.
 */
package com.lanretra.custom_view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.os.Build;
import android.text.Layout;
import android.text.Layout.Alignment;
import android.text.SpannedString;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lanretra.android.R;
import com.lanretra.framework.StringHelper;

public class LanretraTextView extends TextView {
	private final static String TAG = LanretraTextView.class.getSimpleName();

	/**
	 * Single ellipsis character used as the truncation suffix; its width is measured once into
	 * mCommasWidthSum.
	 */
	private final static SpannedString COMMAS = new SpannedString("\u2026");

	/**
	 * These match the integer values of the android:ellipsize attribute enum as read in
	 * setEllipsizeWithInt.
	 */
	private final static int ELLIPSIS_NONE = 0;
	private final static int ELLIPSIS_START = 1;
	private final static int ELLIPSIS_MIDDLE = 2;
	private final static int ELLIPSIS_END = 3;
	private final static int ELLIPSIS_MARQUEE = 4;

	private TruncateAt mEllipsis;

	/**
	 * True only while resetText calls setText, so that call does not mark the text stale again.
	 */
	private boolean mProgrammaticChange;
	private boolean mIsStale;

	private float mLineSpacingMultiplier;
	private float mLineSpacingExtra;

	private float mCommasWidthSum;

	/**
	 * Integer.MAX_VALUE means no max lines was given; hasMaxLinesAttr tests for exactly this
	 * value.
	 */
	private int mMaxLines = Integer.MAX_VALUE;

	public LanretraTextView(Context context) {
		this(context, null);
	}

	public LanretraTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LanretraTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		mLineSpacingMultiplier = 1f;
		mLineSpacingExtra = 0;

		// Platform ellipsizing is turned off here; truncation is done by resetText instead.
		super.setEllipsize(null);

		initAttribute(attrs);
		initCommasWidthSum();
	}

	private Layout createWorkingLayout(String workingText) {
		return new StaticLayout(workingText, getPaint(), getWidth() - getPaddingLeft() - getPaddingRight(), Alignment.ALIGN_NORMAL, getLineSpacingMultiplier(), getLineSpacingExtra(), false);
	}

	private int getFullyVisibleLinesCount() {
		// An empty-string layout still has one line, so getLineBottom(0) is the height of a single
		// line; e.g. content height 100 and line bottom 30 give 3, with the partial line dropped
		// by integer division.
		Layout layout = createWorkingLayout("");
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		return height / layout.getLineBottom(0);
	}

	private int getLinesCount() {
		if (hasMaxLinesAttr()) {
			return mMaxLines;
		}
		int fullyVisibleLinesCount = getFullyVisibleLinesCount();
		return fullyVisibleLinesCount != -1 ? fullyVisibleLinesCount : 1;
	}

	private boolean hasMaxLinesAttr() {
		return mMaxLines != Integer.MAX_VALUE;
	}

	private void initAttribute(AttributeSet attrs) {
		if (attrs == null) return;

		initAttributeFromAndroid(attrs);
		initAttributeFromLanretraTextView(attrs);
	}

	private void initAttributeFromAndroid(AttributeSet attrs) {
		TypedArray a = getContext().obtainStyledAttributes(attrs, new int[]{ android.R.attr.ellipsize });
		// Integer.MAX_VALUE when the attribute is absent matches no case in setEllipsizeWithInt,
		// so the ellipsis mode stays unchanged.
		int ellipsize = a.getInt(0, Integer.MAX_VALUE);
		setEllipsizeWithInt(ellipsize);
		a.recycle();
	}

	private void initAttributeFromLanretraTextView(AttributeSet attrs) {
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.LanretraTextView);
		// index 0: max lines
		mMaxLines = a.getInteger(0, Integer.MAX_VALUE);
		a.recycle();
	}

	private void initCommasWidthSum() {
		// getTextWidths fills one width per character, and the loop sums them into the full suffix
		// width.
		float[] commaWidths = new float[COMMAS.length()];
		getPaint().getTextWidths(COMMAS.toString(), commaWidths);

		mCommasWidthSum = 0;
		for (float commaWidth : commaWidths) {
			mCommasWidthSum += commaWidth;
		}
	}

	/**
	 * Static form of the non-END cleanup in resetText, usable without a view instance.
	 */
	public static String refineAsLanretraText(String text) {
		String refinedText = StringHelper.trimWhiteSpacesAndLineBreaks(text);
		refinedText = StringHelper.replaceThreeTimesOrMoreLineBreaksToTwo(refinedText);
		return refinedText;
	}

	private void resetText(String text) {
		// Null or empty text returns before mIsStale is cleared, so the next draw tries again.
		if (TextUtils.isEmpty(text)) return;

		String modified = StringHelper.trimWhiteSpacesAndLineBreaks(text);
		// Only END ellipsis gets the manual truncation; any other
		// setting only has its line breaks squeezed.
		if (mEllipsis == TruncateAt.END) {
			// 두 줄 이상의 개행을 하나의 개행으로 보고 한 줄보다 긴 문장은 접어준다.
			modified = StringHelper.replaceTwiceOrMoreLineBreaksToOne(modified);

			// With a max lines attribute this is that value; otherwise it is the number of whole
			// lines that fit in the content height.
			final int availableLineCount = getLinesCount();
			final int length = modified.length();

			float[] boundsOfText = new float[length];
			getPaint().getTextWidths(modified, boundsOfText);

			int width = getWidth() - getPaddingLeft() - getPaddingRight();

			float lineWidthSum = 0;
			// Counts the line being filled; it grows each time a line is closed by overflow or by
			// a line break.
			int linesCount = 1;
			int spacePosition = -1;
			for (int index = 0; index < length; index++) {
				char currentCharacter = modified.charAt(index);

				boolean isLineBreak = currentCharacter == '\n' || currentCharacter == '\r';
				if (currentCharacter == ' ' || isLineBreak) {
					// Remembers the last space or break on the current line so the word after it
					// can be carried to the next line, approximating word wrapping.
					spacePosition = index;
				}
				lineWidthSum += boundsOfText[index];

				if (lineWidthSum >= width || isLineBreak) {
					linesCount++;
					if (linesCount > availableLineCount) {
						int lastIndex = index;
						// Walks back, removing character widths until the ellipsis fits; e.g.
						// width 100, sum 104, ellipsis 9 and characters 8 wide take two steps
						// (96+9 > 100, then 88+9 <= 100), so the cut is two characters before
						// index.
						while (lineWidthSum + mCommasWidthSum > width) {
							lineWidthSum -= boundsOfText[lastIndex - 1];
							lastIndex--;
						}
						modified = modified.substring(0, lastIndex) + COMMAS;
						break;
					}

					// The new line starts with the widths of the characters after the last space
					// up to the current one, since those move down; a space at position 0 is not
					// used for this.
					lineWidthSum = 0;
					if (spacePosition > 0) {
						for (int remainIndex = spacePosition + 1; remainIndex <= index; remainIndex++) {
							lineWidthSum += boundsOfText[remainIndex];
						}
					}
					spacePosition = -1;
				}
			}
		} else {
			// 세 줄 이상의 개행을 두 줄로 축소하여 표시한다.
			modified = StringHelper.replaceThreeTimesOrMoreLineBreaksToTwo(modified);
		}

		// Skipping an unchanged setText avoids another layout and redraw.
		if (!modified.equals(getText())) {
			mProgrammaticChange = true;
			try {
				setText(modified);
			} finally {
				// Reset in finally so the flag cannot stay set if setText throws.
				mProgrammaticChange = false;
			}
		}

		// Cleared after the rewrite so onDraw does not repeat it until something marks the text
		// stale again.
		mIsStale = false;
	}

	private void setEllipsizeWithInt(int ellipsize) {
		switch (ellipsize) {
			case ELLIPSIS_NONE:
				break;
			case ELLIPSIS_END:
				setEllipsize(TruncateAt.END);
				break;
			case ELLIPSIS_MARQUEE:
				setEllipsize(TruncateAt.MARQUEE);
				break;
			case ELLIPSIS_MIDDLE:
				setEllipsize(TruncateAt.MIDDLE);
				break;
			case ELLIPSIS_START:
				setEllipsize(TruncateAt.START);
				break;
		}
	}

	@Override
	public float getLineSpacingExtra() {
		// Below Jelly Bean TextView has no line-spacing getters, so the values cached in
		// setLineSpacing are returned instead.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? super.getLineSpacingExtra() : mLineSpacingExtra;
	}

	@Override
	public float getLineSpacingMultiplier() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? super.getLineSpacingMultiplier() : mLineSpacingMultiplier;
	}

	@Override
	public void onDraw(Canvas canvas) {
		// The rewrite runs at draw time because it needs the laid-out width and height for
		// measuring.
		if (mIsStale) {
			resetText(getText().toString());
		}

		super.onDraw(canvas);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// A size change marks the text stale only when the line limit is derived from height; with
		// a max lines attribute the text is left as is.
		if (!hasMaxLinesAttr()) {
			mIsStale = true;
		}
	}

	/**
	 * @param where 텍스트가 길 경우 생략 부호를 표시할 위치
	 */
	@Override
	public void setEllipsize(TruncateAt where) {
		// Platform ellipsize always stays off; the request is only stored and applied by resetText
		// at the next draw.
		super.setEllipsize(null);

		mEllipsis = where;
		mIsStale = true;
	}

	/**
	 * Sets the padding and, when no max lines attribute is set, marks the text for refresh.
	 *
	 * @see android.widget.TextView#setPadding(int, int, int, int)
	 * @param left the left padding in pixels
	 * @param top the top padding in pixels
	 * @param right the right padding in pixels
	 * @param bottom the bottom padding in pixels
	 */
	@Override
	public void setPadding(int left, int top, int right, int bottom) {
		super.setPadding(left, top, right, bottom);

		if (!hasMaxLinesAttr()) {
			mIsStale = true;
		}
	}

	@Override
	public void setLineSpacing(float add, float mult) {
		mLineSpacingMultiplier = mult;
		mLineSpacingExtra = add;
		super.setLineSpacing(add, mult);
	}

	@Override
	public void setMaxLines(int maxLines) {
		// Stored before marking the text stale; any value other than Integer.MAX_VALUE also makes
		// hasMaxLinesAttr true.
		mMaxLines = maxLines;
		super.setMaxLines(maxLines);
		mIsStale = true;
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		// Only external changes mark the text stale; resetText's own setText runs with
		// mProgrammaticChange set, which avoids a rewrite loop.
		if (!mProgrammaticChange) {
			mIsStale = true;
		}

		super.setText(text, type);
	}
}
