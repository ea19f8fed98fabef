/*
 * Drives a card's comment section. It owns the comment list adapter, the "view more" header and
 * footer rows, and an optional sort header with recent and popular radio buttons. A cursor loader
 * on the card's comment list URI feeds the adapter. Switching sort or calling update() instead
 * swaps in a cursor built from the provider's recent or popular comment list. Tapping either "view
 * more" row sets mLoadingMoreComment, puts a row into progress and sends a paged network request
 * for the active sort; its response handler refreshes the list and the row state.
 */
package com.lanretra.application.card;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.RadioGroup;

import com.lanretra.android.R;
import com.lanretra.application.card.comment.CommentListAdapter;
import com.lanretra.application.card.comment.CommentsRequest;
import com.lanretra.application.card.comment.PopularCommentsRequest;
import com.lanretra.application.common.LanretraCursorLoader;
import com.lanretra.application.common.LanretraFragment;
import com.lanretra.application.cursor.CommentCursor;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.json.CardJson;
import com.lanretra.application.json.CommentJson;
import com.lanretra.application.json.CommentListJson;
import com.lanretra.application.service.ILanretraService;
import com.lanretra.application.service.LanretraService;
import com.lanretra.custom_view.CardCommentListExtraView;
import com.lanretra.custom_view.CardCommentListExtraView.Direction;
import com.lanretra.custom_view.CardCommentListExtraView.State;
import com.lanretra.framework.LanretraViewTager;
import com.lanretra.framework.network.APIResponseHandler;

import java.util.List;

public class CardCommentHelper implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * The sort constants are the radio buttons' view ids, so getCheckedRadioButtonId() is compared
     * against them directly.
     */
    public static final int SORT_MOST_RECENT = R.id.comment_most_recent;
    public static final int SORT_POPULAR = R.id.comment_popular;
    private final Context mContext;
    private CommentListAdapter mCommentAdapter = null;
    private CardCommentListExtraView mViewMoreFooterView;
    private CardCommentListExtraView mViewMoreHeaderView;
    private RadioGroup mSortGroup;
    private View mSortHeaderView;
    private int mCardId;
    private View mDividerView;
    /**
     * Set by a "view more" tap and cleared by the next onLoadFinished, so only the first load
     * after a tap recomputes the row's loading state there.
     */
    private boolean mLoadingMoreComment = false;
    /**
     * Next page number for popular requests. It starts at 1, rises by one after each popular
     * response and is never reset in this class.
     */
    private int mPopularPage = 1;

    public CardCommentHelper(LanretraFragment fragment, View dividerView, int cardId, CommentListAdapter.OnCommentClickListener listener) {
        mContext = fragment.getActivity();

        mCardId = cardId;
        mDividerView = dividerView;
        mViewMoreHeaderView = new CardCommentListExtraView(mContext, Direction.header);
        mViewMoreFooterView = new CardCommentListExtraView(mContext, Direction.footer);

        // Both rows share this listener. The row that shows progress is picked from the current
        // sort in setMoreViewIsLoadingComments, not from which row was tapped.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLoadingMoreComment = true;
                setMoreViewIsLoadingComments(true);
                onShowMoreComments();
            }
        };
        LanretraViewTager.findViewByIdInTag(mViewMoreHeaderView, R.id.card_comment_header).setOnClickListener(clickListener);
        LanretraViewTager.findViewByIdInTag(mViewMoreFooterView, R.id.card_comment_header).setOnClickListener(clickListener);
        mCommentAdapter = new CommentListAdapter(mContext, mCardId);
        mCommentAdapter.setOnCommentClickListener(listener);
        // Builds the sort header only if the provider already has this card with at least one
        // comment; otherwise mSortGroup stays null and getSortType() returns -1.
        initSortHeaderViewIfNeeded();

        // Loader id 0 with no args; onCreateLoader ignores both and always watches this card's
        // comment list URI.
        fragment.getLoaderManager().initLoader(0, null, this);

    }

    /**
     * -1 matches neither sort constant, so update() falls to its default branch and loads the
     * recent list.
     */
    private int getSortType() {
        if (mSortGroup == null) {
            return -1;
        } else {
            return mSortGroup.getCheckedRadioButtonId();
        }
    }

    private ILanretraService getLanretraService() {
        return LanretraService.getLanretraService();
    }

    /**
     * True while the adapter holds fewer rows than the card's comments_count, e.g. 20 rows of 35
     * comments gives true. A missing card raises a NullPointerException here, which yields false.
     */
    private boolean hasMoreComment() {
        try {
            CardJson card = LanretraProvider.getCard(mCardId);
            return mCommentAdapter.getCount() < card.comments_count;
        } catch (NullPointerException e) {
            return false;
        }
    }

    private void initSortHeaderViewIfNeeded() {
        CardJson card = LanretraProvider.getCard(mCardId);
        // With no card or zero comments nothing is built yet. getSortHeaderView and
        // hasSortHeaderView call this again, so the header appears once comments exist.
        if (card == null || card.comments_count == 0) {
            return;
        }
        if (mSortHeaderView == null) {
            mSortHeaderView = LayoutInflater.from(mContext).inflate(R.layout.card_show_list_comment_sort_header, null);
            mSortGroup = (RadioGroup) mSortHeaderView.findViewById(R.id.sort_group);
            mSortGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i) {
                    switch (i) {
                        case SORT_MOST_RECENT:
                            updateComments(LanretraProvider.getRecentCommentList(mCardId));
                            break;
                        case SORT_POPULAR:
                            updateComments(LanretraProvider.getPopularCommentList(mCardId));
                            break;
                    }
                }
            });
            // check() fires the listener just set whenever the checked id changes, so the recent
            // list is loaded into the adapter right away.
            setToRecentOption();
        }
    }

    private void onShowMoreComments() {
        switch (getSortType()) {
            case SORT_MOST_RECENT:
                // The id of the first cached recent comment is sent as the "since" id; an empty
                // list sends 0.
                int commentIdForSince = 0;
                List<CommentJson> cmts = LanretraProvider.getRecentCommentList(mCardId);
                if (cmts.size() > 0) {
                    commentIdForSince = cmts.get(0).id;
                }
                getLanretraService().request(CommentsRequest.newRequest(mContext, mCardId, commentIdForSince, new APIResponseHandler<CommentJson[]>(mContext) {
                    @Override
                    public void onResponse(CommentJson[] response) {
                        super.onResponse(response);
                        // The row leaves its progress state here through updateLoadingState rather
                        // than waiting for the loader.
                        update();
                        updateLoadingState();
                    }
                }));
                break;
            case SORT_POPULAR:
                getLanretraService().request(PopularCommentsRequest.newRequest(mContext, mCardId, mPopularPage, new APIResponseHandler<CommentListJson>(mContext) {
                    @Override
                    public void onResponse(CommentListJson response) {
                        super.onResponse(response);
                        // The page only advances in onResponse, so a request that never reaches it
                        // leaves mPopularPage unchanged and the next tap asks for the same page.
                        mPopularPage++;
                        update();
                        updateLoadingState();
                    }
                }));
        }
    }

    /**
     * Hides only the row that belongs to the current sort: the header for recent, the footer for
     * anything else.
     */
    private void setMoreViewGone() {
        if (mSortGroup.getCheckedRadioButtonId() == SORT_MOST_RECENT) {
            mViewMoreHeaderView.setState(CardCommentListExtraView.State.gone);
        } else {
            mViewMoreFooterView.setState(CardCommentListExtraView.State.gone);
        }
    }

    /**
     * Shows progress while loading and viewMore otherwise. The recent sort uses the header; any
     * other value, including -1, uses the footer.
     */
    private void setMoreViewIsLoadingComments(boolean isLoading) {
        State progress;
        if (isLoading) {
            progress = State.progress;
        } else {
            progress = State.viewMore;
        }

        if (getSortType() == SORT_MOST_RECENT) {
            mViewMoreHeaderView.setState(progress);
        } else {
            mViewMoreFooterView.setState(progress);
        }
    }

    /**
     * Replaces the adapter cursor with one built from the list. It hides the divider when the list
     * is empty, then recomputes the rows, since hasMoreComment depends on the new adapter count.
     */
    private void updateComments(List<CommentJson> commentJsonList) {
        mCommentAdapter.changeCursor(new CommentCursor(commentJsonList));

        mDividerView.setVisibility(commentJsonList.size() > 0 ? View.VISIBLE : View.GONE);
        updateLoadMoreCommentVisibility();
    }

    private void updateLoadMoreCommentVisibility() {
        // Example: popular with more comments left gives header gone and footer viewMore; recent
        // gives the reverse. When nothing is left, both are gone.
        if (hasMoreComment()) {
            if (getSortType() == SORT_POPULAR) {
                mViewMoreHeaderView.setState(State.gone);
                mViewMoreFooterView.setState(State.viewMore);
            } else {
                mViewMoreHeaderView.setState(State.viewMore);
                mViewMoreFooterView.setState(State.gone);
            }
        } else {
            mViewMoreHeaderView.setState(State.gone);
            mViewMoreFooterView.setState(State.gone);
        }
    }

    /**
     * Runs after a load. If the card's count still exceeds the adapter rows, the active row goes
     * back to viewMore; otherwise it is hidden.
     */
    private void updateLoadingState() {
        CardJson card = LanretraProvider.getCard(mCardId);
        if (card != null && card.comments_count > mCommentAdapter.getCount()) {
            setMoreViewIsLoadingComments(false);
        } else {
            setMoreViewGone();
        }
    }

    public void clearAllImages() {
        if (mCommentAdapter != null) {
            mCommentAdapter.clearAllImages();
        }
    }

    public ListAdapter getCommentAdapter() {
        return mCommentAdapter;
    }

    public View getMoreFooter() {
        return mViewMoreFooterView;
    }

    public View getMoreHeader() {
        return mViewMoreHeaderView;
    }

    public View getSortHeaderView() {
        // Retries the lazy build, so this may turn from null to a view once the card has comments.
        initSortHeaderViewIfNeeded();
        return mSortHeaderView;
    }

    public boolean hasSortHeaderView() {
        initSortHeaderViewIfNeeded();
        if (mSortHeaderView != null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new LanretraCursorLoader(mContext, LanretraProvider.getCommentListUri(mCardId));
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (mCommentAdapter != null) {
            mCommentAdapter.changeCursor(cursor);
        }

        // Registers the cursor for change notifications on the comment list URI, so changes the
        // provider reports there reach the loader.
        cursor.setNotificationUri(mContext.getContentResolver() , LanretraProvider.getCommentListUri(mCardId));

        // Only a load that follows a "view more" tap updates the row state here.
        if (mLoadingMoreComment) {
            mLoadingMoreComment = false;
            updateLoadingState();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (mCommentAdapter != null) {
            mCommentAdapter.changeCursor(null);
        }
    }

    public void redrawAllImages() {
        if (mCommentAdapter != null) {
            mCommentAdapter.notifyDataSetChanged();
        }
    }

    public void setToRecentOption() {
        // Does nothing without a sort group. If recent is already checked, check() does not fire
        // the listener again.
        if (mSortGroup != null) {
            mSortGroup.check(SORT_MOST_RECENT);
        }
    }

    public void update() {
        // The row state is computed before the list is swapped, and updateComments computes it
        // again afterwards from the new adapter count.
        updateLoadMoreCommentVisibility();
        switch (getSortType()) {
            case SORT_POPULAR:
                List<CommentJson> popularCommentList = LanretraProvider.getPopularCommentList(mCardId);
                updateComments(popularCommentList);
                break;
            default:
                List<CommentJson> recentCommentList = LanretraProvider.getRecentCommentList(mCardId);
                updateComments(recentCommentList);
                break;
        }
    }

}
