/*
 * Drives an abstract card-writing screen with two states: an edit form (title, body text, attached
 * resources and an optional link) and a publish form (language, collections, interests) that the
 * shared StateAnimator slides over it. Input from the edit fields, the click handler and the
 * event-bus subscriber is written into mAddCardData. Each change then refreshes the affected views
 * and recomputes whether the action-bar Done view is shown. The switch animation is built lazily
 * from the current view positions only when the animator holds no data, and the resource and link
 * handlers call mStateAnimator.clear() so the next switch rebuilds it. Subclasses supply the
 * initial data, the view name, the exit dialog and the posting step, and can react to edits
 * through onContentChanged.
 */
package com.lanretra.application.add_card;

import android.annotation.TargetApi;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.squareup.otto.Subscribe;
import com.lanretra.android.R;
import com.lanretra.application.add_card.animation.AnimationType;
import com.lanretra.application.add_card.animation.StateAnimationListener;
import com.lanretra.application.add_card.animation.StateAnimator;
import com.lanretra.application.add_card.animation.ViewPropertyStateAnimator;
import com.lanretra.application.add_card.language.LanguageSelectPopup;
import com.lanretra.application.add_card.reorder.ReorderHandler;
import com.lanretra.application.common.LanretraFragment;
import com.lanretra.application.common.dialog.TwoButtonMessageDialogFragment;
import com.lanretra.application.common.dialog.LanretraDialogFragment;
import com.lanretra.application.common.dialog.LanretraTwoButtonDialogFragment;
import com.lanretra.application.data.AddCardData;
import com.lanretra.application.data.Language;
import com.lanretra.application.data.Resource;
import com.lanretra.application.data_provider.LanguageProvider;
import com.lanretra.application.events.activity_events.ShowAddLinkEvent;
import com.lanretra.application.events.activity_events.ShowAddVideoEvent;
import com.lanretra.application.events.activity_events.ShowImageBucketEvent;
import com.lanretra.application.events.activity_events.ShowPublishCollectionsEvent;
import com.lanretra.application.events.activity_events.ShowPublishInterestsEvent;
import com.lanretra.application.events.activity_events.ShowPublishLanguageEvent;
import com.lanretra.application.events.add_card.ChangePusblishLanguageEvent;
import com.lanretra.application.events.add_card.ImageSelectFinishEvent;
import com.lanretra.application.events.add_card.LinkSelectedFinishEvent;
import com.lanretra.application.events.add_card.PublishCollectionSelectEvent;
import com.lanretra.application.events.add_card.PublishInterestSelectEvent;
import com.lanretra.application.events.add_card.ShowOnCoverEvent;
import com.lanretra.application.events.add_card.VideoSelectFinishEvent;
import com.lanretra.application.helper.LanretraGoogleAnalyticsHelper;
import com.lanretra.application.json.CardJson;
import com.lanretra.custom_view.SoftKeyboardNotifyLayout;
import com.lanretra.custom_view.LanretraToast;
import com.lanretra.framework.DipPixelHelper;
import com.lanretra.framework.KeyboardHelper;
import com.lanretra.framework.ScreenHelper;
import com.lanretra.framework.StringHelper;
import com.lanretra.framework.ViewHelper;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.LanretraViewTager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public abstract class AbsWritingFormFragment extends LanretraFragment implements View.OnClickListener, SoftKeyboardNotifyLayout.SoftKeyboardStateChangeListener, SelectedResourceAdapter.OnResourceDeleteListener {
    /**
     * Duration handed to the state animator in initAnimator for the switch between the edit and
     * publish states.
     */
    public static final int ANI_DURATION = 400;

    /**
     * Model behind every view on this screen; it is created once in onCreate by initAddCardData
     * and must be non-null before onViewCreated, because updateViewStates reads it straight away.
     */
    protected AddCardData mAddCardData;
    /**
     * Horizontal distance the text layout slides when resources exist, set in onViewCreated as the
     * publish title margin minus the title field's left padding, e.g. 48 - 16 = 32 pixels.
     */
    public int mCardTextSlideWidth = 0;

    /**
     * Custom action-bar view created in onInitActionBar; it stays null until then, which is why
     * updateDoneButtonText checks for null.
     */
    private TextView mDoneView;
    /**
     * Read-only copies of the title and body that preAnimate fills and shows in place of the edit
     * fields while the publish form is up.
     */
    private TextView mCardTitleText;
    private TextView mCardContentText;
    private TextView mSelectedLanguageView;
    private TextView mSelectedCollectionsView;
    private TextView mSelectedInterestsView;
    private View mAddedLinkView;
    private TextView mLinkTitleText;
    private TextView mLinkUrlText;
    private TextView mLinkDescText;
    private CheckBox mLinkDetailCheck;

    /**
     * Root of the inflated layout; onCreateView wraps it in a SoftKeyboardNotifyLayout, so the
     * wrapper, not this view, is what the fragment returns.
     */
    private ScrollView mScrollView;
    private SelectedResourceAdapter mAdapter;
    /**
     * Only created on Honeycomb and later, where the reorderable adapter and long-press dragging
     * are used; on older platforms it stays null.
     */
    private ReorderHandler<Resource> mResourceReorderHandler;
    private TextView mCardTitleEdit;
    private EditText mCardContentEdit;
    private GridView mSelectedResourcesGrid;
    private View mResourceGridDivider;
    private View mContentLayout;
    private View mCardContentLayout;
    private View mResourceContentDivider;
    private View mTextContentLayout;
    private View mResourceSelectLayout;
    private View mPublishLayout;
    private View mPublishCover;
    /**
     * Extra vertical offset added to the card content layout's end position in initAnimator, read
     * from a dimension resource in onViewCreated.
     */
    private int mCardContentShiftUpHeight;

    /**
     * Shared animator from StateAnimator.getInstance(); its isAnimateIn() answer is what this
     * class treats as "publish form is showing" throughout.
     */
    private StateAnimator mStateAnimator;
    /**
     * Called around each state switch with animateIn true when moving to the publish form and
     * false when returning; preAnimate prepares views before motion, postAnimate settles them
     * after.
     */
    private StateAnimationListener mStateChangeAnimationListener = new StateAnimationListener() {

        // Undoes the hiding done by preUpdateResourceItem: every grid cell at or past the resource
        // count is made visible again, e.g. with 3 resources and 5 children, cells 3 and 4.
        private void postUpdateResourceItem() {
            int maxIndex = mAddCardData.getResourceCount();
            int totalCount = mSelectedResourcesGrid.getChildCount();
            // show the remaining grid items again
            for (int index = maxIndex; index < totalCount; index++) {
                View childView = mSelectedResourcesGrid.getChildAt(index);
                childView.setVisibility(View.VISIBLE);
            }

        }

        // Restyles the grid for the publish form, or back for editing. On the way in, resource
        // cells lose their delete icons, every resource cell except the last gets a transparent
        // background, and the last shows the resource count. Cells past the count are hidden. E.g.
        // with 3 resources, cell 2 shows "3" and cells 0 and 1 lose the shadow; on the way out the
        // delete icons and shadow come back and the badge is hidden.
        private void preUpdateResourceItem(boolean animateIn) {
            for (int index = 0; index < mSelectedResourcesGrid.getChildCount(); index++) {
                View childView = mSelectedResourcesGrid.getChildAt(index);

                if (index < mAddCardData.getResourceCount()) {
                    View deleteView = LanretraViewTager.findViewByIdInTag(childView, R.id.add_card_resource_delete_iv);
                    deleteView.setVisibility(animateIn ? View.GONE : View.VISIBLE);
                    if (index == mAddCardData.getResourceCount() - 1) {
                        TextView countText = (TextView) LanretraViewTager.findViewByIdInTag(childView, R.id.publish_resource_count);
                        countText.setVisibility(animateIn ? View.VISIBLE : View.GONE);
                        if (animateIn)
                            countText.setText(String.valueOf(mAddCardData.getResourceCount()));
                    } else {
                        View itemLayout = LanretraViewTager.findViewByIdInTag(childView, R.id.add_card_resource_item_layout);
                        itemLayout.setBackgroundResource(animateIn ? R.drawable.transparent : R.drawable.add_card_grid_item_shadow);
                    }
                } else {
                    if (animateIn) childView.setVisibility(View.INVISIBLE);
                }
            }
        }

        @Override
        public void preAnimate(boolean animateIn) {
            // Dismisses the language popup first so it is not left showing over layouts that are
            // about to move.
            if (null != mLanguagePopup) {
                mLanguagePopup.dismiss();
            }
            if (animateIn) {
                updateDoneButtonVisibility();
                mPublishLayout.setVisibility(View.VISIBLE);

                // Copies either the typed title or the hint, with matching colors, so the static
                // text looks like the field it replaces; the same is done for the body below.
                if (mCardTitleEdit.getText().length() > 0) {
                    mCardTitleText.setText(mCardTitleEdit.getText());
                    mCardTitleText.setTextColor(mCardTitleEdit.getTextColors());
                } else {
                    mCardTitleText.setText(mCardTitleEdit.getHint());
                    mCardTitleText.setTextColor(mCardTitleEdit.getHintTextColors());
                }
                mCardTitleText.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE keeps the field's space in the layout, so the
                // positions the animation was built from do not shift.
                mCardTitleEdit.setVisibility(View.INVISIBLE);

                if (mCardContentEdit.getText().length() > 0) {
                    mCardContentText.setText(mCardContentEdit.getText());
                    mCardContentText.setTextColor(mCardContentEdit.getTextColors());
                } else {
                    mCardContentText.setTextColor(mCardContentEdit.getHintTextColors());
                    mCardContentText.setText(mCardContentEdit.getHint());
                }
                mCardContentText.setVisibility(View.VISIBLE);
                mCardContentEdit.setVisibility(View.INVISIBLE);

                mResourceGridDivider.setVisibility(View.INVISIBLE);
                mResourceContentDivider.setVisibility(View.INVISIBLE);

                // Scrolls to the top before the publish form slides in.
                mScrollView.fullScroll(ScrollView.FOCUS_UP);
            } else {
                // The link view fades only if initAnimator recorded a fade for it, so it is made
                // visible again before fading back in on the return trip.
                if (mStateAnimator.hasAnimation(mAddedLinkView)) {
                    mAddedLinkView.setVisibility(View.VISIBLE);
                }
                mResourceSelectLayout.setVisibility(View.VISIBLE);
            }

            // Edit fields are disabled while the publish form is up; the cover shown here catches
            // taps on the card, and onClick sends a cover tap back to the edit state.
            mCardTitleEdit.setEnabled(!animateIn);
            mCardContentEdit.setEnabled(!animateIn);
            mPublishCover.setVisibility(animateIn ? View.VISIBLE : View.GONE);
            preUpdateResourceItem(animateIn);
        }

        @Override
        public void postAnimate(boolean animateIn) {
            // The animation can finish after the fragment is detached, when getActivity() would be
            // null, so nothing is touched then.
            if (!isAdded()) return ;
            if (animateIn) {
                KeyboardHelper.hide(getActivity(), mCardContentLayout);
                if (mStateAnimator.hasAnimation(mAddedLinkView)) {
                    mAddedLinkView.setVisibility(View.GONE);
                }
                mResourceSelectLayout.setVisibility(View.INVISIBLE);
                // Raises the publish layout and then the cover above the content so they receive
                // touches; the return branch raises mContentLayout instead.
                mPublishLayout.bringToFront();
                mPublishCover.bringToFront();
            } else {
                mCardTitleText.setVisibility(View.INVISIBLE);
                mCardTitleEdit.setVisibility(View.VISIBLE);
                mCardContentText.setVisibility(View.INVISIBLE);
                mCardContentEdit.setVisibility(View.VISIBLE);

                mPublishLayout.setVisibility(View.GONE);
                mPublishLayout.clearAnimation();

                // The grid divider only comes back when the grid itself is visible, i.e. when
                // resources were attached.
                if (mSelectedResourcesGrid.getVisibility() == View.VISIBLE) {
                    mResourceGridDivider.setVisibility(View.VISIBLE);
                }
                mResourceContentDivider.setVisibility(View.VISIBLE);
                mContentLayout.bringToFront();

                postUpdateResourceItem();
            }
            // Runs after every switch because the Done rules and label depend on which state the
            // animator now reports.
            updateDoneButtonVisibility();
        }
    };

    private LanguageSelectPopup mLanguagePopup;
    private LanretraDialogFragment mRemoveLinkDialog;

    public AbsWritingFormFragment() {
        super();
    }

    /**
     * Called once from onCreate; the returned model becomes mAddCardData for the fragment's
     * lifetime.
     */
    abstract protected AddCardData initAddCardData();

    /**
     * Uses the card's chosen language when there is one, otherwise the system language code from
     * LanguageProvider, so the interest picker always gets a code.
     */
    private String getSelectedLanguageCode() {
        if (mAddCardData.hasLanguage()) {
            return mAddCardData.getLanguage().mCode;
        }
        return LanguageProvider.getInstance().getSystemLanguage().mCode;
    }

    @Override
    public boolean isDrawerEnabled() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAddCardData = initAddCardData();
        // The model and animator are set here, before any view exists, since the view callbacks
        // and watchers read both.
        mStateAnimator = StateAnimator.getInstance();
    }

    @Override
    protected boolean onCreateOptionsMenuImpl(Menu menu, MenuInflater inflater) {
        // No items are inflated; the only action is the custom Done view added in onInitActionBar.
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The scroll view is wrapped so this fragment receives soft-keyboard shown and hidden
        // callbacks; the wrapper is what onViewCreated later searches for child views.
        mScrollView = (ScrollView) inflater.inflate(R.layout.add_card, container, false);
        SoftKeyboardNotifyLayout wrapper = new SoftKeyboardNotifyLayout(getActivity());
        wrapper.addView(mScrollView);
        wrapper.setOnSoftKeyboardStateChangeListener(this);
        return wrapper;
    }

    @Override
    protected void onInitActionBar(ActionBar actionBar) {
        super.onInitActionBar(actionBar);
        actionBar.setDisplayShowTitleEnabled(true);
        showActionbarUpIcon();
        actionBar.setTitle(getString(R.string.new_card));

        // The right-aligned custom view is the Done button; updateDoneButtonVisibility shows or
        // hides it by toggling whether the action bar displays its custom view.
        actionBar.setDisplayShowHomeEnabled(false);

        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        View actionBarView = LayoutInflater.from(getActivity()).inflate(R.layout.action_bar_done, null);
        mDoneView = (TextView) actionBarView.findViewById(R.id.done);
        mDoneView.setOnClickListener(this);
        actionBar.setCustomView(actionBarView, layoutParams);

        updateDoneButtonVisibility();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up behaves like back: in the publish state, start() is called again to return to
        // editing; in the edit state a non-empty form asks before leaving; an empty form falls
        // through to the default handling.
        if (isHomeMenuItem(item)) {
            if (mStateAnimator.isAnimateIn()) {
                updateDoneButtonText();
                mStateAnimator.start();
                return true;
            } else if (!isEmptyForm()) {
                showExitDialog();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * True only when there are no resources, no title, no body text and no link; language,
     * collections and interests do not count, so a form with only those set leaves without a
     * prompt.
     */
    public boolean isEmptyForm() {
        return !mAddCardData.hasResource() && TextUtils.isEmpty(mCardTitleEdit.getText()) &&
                TextUtils.isEmpty(mCardContentEdit.getText().toString()) && !mAddCardData.hasSiteInfo();

    }

    /**
     * Returning true consumes the back press; false lets the host handle it, which happens only
     * for an empty form in the edit state.
     */
    @Override
    public boolean onBackPressed() {
        if (mStateAnimator.isAnimateIn()) {
            updateDoneButtonText();
            mStateAnimator.start();
            return true;
        } else if (!isEmptyForm()) {
            showExitDialog();
            return true;
        }
        return false;
    }

    /**
     * Supplies a builder whose dialog uses the draft layout; the subclass's getExitDialog sets the
     * buttons and builds it, and it is shown under the tag "exit".
     */
    private void showExitDialog() {
        getExitDialog(new LanretraTwoButtonDialogFragment.Builder() {
            @Override
            protected LanretraDialogFragment createLanretraDialogFragment() {
                return new LanretraTwoButtonDialogFragment() {
                    @Override
                    protected int getDialogLayout() {
                        return R.layout.draft_dialog;
                    }
                };
            }
        }).show(getFragmentManager(), "exit");
    }

    protected abstract LanretraDialogFragment getExitDialog(LanretraTwoButtonDialogFragment.Builder builder);

    /**
     * Done means "publish" in the publish state and "go to publish" in the edit state; the tap is
     * only possible when updateDoneButtonVisibility has shown the view.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.done:
                if (mStateAnimator.isAnimateIn()) {
                    postCard();
                    sendGAEvent(LanretraGoogleAnalyticsHelper.EventCategory.AndroidWriteNewCard,
                            LanretraGoogleAnalyticsHelper.EventAction.ButtonPressOneTime,
                            LanretraGoogleAnalyticsHelper.EventName.NewCardAdded);
                } else {
                    startAnimate();
                    sendGAButtonEvent(LanretraGoogleAnalyticsHelper.EventName.GoToPublishScreen);
                }
                break;
            case R.id.add_card_button_photo:
                ShowImageBucketEvent imageListEvent = new ShowImageBucketEvent(getViewName(), mAddCardData.getResources());
                LanretraEventBus.getInstance().post(imageListEvent);
                sendGAButtonEvent(LanretraGoogleAnalyticsHelper.EventName.PictureButton);
                break;
            case R.id.add_card_button_video:
                // Ten resources is the cap, matching addResourceIfNotContains and the ten cells
                // scanned in initAnimator; the photo button does not check it here and instead
                // passes the current resources to the picker.
                if (mAddCardData.getResourceCount() < 10) {
                    LanretraEventBus.getInstance().post(new ShowAddVideoEvent(getViewName()));
                } else {
                    LanretraToast.show(getActivity(), getStringWithoutException(R.string.add_card_resource_max_error));
                }
                sendGAButtonEvent(LanretraGoogleAnalyticsHelper.EventName.VideoButton);
                break;
            case R.id.add_card_button_link:
                ShowAddLinkEvent addLinkEvent;
                // With a link already attached, its source URL is passed along with the current
                // resources; otherwise only the resources are sent.
                if (mAddCardData.hasSiteInfo()) {
                    addLinkEvent = new ShowAddLinkEvent(getViewName(), mAddCardData.getSourceUrl(), false,
                            mAddCardData.getResources());
                } else {
                    addLinkEvent = new ShowAddLinkEvent(getViewName(), mAddCardData.getResources());
                }
                LanretraEventBus.getInstance().post(addLinkEvent);
                sendGAButtonEvent(LanretraGoogleAnalyticsHelper.EventName.LinkButton);
                break;
            // A tap on the cover over the card returns to the edit form, but only while the
            // publish form is showing.
            case R.id.publish_content_cover:
                if (mStateAnimator.isAnimateIn()) startAnimate();
                break;
            case R.id.publish_language_layout:
                showLanguageSelectPopup(v);
                break;
            case R.id.publish_collections_layout:
                LanretraEventBus.getInstance().post(new ShowPublishCollectionsEvent(getViewName(),
                        mAddCardData.getCollections(),
                        mAddCardData.isShowOnCoverPage()));
                break;
            case R.id.publish_interest_layout:
                LanretraEventBus.getInstance().post(new ShowPublishInterestsEvent(getViewName(),
                        mAddCardData.getInterests(),
                        getSelectedLanguageCode()));
                break;
            case R.id.added_link_close:
                showRemoveLinkDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Sends one analytics button-press event under the write-new-card category with the given
     * event name.
     */
    protected void sendGAButtonEvent(LanretraGoogleAnalyticsHelper.EventName eventName) {
        sendGAEvent(LanretraGoogleAnalyticsHelper.EventCategory.AndroidWriteNewCard,
                LanretraGoogleAnalyticsHelper.EventAction.ButtonPressOneTime,
                eventName);
    }

    protected abstract void postCard();

    abstract protected String getViewName();

    /**
     * The confirmation is built once and reused; its positive button dismisses it and then removes
     * the link together with any resources that came from it.
     */
    private void showRemoveLinkDialog() {
        if (null == mRemoveLinkDialog) {
            TwoButtonMessageDialogFragment.Builder builder = new TwoButtonMessageDialogFragment.Builder();
            mRemoveLinkDialog = builder.message(getString(R.string.remove_link_message))
                    .negativeString(getStringWithoutException(R.string.cancel))
                    .positive(getStringWithoutException(R.string.ok),
                            new LanretraDialogFragment.OnClickListener() {
                                @Override
                                public void onClick(LanretraDialogFragment dialogFragment) {
                                    dialogFragment.dismiss();
                                    removeLinkAndRelatedImages();
                                }
                            })
                    .title(getString(R.string.remove_link_title))
                    .build();
        }
        mRemoveLinkDialog.show(getFragmentManager(), "remove_link");
    }

    /**
     * Deleting a resource changes the grid cells the recorded animation refers to, so the animator
     * data is cleared and rebuilt on the next switch.
     */
    @Override
    public void onResourceDeleted(Resource resource) {
        mAddCardData.removeResource(resource);
        mStateAnimator.clear();
        updateDoneButtonVisibility();
    }

    /**
     * Posted so it runs after the layout has settled around the keyboard. The cursor's y inside
     * the scroll view is the cursor's line offset plus the tops of the text layout and card
     * content layout. Subtracting the scroll offset gives its on-screen y. If fewer than 52dp
     * remain below it, the view scrolls by 52dp. E.g. 800 - 760 = 40 px left against 104 px at
     * density 2 scrolls 104 px.
     */
    @Override
    public void onSoftKeyboardShown(final int heightWithoutKeyboard) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                int localCursorY = ViewHelper.getLocalCursorY(mCardContentEdit);
                int y = localCursorY + mTextContentLayout.getTop() + mCardContentLayout.getTop();
                int textCursorY = y - mScrollView.getScrollY();
                int recommendedHeight = DipPixelHelper.getPixel(getActivity(), 52);
                if (heightWithoutKeyboard - textCursorY < recommendedHeight) {
                    mScrollView.scrollBy(0, recommendedHeight);
                }
            }
        });
    }

    /**
     * Registers the subscriber object only while started; onStop unregisters it, so picker results
     * are handled only between these two calls.
     */
    @Override
    public void onStart() {
        super.onStart();
        LanretraEventBus.getInstance().register(mEventDispatcher);
    }

    @Override
    public void onStop() {
        super.onStop();
        LanretraEventBus.getInstance().unregister(mEventDispatcher);
    }

    @Override
    public void onSoftKeyboardHidden() {
    }

    /**
     * Binds views and fills them from the model. Order matters: the link view is hidden before
     * initAddedLinkView, whose updateSiteInfoView may show it again, and the grid adapter exists
     * before updateViewStates sets the grid's visibility.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LanretraViewTager.findViewByIdInTag(view, R.id.add_card_button_photo).setOnClickListener(this);
        LanretraViewTager.findViewByIdInTag(view, R.id.add_card_button_video).setOnClickListener(this);
        LanretraViewTager.findViewByIdInTag(view, R.id.add_card_button_link).setOnClickListener(this);
        mCardTitleText = (TextView) LanretraViewTager.findViewByIdInTag(view, R.id.add_card_title_text);
        mCardTitleEdit = (TextView) LanretraViewTager.findViewByIdInTag(view, R.id.add_card_title_edit);
        mCardContentLayout = LanretraViewTager.findViewByIdInTag(view, R.id.add_card_content_layout);
        mCardContentEdit = (EditText) LanretraViewTager.findViewByIdInTag(view, R.id.add_card_content);
        mCardContentText = (TextView) LanretraViewTager.findViewByIdInTag(view, R.id.add_card_content_text);
        mSelectedResourcesGrid = (GridView) LanretraViewTager.findViewByIdInTag(view, R.id.add_card_selected_resource_grid);
        mResourceGridDivider = LanretraViewTager.findViewByIdInTag(view, R.id.add_card_resource_grid_divider);
        mContentLayout = LanretraViewTager.findViewByIdInTag(view, R.id.content);
        mResourceSelectLayout = LanretraViewTager.findViewByIdInTag(view, R.id.add_card_resource_select_layout);
        mPublishLayout = view.findViewById(R.id.add_card_publish_layout);
        mResourceContentDivider = view.findViewById(R.id.add_card_resource_content_divider);
        mTextContentLayout = LanretraViewTager.findViewByIdInTag(view, R.id.add_card_text_layout);
        mPublishCover = LanretraViewTager.findViewByIdInTag(view, R.id.publish_content_cover);
        mAddedLinkView = LanretraViewTager.findViewByIdInTag(view, R.id.added_link_form);
        mAddedLinkView.setVisibility(View.GONE);

        initAddedLinkView();
        initSelectedImageGrid();

        view.findViewById(R.id.publish_language_layout).setOnClickListener(this);
        view.findViewById(R.id.publish_collections_layout).setOnClickListener(this);
        view.findViewById(R.id.publish_interest_layout).setOnClickListener(this);
        mPublishCover.setOnClickListener(this);
        mSelectedLanguageView = (TextView) LanretraViewTager.findViewByIdInTag(view, R.id.publish_language_select);
        mSelectedCollectionsView = (TextView) LanretraViewTager.findViewByIdInTag(view, R.id.publish_collections_select);
        mSelectedInterestsView = (TextView) LanretraViewTager.findViewByIdInTag(view, R.id.publish_interest_select);

        mCardContentEdit.addTextChangedListener(mContentWatcher);
        mCardTitleEdit.addTextChangedListener(mTitleWatcher);

        // Asks the activity to rebuild its options menu now that the view exists.
        getActivity().supportInvalidateOptionsMenu();

        // Must follow the lookups above, since it attaches listeners to the title and body fields.
        setDragListener();

        // Dimensions are converted to pixels and truncated to int before use as animation offsets.
        mCardTextSlideWidth = (int) getResources().getDimension(R.dimen.publish_title_left_margin) -
                mCardTitleEdit.getPaddingLeft();
        mCardContentShiftUpHeight = (int) getResources().getDimension(R.dimen.add_card_content_shift_height);

        // Writing a saved title or body here fires the text watchers, which write the text back to
        // the model and recompute the Done view.
        updateViewStates();
    }

    /**
     * The popup is created on first use and then toggled: a second tap on the language row
     * dismisses it.
     */
    private void showLanguageSelectPopup(View anchor) {
        if (null == mLanguagePopup) {
            mLanguagePopup = new LanguageSelectPopup(getActivity(), new LanguageSelectPopup.OnLanguageListener() {
                @Override
                public void onSelected(Language language) {
                    updateSelectedLanguage(language);
                }

                // "Show more" opens the full language list, passing the current code or null when
                // no language is set yet.
                @Override
                public void onShowMore() {
                    String viewName = getViewName();
                    String languageCode = null;
                    if (mAddCardData.hasLanguage()) {
                        languageCode = mAddCardData.getLanguage().mCode;
                    }
                    LanretraEventBus.getInstance().post(new ShowPublishLanguageEvent(viewName, languageCode));
                }
            });
        }
        if (mLanguagePopup.isShowing()) {
            mLanguagePopup.dismiss();
        } else {
            mLanguagePopup.show(anchor);
        }
    }

    /**
     * Pushes every part of the model into the views: the grid's visibility, the text fields, the
     * three publish rows and the Done view.
     */
    private void updateViewStates() {
        if (mAddCardData.hasResource()) {
            setResourceGridVisibility(View.VISIBLE);
        } else {
            setResourceGridVisibility(View.GONE);
        }
        updateContentText();
        updateSelectedLanguageText();
        updateSelectedCollectionText();
        updateSelectedInterestsText();
        updateDoneButtonVisibility();
    }

    /**
     * Empty values are skipped so the field keeps its hint rather than being set to an empty
     * string.
     */
    private void updateContentText() {
        String title = mAddCardData.getTitle();
        String content = mAddCardData.getContent();
        if (!TextUtils.isEmpty(title)) {
            mCardTitleEdit.setText(title);
        }
        if (!TextUtils.isEmpty(content)) {
            mCardContentEdit.setText(content);
        }
    }

    /**
     * In the publish state Done needs a language and at least one collection; in the edit state it
     * needs body text or a resource, so a title alone keeps it hidden. Its label is refreshed in
     * both cases.
     */
    protected void updateDoneButtonVisibility() {
        if (mStateAnimator.isAnimateIn()) {
            boolean doneConditions = mAddCardData.hasLanguage() && mAddCardData.hasCollections();
            updateDoneButtonVisibility(doneConditions);
        } else {
            boolean doneConditions = mCardContentEdit.getText().length() > 0 || mAddCardData.hasResource();
            updateDoneButtonVisibility(doneConditions);
        }
        updateDoneButtonText();
    }

    /**
     * Shows or hides the whole custom action-bar view; subclasses can override this to change how
     * Done is shown.
     */
    protected void updateDoneButtonVisibility(boolean enabled) {
        getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(enabled);
    }

    /**
     * "Add" while the publish form is up, "Done" while editing; this does nothing before
     * onInitActionBar has created the view.
     */
    private void updateDoneButtonText() {
        if (mDoneView == null) return;

        mDoneView.setText(mStateAnimator.isAnimateIn() ? R.string.add : R.string.done);
    }

    private void setResourceGridVisibility(int visibility) {
        mSelectedResourcesGrid.setVisibility(visibility);
        mResourceGridDivider.setVisibility(visibility);
    }

    private void initAddedLinkView() {
        mLinkTitleText = (TextView) LanretraViewTager.findViewByIdInTag(mAddedLinkView, R.id.added_link_title);
        mLinkUrlText = (TextView) LanretraViewTager.findViewByIdInTag(mAddedLinkView, R.id.added_link_url);
        mLinkDescText = (TextView) LanretraViewTager.findViewByIdInTag(mAddedLinkView, R.id.added_link_desc);
        View linkClose = LanretraViewTager.findViewByIdInTag(mAddedLinkView, R.id.added_link_close);
        if (canDeleteLink()) {
            linkClose.setOnClickListener(this);
            linkClose.setVisibility(View.VISIBLE);
        } else {
            linkClose.setVisibility(View.GONE);
        }

        mLinkDetailCheck = (CheckBox) LanretraViewTager.findViewByIdInTag(mAddedLinkView, R.id.added_link_show_url_check);
        mLinkDetailCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                mAddCardData.setSourceVisible(!isChecked);
                updateSiteInfoView();
            }
        });
        updateSiteInfoView();
    }

    protected boolean canDeleteLink() {
        return true;
    }

    /**
     * Five columns of screen-width/5 each, and a height of two columns' width, fit two rows of up
     * to ten cells, e.g. 1080 px gives 216 px cells and a 432 px grid. Before Honeycomb a plain
     * adapter is used; later versions get the reorderable adapter with long-press dragging.
     */
    private void initSelectedImageGrid() {
        int width = ScreenHelper.getWidth(getActivity());
        int columnSize = 5;
        int totalItemWidth = width / columnSize;
        mSelectedResourcesGrid.setColumnWidth(totalItemWidth);
        setGridViewHeight(totalItemWidth * 2);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            mAdapter = new SelectedResourceAdapter(getActivity(), mAddCardData.getResources(), totalItemWidth);
        } else {
            final ReorderableSelectedResourceAdapter adapter = new ReorderableSelectedResourceAdapter(getActivity(), mAddCardData.getResources(), totalItemWidth);
            mResourceReorderHandler = new ReorderHandler<Resource>(adapter);
            mSelectedResourcesGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                    // A long press on a resource cell is consumed, but a drag only starts in the
                    // edit state; presses on cells past the resource count return false and are
                    // not consumed.
                    if (position < mAdapter.getResourceCount()) {
                        if (!mStateAnimator.isAnimateIn()) {
                            adapter.setSelectedPosition(position);
                            mResourceReorderHandler.startDrag(view, (Resource) adapterView.getItemAtPosition(position));
                        }
                        return true;
                    }
                    return false;
                }
            });
            adapter.setReorderHandler(mResourceReorderHandler);
            mAdapter = adapter;
        }

        mAdapter.setOnResourceDeleteListener(this);
        mSelectedResourcesGrid.setAdapter(mAdapter);
    }

    /**
     * Adds only when fewer than ten resources are attached and containResource reports no match,
     * and returns whether it added; a rejected resource is dropped without a message.
     */
    protected boolean addResourceIfNotContains(Resource resource) {
        if (mAddCardData.getResourceCount() < 10) {
            if (!mAddCardData.containResource(resource)) {
                mAddCardData.addResource(resource);
                return true;
            }
        }
        return false;
    }

    /**
     * The cast requires the grid's parent to be a RelativeLayout; the new height applies when the
     * layout params are set again.
     */
    private void setGridViewHeight(int height) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mSelectedResourcesGrid.getLayoutParams();
        params.height = height;
        mSelectedResourcesGrid.setLayoutParams(params);
    }

    /**
     * On Honeycomb and later, the title and body fields get a listener that returns true for drop
     * and drag-ended events and false for every other drag action.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setDragListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            View.OnDragListener dragListener = new View.OnDragListener() {
                @Override
                public boolean onDrag(View view, DragEvent dragEvent) {
                    if (dragEvent.getAction() == DragEvent.ACTION_DROP ||
                            dragEvent.getAction() == DragEvent.ACTION_DRAG_ENDED)
                        return true;
                    return false;
                }
            };
            mCardTitleEdit.setOnDragListener(dragListener);
            mCardContentEdit.setOnDragListener(dragListener);
        }
    }

    @Override
    public boolean sendGAView() {
        sendGAView(getViewName());
        return true;
    }

    /**
     * A null language keeps the current one, but the row text and Done view are still refreshed.
     */
    protected void updateSelectedLanguage(Language language) {
        if (null != language) mAddCardData.setLanguage(language);
        updateSelectedLanguageText();
        updateDoneButtonVisibility();
    }

    /**
     * Adds or removes a single collection and refreshes the Done view, since a collection is
     * required to publish.
     */
    protected void updateSelectedCollections(CardJson.SimpleCollection simpleCollection, boolean isSelected) {
        if (isSelected) {
            mAddCardData.addCollection(simpleCollection);
        } else {
            mAddCardData.removeCollection(simpleCollection);
        }
        updateSelectedCollectionText();
        updateDoneButtonVisibility();
    }

    /**
     * Replaces the whole set only when given a non-empty collection; null or empty input keeps the
     * current set, and the Done view is not recomputed here.
     */
    protected void updateSelectedCollections(Collection<CardJson.SimpleCollection> collections) {
        if (collections != null && collections.size() > 0) {
            mAddCardData.setCollections(collections);
        }
        updateSelectedCollectionText();
    }

    /**
     * Null keeps the current interests; an empty list replaces them and clears the row text.
     */
    private void updateSelectedInterests(List<CardJson.SimpleInterest> selectedInterests) {
        if (selectedInterests != null) {
            mAddCardData.setInterests(selectedInterests);
        }
        updateSelectedInterestsText();
    }

    /**
     * Shows the interest titles joined with ", ", or an empty string when there are none.
     */
    private void updateSelectedInterestsText() {
        String interests = "";
        if (mAddCardData.hasInterests()) {
            List<String> interestTitles = new ArrayList<String>();
            for (CardJson.SimpleInterest i : mAddCardData.getInterests()) {
                interestTitles.add(i.getTitle());
            }
            interests = StringHelper.join(", ", interestTitles);
        }
        mSelectedInterestsView.setText(interests);
    }

    /**
     * With no language set, the row is left exactly as the layout or a previous call set it.
     */
    private void updateSelectedLanguageText() {
        Language language = mAddCardData.getLanguage();
        if (null != language) {
            mSelectedLanguageView.setText(language.mName);
            mSelectedLanguageView.setTextColor(getResources().getColor(R.color.grey_hex_99));
        }
    }

    /**
     * Joins collections with ", " using each collection's string form, e.g. "A, B". next() is
     * called before hasNext(), which relies on hasCollections meaning at least one element. With
     * none, the row reads "required" in a lighter grey.
     */
    private void updateSelectedCollectionText() {
        if (mAddCardData.hasCollections()) {
            StringBuilder stringBuilder = new StringBuilder();
            Iterator<CardJson.SimpleCollection> it = mAddCardData.getCollections().iterator();
            while (true) {
                stringBuilder.append(it.next());
                if (!it.hasNext()) break;
                stringBuilder.append(", ");
            }
            mSelectedCollectionsView.setText(stringBuilder.toString());
            mSelectedCollectionsView.setTextColor(getResources().getColor(R.color.grey_hex_99));
        } else {
            mSelectedCollectionsView.setText(getText(R.string.required));
            mSelectedCollectionsView.setTextColor(getResources().getColor(R.color.grey_hex_cc));
        }
    }

    /**
     * Syncs the link card with the model: hidden with no link; otherwise title and description
     * appear only when the source is visible, and an empty description stays hidden.
     */
    protected void updateSiteInfoView() {
        if (mAddCardData.hasSiteInfo()) {
            mAddedLinkView.setVisibility(View.VISIBLE);
        } else {
            hideLinkLayout();
            return;
        }

        if (mAddCardData.isSourceVisible()) {
            mLinkTitleText.setVisibility(View.VISIBLE);
            mLinkTitleText.setText(mAddCardData.getSourceTitle());

            if (TextUtils.isEmpty(mAddCardData.getSourceDescription())) {
                mLinkDescText.setVisibility(View.GONE);
            } else {
                mLinkDescText.setVisibility(View.VISIBLE);
                mLinkDescText.setText(mAddCardData.getSourceDescription());
            }
        } else {
            mLinkTitleText.setVisibility(View.GONE);
            mLinkDescText.setVisibility(View.GONE);
        }

        // The check box means "hide details", the inverse of isSourceVisible. Setting it to the
        // model's own value makes its listener write the same value back, and the listener only
        // runs when the checked state actually changes.
        mLinkDetailCheck.setChecked(!mAddCardData.isSourceVisible());
        if (mLinkDetailCheck.isChecked()) {
            // When details are hidden, the URL gets a "from " prefix; otherwise the bare URL is
            // shown.
            mLinkUrlText.setText("from " + mAddCardData.getSourceUrl());
        } else {
            mLinkUrlText.setText(mAddCardData.getSourceUrl());
        }

    }

    /**
     * Records the switch animation from current view geometry, so it must run after layout.
     * Without resources, the content rises by the select bar, grid and divider heights, e.g. 120 +
     * 432 + 2 = 554 px; with resources, by the select bar only. Each resource cell among the first
     * ten scales 1 to 1.2, and every cell after the first also moves from its left and top toward
     * zero.
     */
    private void initAnimator() {
        mStateAnimator.setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(ANI_DURATION);
        int animateHeight;
        if (!mAddCardData.hasResource()) {
            animateHeight = mResourceSelectLayout.getHeight() + mSelectedResourcesGrid.getHeight() + mResourceGridDivider.getHeight();
        } else {
            animateHeight = mResourceSelectLayout.getHeight();
            for (int i = 0; i < 10; i++) {
                View childAt = mSelectedResourcesGrid.getChildAt(i);
                if (i < mAddCardData.getResourceCount()) {
                    if (i > 0) {
                        mStateAnimator.addAnimation(childAt, AnimationType.transX, childAt.getLeft(), 0)
                                .addAnimation(childAt, AnimationType.transY, childAt.getTop(), 0);
                    }
                    mStateAnimator.addAnimation(childAt, AnimationType.scaleX, 1f, 1.2f)
                            .addAnimation(childAt, AnimationType.scaleY, 1f, 1.2f);
                }
            }
        }

        // The content layout moves up by animateHeight while the text layout moves down by the
        // same amount. The card content layout shifts by the configured extra offset, and the
        // publish form fades in.
        mStateAnimator.addAnimation(mContentLayout, AnimationType.transY, mContentLayout.getTop(), -animateHeight)
                .addAnimation(mCardContentLayout, AnimationType.transY, mCardContentLayout.getTop(),
                        mCardContentLayout.getTop() + mCardContentShiftUpHeight)
                .addAnimation(mPublishLayout, AnimationType.fade, 0, 1)
                .addAnimation(mTextContentLayout, AnimationType.transY, mTextContentLayout.getTop(),
                        animateHeight);

        // Only for the view-property animator, the publish form also slides up from animateHeight
        // below its own top.
        if (mStateAnimator instanceof ViewPropertyStateAnimator) {
            mStateAnimator.addAnimation(mPublishLayout, AnimationType.transY, animateHeight + mPublishLayout.getTop(), mPublishLayout.getTop());
        }

        // With resources attached, the text layout also moves sideways from its left edge to
        // mCardTextSlideWidth.
        if (mAddCardData.hasResource()) {
            mStateAnimator.addAnimation(mTextContentLayout, AnimationType.transX, mTextContentLayout.getLeft(), mCardTextSlideWidth);
        }

        // The link card fades out only if it is showing now; preAnimate and postAnimate check for
        // this same recorded animation.
        if (mAddedLinkView.getVisibility() == View.VISIBLE) {
            mStateAnimator.addAnimation(mAddedLinkView, AnimationType.fade, 1, 0);
        }
        mStateAnimator.setAnimationListener(mStateChangeAnimationListener);
    }

    /**
     * Builds the animation only when the animator has none, so it is reused until a resource or
     * link change calls clear(); the label is updated before starting.
     */
    private void startAnimate() {
        if (!mStateAnimator.hasAnimationData()) {
            initAnimator();
        }
        updateDoneButtonText();
        mStateAnimator.start();
    }

    /**
     * The link card is hidden even when no link is stored. Resources whose web link equals the
     * source URL are first collected into a separate list and then removed, because removing them
     * while iterating over getResources() would change the list being iterated.
     */
    private void removeLinkAndRelatedImages() {
        hideLinkLayout();
        if (!mAddCardData.hasSiteInfo()) return;

        List<Resource> removeResources = new ArrayList<Resource>();
        for (Resource resource : mAddCardData.getResources()) {
            if (mAddCardData.getSourceUrl().equals(resource.getWebLink())) {
                removeResources.add(resource);
            }
        }

        for (Resource resource : removeResources) {
            mAddCardData.removeResource(resource);
        }
        mAdapter.notifyDataSetChanged();

        mAddCardData.clearSiteInfo();

        mStateAnimator.clear();
        updateDoneButtonVisibility();
    }

    private void hideLinkLayout() {
        if (mAddedLinkView != null)
            mAddedLinkView.setVisibility(View.GONE);
    }

    /**
     * Keeps the title bold only while non-empty, copies it into the model and notifies subclasses;
     * it also recomputes the Done view, although the title does not decide it.
     */
    private TextWatcher mTitleWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(android.text.Editable s) {
            updateDoneButtonVisibility();

            if (mCardTitleEdit.length() > 0)
                mCardTitleEdit.setTypeface(Typeface.DEFAULT_BOLD);
            else
                mCardTitleEdit.setTypeface(Typeface.DEFAULT);

            mAddCardData.setTitle(mCardTitleEdit.getText().toString());
            onContentChanged();
        }
    };

    /**
     * Remembers the body's last line count so a layout pass is requested only when a line is added
     * or removed, not on every keystroke.
     */
    private TextWatcher mContentWatcher = new TextWatcher() {

        int lastLineCount = 0;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            int newLineCount = mCardContentEdit.getLineCount();
            if (lastLineCount != newLineCount) {
                mCardContentEdit.requestLayout();
                lastLineCount = newLineCount;
            }
        }

        @Override
        public void afterTextChanged(android.text.Editable s) {
            updateDoneButtonVisibility();

            mAddCardData.setContent(mCardContentEdit.getText().toString());
            onContentChanged();
        }
    };

    protected void onContentChanged() {
    }

    /**
     * Separate subscriber object, so bus registration can be tied to onStart and onStop; each
     * handler updates the model and views and then calls onContentChanged.
     */
    private final Object mEventDispatcher = new Object() {

        @Subscribe
        public void onCollectionSelected(PublishCollectionSelectEvent event) {
            updateSelectedCollections(event.mCollection, event.mIsSelected);
            onContentChanged();
        }

        @Subscribe
        public void onInterestsSelected(PublishInterestSelectEvent event) {
            List<CardJson.SimpleInterest> selectedInterests = event.selectedInterests;
            updateSelectedInterests(selectedInterests);
            onContentChanged();
        }

        @Subscribe
        public void onLanguageSelected(ChangePusblishLanguageEvent event) {
            updateSelectedLanguage(event.mLanguage);
            onContentChanged();
        }

        // The resource list is replaced only when the link brought at least one resource. The
        // source is always made visible again and the new site info stored, and the animator is
        // cleared because the grid and link card changed.
        @Subscribe
        public void onLinkSelected(LinkSelectedFinishEvent linkSelectedEvent) {
            if (linkSelectedEvent.resources != null && linkSelectedEvent.resources.size() > 0) {
                setResourceGridVisibility(View.VISIBLE);
                mAddCardData.setResources(linkSelectedEvent.resources);
                onContentChanged();
            }

            mAddCardData.setSourceVisible(true);
            mAddCardData.setSiteInfo(linkSelectedEvent.siteInfo);
            updateSiteInfoView();
            mAdapter.notifyDataSetChanged();

            mStateAnimator.clear();
            updateDoneButtonVisibility();
        }

        // The picker result replaces the entire resource list, which is why the photo button
        // passed the current resources when opening it; a null result changes nothing but still
        // clears the animator.
        @Subscribe
        public void onImageSelected(ImageSelectFinishEvent imageSelectFinishEvent) {
            ArrayList<Resource> selectedImagePaths = imageSelectFinishEvent.selectedImagePaths;
            if (selectedImagePaths != null) {
                setResourceGridVisibility(View.VISIBLE);
                mAddCardData.setResources(selectedImagePaths);
                mAdapter.notifyDataSetChanged();

                onContentChanged();
            }
            mStateAnimator.clear();
            updateDoneButtonVisibility();
        }

        // Builds a video resource from the event's thumbnail URL, video URL and provider. The grid
        // is shown even if addResourceIfNotContains rejects it for being the eleventh or a
        // duplicate.
        @Subscribe
        public void onVideoSelected(VideoSelectFinishEvent videoSelectFinishEvent) {
            setResourceGridVisibility(View.VISIBLE);
            Resource resource = new Resource(
                    Resource.Type.VIDEO,
                    Uri.parse(videoSelectFinishEvent.videoThumbnailUrl),
                    Uri.parse(videoSelectFinishEvent.videoUrl),
                    videoSelectFinishEvent.videoProvider);
            addResourceIfNotContains(resource);
            mAdapter.notifyDataSetChanged();
            onContentChanged();

            mStateAnimator.clear();
            updateDoneButtonVisibility();
        }

        // Stores whether the card should appear on the cover page; nothing on this screen displays
        // that flag.
        @Subscribe
        public void onShowOnCover(ShowOnCoverEvent event) {
            mAddCardData.setShowOnCoverPage(event.mIsShow);
            onContentChanged();
        }
    };
}
