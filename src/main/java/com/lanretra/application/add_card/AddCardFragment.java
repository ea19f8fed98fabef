/*
 * Drives the form for writing a new card on top of the shared writing-form base. It seeds the form
 * from the current draft store, then from legacy saved fields, and otherwise starts empty,
 * dropping attached content that no longer resolves. Every content change schedules a delayed
 * background save through SaveDraftHelper. Discarding a draft first cancels that helper so no
 * later save can bring it back. Posting hands the data to AddCardService as a draft upload and
 * closes the screen. A one-time how-to dialog is shown the first time the form is opened.
 */
package com.lanretra.application.add_card;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.tagmanager.Container;
import com.google.tagmanager.ContainerOpener;
import com.lanretra.android.R;
import com.lanretra.application.LanretraApplication;
import com.lanretra.application.add_card.helper.AddCardDataSaver;
import com.lanretra.application.common.LanretraUrl;
import com.lanretra.application.common.dialog.OneButtonMessageDialogFragment;
import com.lanretra.application.common.dialog.LanretraDialogFragment;
import com.lanretra.application.common.dialog.LanretraTwoButtonDialogFragment;
import com.lanretra.application.data.AddCardData;
import com.lanretra.application.data.Resource;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.data_provider.LanretraPreference;
import com.lanretra.application.events.activity_events.BackPressedWithoutPropagationToFragmentEvent;
import com.lanretra.application.events.activity_events.ShowCardEvent;
import com.lanretra.application.events.activity_events.ShowFragmentEvent;
import com.lanretra.application.events.activity_events.ShowWebViewEvent;
import com.lanretra.application.helper.TagManagerContainer;
import com.lanretra.application.helper.LanretraGoogleAnalyticsHelper;
import com.lanretra.application.json.PostCardJson;
import com.lanretra.application.json.SiteInfoJson;
import com.lanretra.framework.BackgroundHandler;
import com.lanretra.framework.LanretraEventBus;

import java.util.ArrayList;

public class AddCardFragment extends AbsWritingFormFragment {
    private final SaveDraftHelper mSaveDraftHelper = new SaveDraftHelper();

    /**
     * Rebuilds form data from the older per-field saved values and returns null when nothing was
     * saved. The source site info and its visibility are restored only when a source URL exists.
     * Saved resources whose content can no longer be found are left out.
     */
    private AddCardData initBySavedDataDeprecated() {
        if (!AddCardDataSaver.hasSavedUserContents(getActivity())) return null;

        PostCardJson postJson = AddCardDataSaver.getPostCardJson(getActivity());
        AddCardData addCardData = new AddCardData();
        addCardData.setTitle(postJson.title);
        addCardData.setContent(postJson.content);

        if (!TextUtils.isEmpty(postJson.source_url)) {
            SiteInfoJson siteInfoJson =
                new SiteInfoJson(postJson.source_url, postJson.title, postJson.source_description);
            addCardData.setSiteInfo(siteInfoJson);
            addCardData.setSourceVisible(postJson.source_visible);
        }

        ArrayList<Resource> resources = AddCardDataSaver.getResources(getActivity());
        if (resources != null) {
            for (Resource resource : resources) {
                if (isExistResource(resource)) addCardData.addResource(resource);
            }
        }

        addCardData.setLanguage(AddCardDataSaver.getLanguage(getActivity()));
        addCardData.setCollections(AddCardDataSaver.getCollections(getActivity()));
        addCardData.setInterests(AddCardDataSaver.getInterests(getActivity()));
        addCardData.setShowOnCoverPage(AddCardDataSaver.isShowOnCover(getActivity()));

        return addCardData;
    }

    /**
     * A null resource counts as missing. A content URI counts as present only when its query
     * returns exactly one row; a deleted gallery item, for example, gives zero rows and returns
     * false. Any other scheme, such as file or http, is assumed present without a check.
     */
    private boolean isExistResource(Resource resource) {
        if (resource == null) return false;
        Uri uri = resource.getSourceUri();
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            Cursor cursor = getActivity().managedQuery(uri, null, null, null, null);
            if (cursor != null && cursor.getCount() == 1) return true;
            else return false;
        }
        return true;
    }

    private void removeNotFoundedResources(AddCardData data) {
        // iterate data by new list because of prevent ConcurrentModificationException
        for (Resource resource : new ArrayList<Resource>(data.getResources())) {
            if (!isExistResource(resource)) data.removeResource(resource);
        }
    }

    private void showHowToAddACardDialog() {
        OneButtonMessageDialogFragment.Builder builder = new OneButtonMessageDialogFragment.Builder();
        // The title string is formatted with the current username as its argument.
        builder.title(getStringWithoutException(R.string.how_to_add_a_card_title,
            LanretraInstanceData.getCurrentUsername(getActivity())));
        builder.message(getString(R.string.how_to_add_a_card_message));
        builder.button(getString(R.string.how_to_add_a_card_button), new LanretraDialogFragment.OnClickListener() {
            @Override
            public void onClick(LanretraDialogFragment dialogFragment) {
                dialogFragment.dismiss();
                // The link target is read from the tag manager container when the button is
                // pressed. A link that parses as a card URL opens that card in the app; any other
                // value is opened in a web view.
                TagManagerContainer.open(getActivity(), new ContainerOpener.Notifier() {
                    @Override
                    public void containerAvailable(Container container) {
                        String value = container.getString("how_to_add_a_card_link");

                        LanretraUrl lanretraUrl = LanretraUrl.parse(value);
                        if (lanretraUrl.getSourceType() == LanretraUrl.Type.CARD) {
                            LanretraEventBus.getInstance().post(new ShowCardEvent(lanretraUrl.getSourceIdNum(), ShowFragmentEvent.Type.ADD));
                        } else {
                            LanretraEventBus.getInstance().post(new ShowWebViewEvent(value));
                        }
                    }
                });
            }
        });

        LanretraDialogFragment dialog = builder.build();
        // Not cancelable, so the user can only leave the dialog through its button, which opens
        // the how-to link.
        dialog.setCancelable(false);
        dialog.show(getFragmentManager(), "Add Card Congratulation");
    }

    @Override
    protected LanretraDialogFragment getExitDialog(LanretraTwoButtonDialogFragment.Builder builder) {
        builder.title(getStringWithoutException(R.string.save_this_as_a_draft));
        // Keeping the draft only closes the screen and logs the choice; the form has already been
        // saving through SaveDraftHelper.
        builder.positive(getStringWithoutException(R.string.draft_save), new LanretraDialogFragment.OnClickListener() {
            @Override
            public void onClick(LanretraDialogFragment lanretraDialogFragment) {
                lanretraDialogFragment.dismiss();
                LanretraEventBus.getInstance().post(new BackPressedWithoutPropagationToFragmentEvent());
                LanretraGoogleAnalyticsHelper.sendEvent(LanretraGoogleAnalyticsHelper.EventCategory.AndroidWriteNewCard,
                    LanretraGoogleAnalyticsHelper.EventAction.PopupShow,
                    LanretraGoogleAnalyticsHelper.EventName.SaveDraftPopupYes);
            }
        });
        builder.negative(getStringWithoutException(R.string.discard), new LanretraDialogFragment.OnClickListener() {
            @Override
            public void onClick(LanretraDialogFragment lanretraDialogFragment) {
                lanretraDialogFragment.dismiss();
                // The helper is cancelled before clearing, so a delayed save that is still pending
                // cannot write the discarded draft back after the clear. The clear runs on the
                // background handler with the application context, because the fragment may be
                // gone by then.
                mSaveDraftHelper.cancel();
                LanretraEventBus.getInstance().post(new BackPressedWithoutPropagationToFragmentEvent());
                BackgroundHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        AddCardDataSaver.clear(LanretraApplication.getContext(), true);
                    }
                });

                LanretraGoogleAnalyticsHelper.sendEvent(LanretraGoogleAnalyticsHelper.EventCategory.AndroidWriteNewCard,
                    LanretraGoogleAnalyticsHelper.EventAction.PopupShow,
                    LanretraGoogleAnalyticsHelper.EventName.SaveDraftPopupNo);
            }
        });
        return builder.build();
    }

    @Override
    protected String getViewName() {
        return "Add_Card";
    }

    @Override
    protected AddCardData initAddCardData () {
        AddCardData addCardData = null;
        AddCardDataSaver.init();

        addCardData = AddCardDataSaver.getAddCardDraftData(getActivity());
        if (addCardData != null) {
            removeNotFoundedResources(addCardData);
        } else {
            addCardData = initBySavedDataDeprecated();
        }

        if (addCardData == null) {
            addCardData = new AddCardData();
        }

        return addCardData;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The flag is set right after the dialog is shown, so it appears only once even if the
        // user never presses its button.
        if (!LanretraPreference.hasShownHowToAddACard(getActivity())) {
            showHowToAddACardDialog();
            LanretraPreference.setHasShownHowToAddACard(getActivity(), true);
        }
    }

    @Override
    protected void onContentChanged() {
        super.onContentChanged();
        // Each change hands the current form data to the helper, which saves it later in the
        // background.
        mSaveDraftHelper.saveData(mAddCardData);
    }

    @Override
    protected void postCard() {
        // The intent carries a JSON copy of the form data and marks it as a draft, so the service
        // mirrors upload progress into draft storage.
        Intent intent = AddCardService.createDraftIntent(getActivity(), mAddCardData);
        // Cancelling first means no pending autosave from the form writes to draft storage after
        // the service has taken it over.
        mSaveDraftHelper.cancel();
        getActivity().startService(intent);

        LanretraEventBus.getInstance().post(new BackPressedWithoutPropagationToFragmentEvent());
    }

    /**
     * Schedules at most one pending save at a time. Once cancel is called, no pending or later
     * save is written, because mCancel is never reset.
     */
    private static class SaveDraftHelper {
        private boolean mCancel = false;
        private boolean mInSaveDraft = false;
        private AddCardData mData;

        public void cancel() {
            mCancel = true;
        }

        public void saveData(AddCardData data) {
            mData = data;
            saveIfNeeded();
        }

        // Coalesces changes into one delayed save of the latest data
        public void saveIfNeeded() {
            if (mInSaveDraft) return;

            // A save is already pending while this flag is true, so later changes only replace
            // mData. For example, edits at 0 s, 1 s and 3 s give one save at about 5 s, holding
            // the 3 s data.
            mInSaveDraft = true;
            BackgroundHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The flag is cleared before saving, so a change made after this point
                    // schedules a new save.
                    mInSaveDraft = false;
                    if (!mCancel) AddCardDataSaver.save(LanretraApplication.getContext(), mData);
                }
            }, 5000);
        }
    }
}
