/*
 * Builds the row shown above or below a comment list that offers to load more comments, switching
 * between a text prompt, a loading indicator and nothing. The constructor picks the prompt text
 * and the divider placement from the direction, and setState decides which child views are
 * visible.
 */
package com.lanretra.custom_view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanretra.android.R;

@SuppressLint("ViewConstructor")
public class CardCommentListExtraView extends LinearLayout {

    private View mDivider;
    private View mProgress;
    private TextView mViewMore;

    public CardCommentListExtraView(Context context, Direction direction) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.card_show_list_comment_header, this);

        setOrientation(VERTICAL);
        mViewMore = (TextView) findViewById(R.id.card_comment_header);
        mProgress = findViewById(R.id.card_comment_loading_progress);
        mDivider = findViewById(R.id.card_comment_header_divider);
        // A null direction falls back to header.
        direction = (direction == null) ? Direction.header : direction;
        switch (direction) {
            case header:
                mViewMore.setText(R.string.load_previous_comments);
                break;
            case footer:
                mViewMore.setText(R.string.view_more_comments);

                // For a footer, the divider is moved to the first child position so it sits above
                // the prompt and progress views.
                removeView(mDivider);
                addView(mDivider, 0);
                break;
        }
    }

    public void setState(State state) {
        // The divider is visible in both viewMore and progress and hidden only in gone. A null
        // state throws when switched on.
        switch (state) {
            case viewMore:
                mViewMore.setVisibility(View.VISIBLE);
                mProgress.setVisibility(View.GONE);
                mDivider.setVisibility(View.VISIBLE);
                break;
            case progress:
                mViewMore.setVisibility(View.GONE);
                mProgress.setVisibility(View.VISIBLE);
                mDivider.setVisibility(View.VISIBLE);
                break;
            case gone:
                mViewMore.setVisibility(View.GONE);
                mProgress.setVisibility(View.GONE);
                mDivider.setVisibility(View.GONE);
                break;
        }
    }

    public enum Direction {
        header, footer;
    }

    public enum State {
        viewMore, progress, gone
    }
}
