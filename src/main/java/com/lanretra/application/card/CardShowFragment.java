/*
 * Shows one card, chosen by the "card_id" argument, as a ListView whose first header is the card
 * body, whose rows are comments and whose footers hold more comments and the collection layout.
 * onViewCreated builds the helpers, draws any cached card at once, then requests the card; the
 * response and each matching UpdateCardEvent redraw it through updateCard. A wrapping layout
 * reports soft keyboard changes, which feed the keyboard height and scroll offset fields that
 * smooth-scroll the list. Comment taps, long taps and submissions go through the bottom helper and
 * the comment request classes, and onStart and onStop pair event bus registration.
 */
package com.lanretra.application.card;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.text.method.ArrowKeyMovementMethod;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.android.volley.VolleyError;
import com.squareup.otto.Subscribe;
import com.lanretra.android.R;
import com.lanretra.application.card.comment.AddCommentRequest;
import com.lanretra.application.card.comment.CommentListAdapter;
import com.lanretra.application.card.comment.DeleteCommentRequest;
import com.lanretra.application.common.BuildHelper;
import com.lanretra.application.common.LanretraAbility;
import com.lanretra.application.common.LanretraFragment;
import com.lanretra.application.common.dialog.CheckAppUpdateDialogFragment;
import com.lanretra.application.common.dialog.SingleChoiceDialogFragment;
import com.lanretra.application.common.network.LanretraErrorResponse;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.data_provider.LanretraPreference;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.events.activity_events.BackPressedWithPropagationToFragmentEvent;
import com.lanretra.application.events.activity_events.BackPressedWithoutPropagationToFragmentEvent;
import com.lanretra.application.events.activity_events.DrawerEnableEvent;
import com.lanretra.application.events.activity_events.HideLoadingEvent;
import com.lanretra.application.events.activity_events.ShowActionBarBgEvent;
import com.lanretra.application.events.activity_events.ShowActionBarEvent;
import com.lanretra.application.events.activity_events.ShowFragmentEvent;
import com.lanretra.application.events.activity_events.ShowLoadingEvent;
import com.lanretra.application.events.activity_events.ShowUserEvent;
import com.lanretra.application.events.card.UpdateCardEvent;
import com.lanretra.application.helper.LanretraLinkify;
import com.lanretra.application.json.CardJson;
import com.lanretra.application.json.CommentJson;
import com.lanretra.application.user.BlockTarget;
import com.lanretra.application.user.BlockUserRequest;
import com.lanretra.application.user.UserCommentBlockDialog;
import com.lanretra.custom_view.SoftKeyboardNotifyLayout;
import com.lanretra.custom_view.LanretraTextView;
import com.lanretra.custom_view.LanretraToast;
import com.lanretra.framework.KeyboardHelper;
import com.lanretra.framework.ScreenHelper;
import com.lanretra.framework.StringHelper;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.LanretraViewTager;
import com.lanretra.framework.network.APIResponseHandler;

/**
 * Acts as its own listener for keyboard state, comment list clicks and bottom bar clicks, so those
 * helpers call back into the methods below.
 */
public class CardShowFragment extends LanretraFragment
        implements SoftKeyboardNotifyLayout.SoftKeyboardStateChangeListener,
        CommentListAdapter.OnCommentClickListener, CardBottomHelper.BottomClickListener {
    /**
     * Guards initListView, because showCard can run twice (cached card, then server response) and
     * a second pass would add every header and footer again.
     */
    private boolean mInitialized = false;
    /**
     * Stays -1 until onCreate reads the argument; any value of zero or less sends the screen back.
     */
    private int mCardId = -1;

    private ListView mCardView;
    /**
     * The SoftKeyboardNotifyLayout built in onCreateView, also returned as the fragment's root
     * view.
     */
    private ViewGroup mContentFrame;
    /**
     * Card body inflated in onCreateView and added as the list's first header by initListView.
     */
    private View mCardShowContentLayout;

    private CardInterestHelper mCardInterestHelper;
    private CardResourcePagerHelper mCardResourcePagerHelper;
    private CardExpandingResourcePagerHelper mCardExpandingResourcePagerHelper;
    private CardLinkSourceHelper mCardLinkSourceHelper;
    private CardShowMetaHelper mCardShowMetaHelper;
    private CardAuthorHelper mCardAuthorHelper;
    private CardCollectionHelper mCardCollectionHelper;
    private CardCommentHelper mCardCommentHelper;
    private CardShareHelper mCardShareHelper;
    private CardRecommendShareHelper mCardRecommendShareHelper;
    private CardBottomHelper mCardBottomHelper;

    /**
     * Direction of the pending list scroll, set by the keyboard callbacks and used once by
     * scrollListViewIfNeeded.
     */
    private enum NeedingScroll {
        SCROLL_UP,
        SCROLL_DOWN,
        NONE
    }
    /**
     * Pixels to scroll: the full keyboard height when it opens, or the smaller value from
     * updateScrollOffsetOnScrollDown when it closes.
     */
    private int mScrollOffset;
    private NeedingScroll mNeedingScroll = NeedingScroll.NONE;
    /**
     * Largest keyboard height measured so far; it starts at 0 and only grows, because
     * updateKeyboardHeight keeps the maximum.
     */
    private int mKeyboardHeight;
    private int mStatusBarHeight;
    /**
     * Starts loader 0, or reposts itself on sHandler every 100 ms until the loader manager has
     * that loader; onStop removes pending retries.
     */
    private final Runnable mStartLoaderRunnable = new Runnable() { public void run() {
        Loader<?> loader = getLoaderManager().getLoader(0);
        if (loader != null) {
            loader.startLoading();
        } else {
            sHandler.postDelayed(mStartLoaderRunnable, 100);
        }
    } };
    /**
     * Same retry pattern as the start runnable, but stops the loader; onPause runs it.
     */
    private final Runnable mStopLoaderRunnable = new Runnable() { public void run() {
        Loader<?> loader = getLoaderManager().getLoader(0);
        if (loader != null) {
            loader.stopLoading();
        } else {
            sHandler.postDelayed(mStopLoaderRunnable, 100);
        }
    } };
    /**
     * Moves the list content up by mScrollOffset over 100 ms as the keyboard opens; the down
     * runnable reverses it with the negated offset.
     */
    private final Runnable mScrollUpRunnable = new Runnable() {
        @Override
        public void run() {
            mCardView.smoothScrollBy(mScrollOffset, 100);
        }
    };
    private final Runnable mScrollDownRunnable = new Runnable() {
        @Override
        public void run() {
            mCardView.smoothScrollBy(-mScrollOffset, 100);
        }
    };

    /**
     * Posts moveToBottom rather than calling it, so the selection happens delayMillis later;
     * onCommentSubmit uses 200 ms.
     */
    private void delayedMoveToBottom(int delayMillis) {
        sHandler.postDelayed(new Runnable() { public void run() {
            moveToBottom();
        } }, delayMillis);
    }

    /**
     * Order matters: the bottom helper must exist before the expanding pager helper, which
     * receives it, and the collection helper before the comment helper, which takes its divider.
     * mCardShareHelper was already made in onCreate.
     */
    private void initHelper() {
        mCardBottomHelper = new CardBottomHelper(mContentFrame, mCardId, this);
        mCardResourcePagerHelper = new CardResourcePagerHelper(getChildFragmentManager(),
                mCardShowContentLayout, mCardId, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only read on click, so the expanding helper assigned just below exists by then;
                // it opens at the inline pager's current item and top position.
                mCardExpandingResourcePagerHelper.show(mCardResourcePagerHelper.getCurrentItem(),
                        mCardResourcePagerHelper.getTopPosition());
            }
        });

        mCardExpandingResourcePagerHelper = new CardExpandingResourcePagerHelper(
                getChildFragmentManager(), mContentFrame, mCardId, mCardBottomHelper, mCardShareHelper);
        mCardExpandingResourcePagerHelper.setOnVisibilityChangedListener(
                new CardExpandingResourcePagerHelper.OnVisibilityChangedListener() {
            @Override
            public void onHide(int currentPosition) {
                // Closing the expanded pager moves the inline pager to the item last shown,
                // keeping both in step.
                mCardResourcePagerHelper.setCurrentItem(currentPosition);
                mCardView.clearFocus();
            }

            @Override
            public void onShow() {
                mCardView.clearFocus();
            }
        });
        mCardLinkSourceHelper = new CardLinkSourceHelper(mCardShowContentLayout, mCardId);
        mCardShowMetaHelper = new CardShowMetaHelper(mCardShowContentLayout, mCardId);
        mCardInterestHelper = new CardInterestHelper(mCardShowContentLayout, mCardId);
        mCardAuthorHelper = new CardAuthorHelper(this, mCardShowContentLayout, mCardId);
        mCardCollectionHelper = new CardCollectionHelper(mCardView, mCardId);
        mCardCommentHelper = new CardCommentHelper(this, mCardCollectionHelper.getDivider(), mCardId,
                this);
        mCardRecommendShareHelper = new CardRecommendShareHelper();
    }

    /**
     * Headers go in this order: card body, optional sort header, then the more-comments header;
     * footers are the more-comments footer, then the collection. All but the card body are added
     * as not selectable.
     */
    private void initListView() {
        if (mInitialized) {
            return;
        } else {
            mInitialized = true;
        }

        mCardView.addHeaderView(mCardShowContentLayout);
        if (mCardCommentHelper.hasSortHeaderView()) {
            mCardView.addHeaderView(mCardCommentHelper.getSortHeaderView(), null, false);
        }
        mCardView.addHeaderView(mCardCommentHelper.getMoreHeader(), null, false);
        mCardView.addFooterView(mCardCommentHelper.getMoreFooter(), null, false);
        mCardView.addFooterView(mCardCollectionHelper.getCollectionLayout(), null, false);
        // The adapter is set after every header and footer is added; on older Android versions
        // addHeaderView throws once an adapter is set.
        mCardView.setAdapter(mCardCommentHelper.getCommentAdapter());
    }

    /**
     * Only editors get a menu rebuild, since onCreateOptionsMenuImpl chooses the edit menu only
     * for them.
     */
    private void invalidateOptionMenuIfNeeded() {
        if (LanretraAbility.canEditCard(getActivity(), mCardId)) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    /**
     * hasCache is true when a cached card is already drawn, so no loading indicator is shown; the
     * flag is also passed on to the service request.
     */
    private void requestCard(boolean hasCache) {
        if (!hasCache) {
            LanretraEventBus.getInstance().post(new ShowLoadingEvent(
                    getStringWithoutException(R.string.loading_a_card_)));
        }
        APIResponseHandler<CardJson[]> responseHandler = new APIResponseHandler<CardJson[]>(getActivity()) {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                super.onErrorResponse(volleyError);
                LanretraEventBus.getInstance().post(new HideLoadingEvent());
                if (isAdded()) {
                    LanretraToast.show(getActivity(),
                            getStringWithoutException(R.string.fail_to_connect_a_server));
                }
            }

            @Override
            public void onResponse(CardJson[] responseObject) {
                super.onResponse(responseObject);
                LanretraEventBus.getInstance().post(new HideLoadingEvent());
                // Posted asynchronously; this fragment subscribes to it, so the same card is
                // redrawn again through onUpdateCard while it is started.
                LanretraEventBus.getInstance().postAsync(new UpdateCardEvent(mCardId));
                if (isAdded()) {
                    showCard();
                    mCardBottomHelper.updateCardLikeStatus();
                }

                // Reads the card back from LanretraProvider by id to build the analytics label,
                // its id and title joined with "_".
                CardJson card = LanretraProvider.getCard(mCardId);
                registerPendingGA("Card_Show", StringHelper.join("_",
                        String.valueOf(card.id), card.title));
                notifyGAReady();
            }
        };
        CardRequest request = CardRequest.newRequest(getActivity(), mCardId, responseHandler);
        getLanretraService().request(request, hasCache);
    }

    /**
     * Posts the runnable on the view instead of running it inline, then resets the direction, so
     * one keyboard change triggers at most one scroll.
     */
    private void scrollListViewIfNeeded() {
        if (mKeyboardHeight < 0 || mCardView == null) {
            return;
        }

        switch (mNeedingScroll) {
        case SCROLL_UP:
            getView().postDelayed(mScrollUpRunnable, 0);
            break;
        case SCROLL_DOWN:
            getView().postDelayed(mScrollDownRunnable, 0);
            break;
        default:
            break;
        }
        mNeedingScroll = NeedingScroll.NONE;
    }

    /**
     * The list is set up even for an unsupported card, so its header views exist; such a card
     * shows only the update dialog and is not drawn.
     */
    private void showCard() {
        initListView();

        if (!SupportedCardHelper.isSupported(LanretraProvider.getCard(mCardId))) {
            showUpdateAppDialog();
            return;
        }

        updateCard();
    }

    private void showUpdateAppDialog() {
        // The "force_update" tag keeps a second dialog from stacking when showCard runs for both
        // the cached card and the response.
        if (getFragmentManager().findFragmentByTag("force_update") != null) {
            return;
        }

        CheckAppUpdateDialogFragment dialog = new CheckAppUpdateDialogFragment();
        Bundle args = new Bundle();
        args.putString("message", getStringWithoutException(R.string.this_card_includes_new_features_update_your_lanretra_app_and_enjoy_our_new_card_features_));
        args.putString("url", BuildHelper.getInstance().getMarketUri());
        dialog.setArguments(args);
        dialog.show(getFragmentManager(), "force_update");
    }

    private void updateCard() {
        // Menu, pagers and link source are refreshed before the card is read, so they are drawn
        // even if the steps in the try block stop early.
        invalidateOptionMenuIfNeeded();
        mCardResourcePagerHelper.update();
        mCardExpandingResourcePagerHelper.update();
        mCardLinkSourceHelper.update();

        try {
            CardJson card = LanretraProvider.getCard(mCardId);
            updateCardTitle(card.title);
            updateCardContent(card.content);
            mCardInterestHelper.update();
            mCardAuthorHelper.update();
            mCardCollectionHelper.update();
            mCardShowMetaHelper.update();
            mCardBottomHelper.update();
            mCardCommentHelper.update();
        } catch (NullPointerException e) {
            // cards with incomplete data are left partly drawn
        }
    }
    /**
     * Compares the root view's height with the visible window frame. Example: root 1920, frame top
     * 75 and bottom 1100 (1025 visible), status bar 75 gives 1920 - 1025 - 75 = 820; if 820
     * exceeds the stored value it is kept. When the keyboard closes the difference drops, but the
     * stored 820 is still returned.
     */
    private int updateKeyboardHeight() {
        Rect r = new Rect();
        mContentFrame.getWindowVisibleDisplayFrame(r);
        int heightDiff = mContentFrame.getRootView().getHeight() - (r.bottom - r.top) - mStatusBarHeight;
        if (heightDiff > mKeyboardHeight) {
            mKeyboardHeight = heightDiff;
        }
        return mKeyboardHeight;
    }

    /**
     * Measures how far the collection footer's bottom, plus the list's bottom margin, lies below
     * the content frame's bottom. Example: 1500 + 100 - 1400 = 200, which is below a keyboard
     * height of 820, so the offset is 200; a negative result or one of 820 or more falls back to
     * the keyboard height.
     */
    private void updateScrollOffsetOnScrollDown() {
        if (mCardView == null) {
            mScrollOffset = 0;
            return;
        }

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mCardView.getLayoutParams();
        int scrollOffset = mCardCollectionHelper.getBottom() + layoutParams.bottomMargin
                - mContentFrame.getBottom();
        if (scrollOffset < mKeyboardHeight && scrollOffset >= 0) {
            mScrollOffset = scrollOffset;
        } else {
            mScrollOffset = mKeyboardHeight;
        }
    }

    /**
     * Paired with redrawAllImages: onInvisible clears author, comment and collection images, and
     * onVisible redraws them.
     */
    public void clearAllImages() {
        mCardAuthorHelper.clearAllImages();
        mCardCommentHelper.clearAllImages();
        mCardCollectionHelper.clearAllImages();
    }
    protected void moveToBottom() {
        // getCount includes headers and footers, so the last index selects the collection footer,
        // not the last comment.
        int selection = mCardView.getCount()-1;
        mCardView.setSelection(selection);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        KeyboardHelper.setAdjustResize(activity);
        // Status bar height is read once here and subtracted in every updateKeyboardHeight
        // measurement.
        mStatusBarHeight = ScreenHelper.getSBHeight(activity);
    }

    @Override
    public boolean onBackPressed() {
        // Back first closes the expanded pager and consumes the press; otherwise the base class
        // handles it.
        if (mCardExpandingResourcePagerHelper.isShowing()) {
            mCardExpandingResourcePagerHelper.hide();
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public void onCommentClick(int commentId) {
        if (mCardBottomHelper.isVisibleCommentWriteLayout()) {
            // Looks the tapped comment up by the id the adapter passes, then appends that author's
            // name to the comment being written.
            CommentJson comment = LanretraProvider.getComment(mCardId, commentId);
            mCardBottomHelper.appendUserName(comment.username);
        }
    }

    /**
     * Returns before any dialog when the user may not delete this comment. The user's own comments
     * get delete and cancel; others' comments also get a block or unblock item, chosen by the
     * block state read when the dialog is built.
     */
    @Override
    public void onCommentLongClick(final int commentId) {
        if (!LanretraAbility.canDeleteComment(getActivity(), mCardId, commentId)) {
            return;
        }

        // Looks the comment up by its id, as onCommentClick does.
        final CommentJson comment = LanretraProvider.getComment(mCardId, commentId);
        String[] items;
        SingleChoiceDialogFragment.OnItemSelectListener listener;
        if (LanretraInstanceData.getCurrentUsername(getActivity()).equals(comment.username)) {
            items = new String[2];
            items[0] = getStringWithoutException(R.string.delete_comment);
            items[1] = getStringWithoutException(R.string.cancel);
            listener = new SingleChoiceDialogFragment.OnItemSelectListener() {
                @Override
                public void onItemSelected(Dialog dialog, int itemPosition) {
                    dialog.dismiss();
                    // Only index 0 (delete) is handled; index 1 here is cancel and simply
                    // dismisses.
                    switch (itemPosition) {
                        case 0:
                            requestDeleteComment(commentId);
                            break;
                    }
                }
            };
        } else {
            final boolean isUserCommentBlocked = LanretraInstanceData.isUserBlocked(BlockTarget.comment,
                    comment.user_id);
            int blockMessage = isUserCommentBlocked ? R.string.unblock_this_user_comment :
                    R.string.block_this_user_comment;
            items = new String[3];
            items[0] = getStringWithoutException(R.string.delete_comment);
            items[1] = getStringWithoutException(blockMessage);
            items[2] = getStringWithoutException(R.string.cancel);

            listener = new SingleChoiceDialogFragment.OnItemSelectListener() {

                @Override
                public void onItemSelected(Dialog dialog, int itemPosition) {
                    dialog.dismiss();
                    switch (itemPosition) {
                        case 0:
                            requestDeleteComment(commentId);
                            break;
                        // Unblocking sends a BlockUserRequest straight away with false and no
                        // handler, while blocking first opens UserCommentBlockDialog with the
                        // author's name and id.
                        case 1:
                            if (isUserCommentBlocked) {
                                getLanretraService().request(
                                        BlockUserRequest.newBlockRequest(getActivity(),
                                                BlockTarget.comment, comment.user_id, false, null));
                            } else {
                                UserCommentBlockDialog.newInstance(getActivity(),
                                        comment.username,
                                        comment.user_id)
                                        .show(getFragmentManager(), "comment block");
                            }
                            break;
                    }

                }
            };
        }
        // Shown on the child fragment manager, so the dialog belongs to this fragment.
        SingleChoiceDialogFragment.newInstance(null, items, listener)
                .show(getChildFragmentManager(), "delete comment");
    }

    @Override
    public void onCommentSubmit(String text) {
        // The request carries the text with this card's id. The handler switches the comment sort
        // to recent and clears the input box in onReady, refreshes comments on success while
        // attached, and shows the server's error message or a generic one on failure.
        AddCommentRequest request = AddCommentRequest.newRequest(getActivity(), mCardId, text,
                new APIResponseHandler<CommentJson>(getActivity()) {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                super.onErrorResponse(volleyError);
                // Both the attachment and the context are checked, since the reply may come after
                // the fragment has left its activity.
                Context context = getContext();
                if (isAdded() && context != null) {
                    LanretraErrorResponse errorResponse = LanretraErrorResponse
                            .parse(volleyError.networkResponse);
                    String errorMsg = errorResponse.getMessage();
                    if (!TextUtils.isEmpty(errorMsg)) {
                        LanretraToast.show(context, errorMsg);
                    } else {
                        LanretraToast.show(context,
                                getStringWithoutException(R.string.fail_to_post_a_comment_try_again_));
                    }
                }
            }

            @Override
            public void onReady() {
                super.onReady();
                mCardCommentHelper.setToRecentOption();
                mCardBottomHelper.resetInputBox();
            }

            @Override
            public void onResponse(CommentJson responseJson) {
                super.onResponse(responseJson);
                if (isAdded()) {
                    mCardCommentHelper.update();
                }
            }
        });
        getLanretraService().request(request);

        // Scheduled right after sending, independent of the response, so the list jumps to its
        // bottom even if the post fails.
        delayedMoveToBottom(200);
    }

    @Override
    public void onCommentUsernameClick(String username) {
        // While a comment is being written, a tapped username is appended to it; otherwise the
        // user's page opens via ShowUserEvent with the ADD type.
        if (mCardBottomHelper.isVisibleCommentWriteLayout()) {
            mCardBottomHelper.appendUserName(username);
        } else {
            LanretraEventBus.getInstance().post(new ShowUserEvent(username, ShowFragmentEvent.Type.ADD));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        mCardId = arguments.getInt("card_id", -1);
        // A missing or non-positive id posts a back event and a toast, but onCreate still goes on
        // to build the share helper with that id.
        if (mCardId <= 0) {
            LanretraEventBus.getInstance().postAsync(new BackPressedWithPropagationToFragmentEvent());
            LanretraToast.show(getActivity(),
                    getStringWithoutException(R.string.fail_to_connect_a_server));
        }
        mCardShareHelper = new CardShareHelper(getActivity(), mCardId);
    }

    @Override
    protected boolean onCreateOptionsMenuImpl(Menu menu, MenuInflater inflater) {
        if (LanretraAbility.canEditCard(getActivity(), mCardId)) {
            inflater.inflate(R.menu.edit_share_menu, menu);
        } else {
            inflater.inflate(R.menu.share_menu, menu);
        }

        // Both menu resources are looked up for R.id.menu_share; picking a share target hands the
        // intent to CardShareHelper, whose result is returned.
        mCardRecommendShareHelper.initShareActionProvider(
                menu.findItem(R.id.menu_share),
                new ShareActionProvider.OnShareTargetSelectedListener() {

                    @Override
                    public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
                        return mCardShareHelper.shareCard(intent);
                    }
                });
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.card_show, container, false);
        // The inflated layout is wrapped so keyboard show and hide reach this fragment;
        // notifyAfter is given 1000 ms.
        SoftKeyboardNotifyLayout softKeyboardNotifyLayout = new SoftKeyboardNotifyLayout(getActivity());
        softKeyboardNotifyLayout.notifyAfter(1000L);
        softKeyboardNotifyLayout.addView(rootView);
        softKeyboardNotifyLayout.setOnSoftKeyboardStateChangeListener(this);

        mCardView = (ListView) softKeyboardNotifyLayout.findViewById(R.id.card_show);
        // Inflated with the list as parent only for layout params, and not attached, because
        // initListView adds it as a header later.
        mCardShowContentLayout = inflater.inflate(R.layout.card_show_content_layout, mCardView, false);
        mContentFrame = softKeyboardNotifyLayout;
        return mContentFrame;
    }

    @Override
    public void onDrawFragment(boolean forwardMode) {
        super.onDrawFragment(forwardMode);
        // The share recommendation appears only when moving forward, with a view that is visible,
        // and when the preference asks for it.
        if (forwardMode
                && getView() != null
                && isVisible()
                && LanretraPreference.needToShowShareRecommend(getActivity())) {
            mCardRecommendShareHelper.showRecommendView(getView());
        }
    }

    @Override
    protected void onInitActionBar(ActionBar actionBar) {
        super.onInitActionBar(actionBar);
        showActionbarUpIcon();
    }

    @Override
    protected void onInvisible() {
        super.onInvisible();
        // Leaving view releases helper images and collapses the expanded pager so it is closed
        // when the card shows again.
        clearAllImages();
        if (mCardExpandingResourcePagerHelper.isShowing()) {
            mCardExpandingResourcePagerHelper.hide();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button closes the expanded pager if shown, else posts a back event without
        // fragment propagation; either way the item counts as handled.
        if (isHomeMenuItem(item)) {
            if (mCardExpandingResourcePagerHelper.isShowing()) {
                mCardExpandingResourcePagerHelper.hide();
            } else {
                LanretraEventBus.getInstance().post(new BackPressedWithoutPropagationToFragmentEvent());
            }
            return true;
        }

        switch (item.getItemId()) {
        case R.id.menu_edit:
            //show card edit, delete popup
            new CardEditHelper(this, mCardId).showCardEditDeleteDialog();
            return true;
        default:
            break;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Each pause counts as one card-show visit in the preferences, then stops the loader;
        // onResume starts it again.
        LanretraPreference.increaseCardShowVisitCount(getActivity());
        mStopLoaderRunnable.run();
    }

    @Override
    public void onResume() {
        super.onResume();

        mStartLoaderRunnable.run();
    }

    @Override
    public void onSoftKeyboardHidden() {
        mCardBottomHelper.setHasKeyboardOpened(false);
        mCardBottomHelper.onSoftKeyboardHidden();
        // Hiding sets a downward scroll, remeasures the kept keyboard height and computes a
        // possibly smaller offset, so the list moves back no more than the content overflowed.
        mNeedingScroll = NeedingScroll.SCROLL_DOWN;
        updateKeyboardHeight();
        updateScrollOffsetOnScrollDown();
        scrollListViewIfNeeded();
    }

    @Override
    public void onSoftKeyboardShown(final int keyboardHeight) {
        // Keyboard openings are ignored unless the bottom helper has marked the keyboard as opened
        // by it, so other inputs don't scroll the list.
        if(!mCardBottomHelper.isHasKeyboardOpened()) return;
        mCardBottomHelper.onSoftKeyboardShown();
        mNeedingScroll = NeedingScroll.SCROLL_UP;
        // Scrolls up by the largest keyboard height seen, returned by updateKeyboardHeight.
        mScrollOffset = updateKeyboardHeight();
        scrollListViewIfNeeded();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with onStop, so UpdateCardEvent reaches this fragment only while
        // it is started.
        LanretraEventBus.getInstance().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        mCardBottomHelper.hideKeyboard();

        // Removes pending loader retries so they stop reposting once the fragment is stopped.
        sHandler.removeCallbacks(mStartLoaderRunnable);
        sHandler.removeCallbacks(mStopLoaderRunnable);
        LanretraEventBus.getInstance().unregister(this);
    }

    @Subscribe
    public void onUpdateCard(UpdateCardEvent updateCardEvent) {
        // Events for other cards are ignored; the event this fragment posts in requestCard passes
        // this check.
        if (mCardId != updateCardEvent.cardId) {
            return;
        }
        updateCard();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Helpers are built here because they need the views made in onCreateView.
        initHelper();
        CardJson cachedCard = LanretraProvider.getCard(mCardId);
        if (cachedCard != null) {
            showCard();
        }
        // A cached card is drawn first, then refreshed from the server either way; hasCache
        // decides whether the loading indicator appears.
        requestCard(cachedCard != null);
    }

    @Override
    protected void onVisible() {
        super.onVisible();

        // Requests images for the card body's view tree before the helpers redraw their own.
        traverseViewTreeToRequestImage(mCardShowContentLayout);

        redrawAllImages();
    }

    public void redrawAllImages() {
        mCardAuthorHelper.redrawAllImages();
        mCardCommentHelper.redrawAllImages();
        mCardCollectionHelper.redrawAllImages();
    }

    protected void requestDeleteComment(final int commentId) {
        // Only the error callback is overridden; a failure shows a toast while the fragment is
        // attached.
        DeleteCommentRequest request = DeleteCommentRequest.newRequest(
                getActivity(), mCardId, commentId, new APIResponseHandler(){
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                super.onErrorResponse(volleyError);
                if (isAdded()) {
                    LanretraToast.show(getActivity(),
                            getStringWithoutException(R.string.fail_to_delete_a_comment_try_again));
                }
            }
        });
        getLanretraService().request(request);
    }

    @Override
    protected void setActionbarVisible() {
        // While the expanded pager covers the screen, the action bar and its background stay
        // hidden and the drawer is disabled; otherwise the base behaviour applies.
        if (mCardExpandingResourcePagerHelper.isShowing()) {
            LanretraEventBus.getInstance().post(new ShowActionBarEvent(false));
            LanretraEventBus.getInstance().post(new ShowActionBarBgEvent(false));
            LanretraEventBus.getInstance().postAsync(new DrawerEnableEvent(false));
        } else {
            super.setActionbarVisible();
        }
    }

    @SuppressLint("NewApi")
    public void updateCardContent(String content) {
        // The content view is found in the list's tags, not by a direct reference.
        TextView cardContentView = (TextView) LanretraViewTager.findViewByIdInTag(mCardView, R.id.card_content);
        // Empty or null content hides the view; other content is trimmed before it is refined and
        // set. The link passes below run in both cases.
        if (TextUtils.isEmpty(content)) {
            cardContentView.setVisibility(View.GONE);
        } else {
            content = content.trim();
            cardContentView.setText(LanretraTextView.refineAsLanretraText(content));
        }
        LanretraLinkify.addUserLinks(cardContentView);

        LanretraLinkify.TextStyle textStyle = LanretraLinkify.TextStyle.createCardShowLinkStyle(cardContentView.getContext());
        // Emails link with "mailto:", while web URLs and store links get the "webview:" prefix,
        // all in the card-show link style.
        LanretraLinkify.addLinks(cardContentView, Patterns.EMAIL_ADDRESS, "mailto:", textStyle);
        LanretraLinkify.addLinks(cardContentView, Patterns.WEB_URL, "webview:",
                textStyle);
        LanretraLinkify.addLinks(cardContentView, LanretraLinkify.LanretraPatterns.PLAY_STORE,
                "webview:", textStyle);
        // setTextIsSelectable exists from API 11, hence the version check and the lint suppression
        // above.
        if (Build.VERSION.SDK_INT >= 11) {
            cardContentView.setMovementMethod(ArrowKeyMovementMethod.getInstance());
            cardContentView.setTextIsSelectable(true);
        }
    }

    public void updateCardTitle(String title) {
        // Trimmed before any lookup, so a null title throws here; updateCard calls this inside its
        // try, where that exception stops the remaining updates.
        title = title.trim();
        TextView cardTitleView = (TextView) LanretraViewTager.findViewByIdInTag(mCardView, R.id.card_title);
        if (title.length() == 0) {
            cardTitleView.setVisibility(View.GONE);
        } else {
            cardTitleView.setText(LanretraTextView.refineAsLanretraText(title));
        }
    }
}
