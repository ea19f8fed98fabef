/*
 * Shows a card's resources full screen in a ViewPager, inflated from a ViewStub on the first
 * show(), with a bottom bar of like, clip, share and comment buttons. show() and hide() toggle the
 * layout and post events that hide or restore the action bar, its background and the drawer. A tap
 * on a page toggles the bottom bar with a 200 ms slide. Button taps go to the shared
 * CardBottomHelper and CardShareHelper, and update() copies the card's liked and clipped flags
 * onto the like and clip buttons. hide() reads mPager and mAdapter, so show() must have run first.
 */
package com.lanretra.application.card;

import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.lanretra.android.R;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.events.activity_events.DrawerEnableEvent;
import com.lanretra.application.events.activity_events.ShowActionBarBgEvent;
import com.lanretra.application.events.activity_events.ShowActionBarEvent;
import com.lanretra.application.json.CardJson;
import com.lanretra.framework.LanretraEventBus;

public class CardExpandingResourcePagerHelper implements View.OnClickListener {
    private FragmentManager mFragmentManager;
    private int mCardId;

    private View mView;
    private ViewStub mViewStub;

    private ViewPager mPager = null;
    private CardResourcePagerAdapter mAdapter;
    private OnVisibilityChangedListener mOnVisibilityChangedListener;

    private View mLikeView;
    private View mClipView;
    private View mBottomLayout = null;
    private CardBottomHelper mCardBottomHelper = null;
    private CardShareHelper mCardShareHelper;

    /**
     * Finds the stub by id inside the given view; the other constructor takes the stub directly.
     * Neither inflates anything until show().
     */
    public CardExpandingResourcePagerHelper(FragmentManager fragmentManager, View view, int cardId, CardBottomHelper cardBottomHelper, CardShareHelper cardShareHelper) {
        mFragmentManager = fragmentManager;
        mViewStub = (ViewStub) view.findViewById(R.id.card_show_expanded_layout);
        mCardId = cardId;

        mCardBottomHelper = cardBottomHelper;
        mCardShareHelper = cardShareHelper;
    }

    public CardExpandingResourcePagerHelper(FragmentManager fragmentManager, ViewStub viewStub, int cardId, CardBottomHelper cardBottomHelper, CardShareHelper cardShareHelper) {
        mFragmentManager = fragmentManager;
        mViewStub = viewStub;
        mCardId = cardId;

        mCardBottomHelper = cardBottomHelper;
        mCardShareHelper = cardShareHelper;
    }

    private void initBottomLayout() {
        mBottomLayout = mView.findViewById(R.id.expanded_sticky_bottom_layout);
        mLikeView = mBottomLayout.findViewById(R.id.card_show_expanded_like);
        mClipView = mBottomLayout.findViewById(R.id.card_show_expanded_clip);
        View shareView = mBottomLayout.findViewById(R.id.card_show_expanded_share);
        View commentView = mBottomLayout.findViewById(R.id.card_show_expanded_comment);
        mLikeView.setOnClickListener(this);
        mClipView.setOnClickListener(this);
        shareView.setOnClickListener(this);
        commentView.setOnClickListener(this);
    }

    private void initViewPager(final CardJson card) {
        mPager = (ViewPager) mView.findViewById(R.id.card_show_image_expanded_pager);
        mAdapter = new CardResourcePagerAdapter(mView.getContext(), mCardId, new CardResourceExpandingWrapper(mFragmentManager, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleBottomLayout();
            }
        }));
        mAdapter.setResources(card.resources);

        mPager.setAdapter(mAdapter);
        // Keeps three pages on each side of the current one alive.
        mPager.setOffscreenPageLimit(3);
    }

    /**
     * Visibility changes first, then the bar slides from its height to 0 when shown, or from 0 to
     * its height when hidden. Example: a 120 px bar being shown starts 120 px down and ends in
     * place. If the bar has not been measured, getHeight() is 0 and nothing moves.
     */
    private void showBottomLayout(boolean isShow) {
        mBottomLayout.setVisibility(isShow? View.VISIBLE : View.GONE);

        int from = isShow ? mBottomLayout.getHeight() : 0;
        int to = isShow ? 0 : mBottomLayout.getHeight();

        Animation bottomMoveUpAnim = new TranslateAnimation(0, 0, from, to);
        bottomMoveUpAnim.setDuration(200);

        mBottomLayout.startAnimation(bottomMoveUpAnim);
    }

    private void toggleBottomLayout() {
        if(mBottomLayout.getVisibility() == View.VISIBLE) {
            showBottomLayout(false);
        } else {
            showBottomLayout(true);
        }
    }

    private void updateCardClippedState(boolean state) {
        if (mClipView != null) {
            mClipView.setSelected(state);
        }
    }

    private void updateCardLikeState(boolean state) {
        if (mLikeView != null) {
            mLikeView.setSelected(state);
        }
    }

    public void hide() {
        if (mOnVisibilityChangedListener != null) {
            // Passes the page currently shown to the listener before the view is hidden.
            mOnVisibilityChangedListener.onHide(mPager.getCurrentItem());
        }
        if(mView != null) {
            mView.setVisibility(View.GONE);
        }
        LanretraEventBus.getInstance().post(new ShowActionBarEvent(true));
        LanretraEventBus.getInstance().post(new ShowActionBarBgEvent(true));
        LanretraEventBus.getInstance().postAsync(new DrawerEnableEvent(true));
        mAdapter.zoomOut();
        showBottomLayout(false);
    }

    public boolean isShowing() {
        if (mView != null && mView.getVisibility() == View.VISIBLE) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onClick(View v) {
        // Clip and comment close the expanded view before delegating; like and share leave it
        // open.
        switch (v.getId()) {
            case R.id.card_show_expanded_like:
                mCardBottomHelper.onLikeButtonClicked();
                break;
            case R.id.card_show_expanded_clip:
                hide();
                mCardBottomHelper.onClipButtonClicked();
                break;
            case R.id.card_show_expanded_share:
                mCardShareHelper.onShareButtonClicked();
                break;
            case R.id.card_show_expanded_comment:
                hide();
                mCardBottomHelper.onCommentButtonClicked();
                break;
        }
    }

    public void setOnVisibilityChangedListener(OnVisibilityChangedListener onVisibilityChangedListener) {
        mOnVisibilityChangedListener = onVisibilityChangedListener;
    }

    public void show(int currentPosition, int animateHeight) {
        CardJson card = LanretraProvider.getCard(mCardId);

        // Null pager or adapter means the stub has not been inflated. A ViewStub can be inflated
        // only once, so later calls reuse mView.
        if (mPager == null || mAdapter == null) {
            mView = mViewStub.inflate();
            initViewPager(card);
            initBottomLayout();
        }

        mView.setVisibility(View.VISIBLE);
        mPager.setCurrentItem(currentPosition);
        LanretraEventBus.getInstance().post(new ShowActionBarEvent(false));
        LanretraEventBus.getInstance().post(new ShowActionBarBgEvent(false));
        LanretraEventBus.getInstance().postAsync(new DrawerEnableEvent(false));

        // An animateHeight of 0 skips the slide; otherwise the pager moves up from animateHeight
        // px below to its place in 200 ms.
        if (animateHeight != 0) {
            Animation animation = new TranslateAnimation(0, 0, animateHeight, 0);
            animation.setDuration(200);
            mPager.startAnimation(animation);
        }

        if (mOnVisibilityChangedListener != null) {
            mOnVisibilityChangedListener.onShow();
        }
        showBottomLayout(true);

        // Syncs the like and clip buttons with the card's current state each time the view is
        // shown.
        update();
    }

    public void update() {
        CardJson card = LanretraProvider.getCard(mCardId);
        // If the card is missing from the provider, the NullPointerException is swallowed and the
        // buttons keep their previous state.
        try {
            updateCardLikeState(card.liked);
            updateCardClippedState(card.clipped);
        } catch (NullPointerException e) {
            ;
        }
    }

    /**
     * onHide receives the pager's current index at the moment of hiding; onShow takes no
     * arguments.
     */
    public interface OnVisibilityChangedListener {
        public void onHide(int currentIndex);
        public void onShow();
    }
}
