/*
 * Fills the writing form from the cached card, then asks the server for the card's collections and
 * cover flag once the activity exists. mCardId is set only in initAddCardData, and
 * onActivityCreated and postCard both read it, so they rely on that method having run first.
 * Deleting a resource that has a server id records it in mAddCardData so the edit can remove it
 * there. Posting hands the form's data to a service and leaves the screen at once through the
 * event bus, without waiting for the server.
 */
package com.lanretra.application.add_card;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.actionbarsherlock.app.ActionBar;
import com.lanretra.android.R;
import com.lanretra.application.common.collection.CardCollectionRequest;
import com.lanretra.application.common.dialog.LanretraDialogFragment;
import com.lanretra.application.common.dialog.LanretraTwoButtonDialogFragment;
import com.lanretra.application.data.AddCardData;
import com.lanretra.application.data.Resource;
import com.lanretra.application.data_provider.LanguageProvider;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.events.activity_events.BackPressedWithoutPropagationToFragmentEvent;
import com.lanretra.application.json.CardCollectionJson;
import com.lanretra.application.json.CardJson;
import com.lanretra.application.json.CollectionJson;
import com.lanretra.application.json.SiteInfoJson;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.network.APIResponseHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The writing form filled with an existing card (the one "card_id" names, as the card screen
 * cached it). Resources already on the server that are removed are sent as deleted; the edit is
 * uploaded by AddCardService.
 */
public class EditCardFragment extends AbsWritingFormFragment {
    private int mCardId;

    @Override
    protected AddCardData initAddCardData() {
        // If the arguments hold no "card_id", getInt returns 0, and that 0 is what the request and
        // the upload then use.
        mCardId = getArguments().getInt("card_id");
        AddCardData addCardData = new AddCardData();
        CardJson card = LanretraProvider.getCard(mCardId);
        // With no cached card the form starts empty, but mCardId is still kept, so the collections
        // request and the edit still target that id.
        if (card == null) return addCardData;

        addCardData.setTitle(card.title);
        addCardData.setContent(card.content);
        // The server sends the source only when it is shown.
        if (!TextUtils.isEmpty(card.source_url)) {
            addCardData.setSiteInfo(new SiteInfoJson(card.source_url, card.source_title, card.source_description));
            addCardData.setSourceVisible(true);
        }
        if (card.resources != null) {
            for (int i = 0; i < card.resources.length; i++) {
                // Each resource is built with its index in the server's array, so the form keeps
                // the server's order.
                addCardData.addResource(Resource.fromResourcesJson(i, card.resources[i]));
            }
        }
        addCardData.setLanguage(LanguageProvider.getInstance().getLanguage(card.language_code));
        if (card.parties != null) {
            // Arrays.asList wraps card.parties in a fixed-size list backed by that array.
            addCardData.setInterests(Arrays.asList(card.parties));
        }
        return addCardData;
    }

    /**
     * The card's collections and cover flag are the user's own, so they are asked for.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getLanretraService().request(CardCollectionRequest.newRequest(getActivity(), mCardId, new APIResponseHandler<CardCollectionJson>() {
            @Override
            public void onResponse(CardCollectionJson response) {
                // The answer can arrive after the fragment is detached, and an empty answer has
                // nothing to apply; in both cases the form is left unchanged.
                if (!isAdded() || response == null) return;
                // Only the id and title of each CollectionJson are carried into the
                // SimpleCollection entries the form holds.
                List<CardJson.SimpleCollection> collections = new ArrayList<CardJson.SimpleCollection>();
                for (CollectionJson collectionJson : response.collections) {
                    CardJson.SimpleCollection collection = new CardJson.SimpleCollection();
                    collection.id = collectionJson.id;
                    collection.title = collectionJson.title;
                    collections.add(collection);
                }
                mAddCardData.setShowOnCoverPage(response.cover_page);
                updateSelectedCollections(collections);
                // The selected collections have just changed, so whether the done button shows is
                // worked out again.
                updateDoneButtonVisibility();
            }
        }));
    }

    @Override
    protected void onInitActionBar(ActionBar actionBar) {
        super.onInitActionBar(actionBar);
        actionBar.setTitle(getString(R.string.edit_card));
    }

    @Override
    public void onResourceDeleted(Resource resource) {
        // A resource with a server id is removed on the server only when sent as deleted.
        if (resource.getId() > 0) {
            // An id of 0 or less means there is no server copy to remove, so only the list change
            // made by the parent applies.
            mAddCardData.addDeletedResource(resource);
        }
        // The deleted record is made before the parent handles the deletion.
        super.onResourceDeleted(resource);
    }

    @Override
    protected LanretraDialogFragment getExitDialog(LanretraTwoButtonDialogFragment.Builder builder) {
        builder.title(getStringWithoutException(R.string.discard_your_changes));
        builder.positive(getStringWithoutException(R.string.discard), new LanretraDialogFragment.OnClickListener() {
            @Override
            public void onClick(LanretraDialogFragment dialogFragment) {
                dialogFragment.dismiss();
                // After the dialog is dismissed, the screen is left through the event that does
                // not pass the back press to this fragment.
                LanretraEventBus.getInstance().post(new BackPressedWithoutPropagationToFragmentEvent());
            }
        });
        builder.negative(getStringWithoutException(R.string.cancel), new LanretraDialogFragment.OnClickListener() {
            @Override
            public void onClick(LanretraDialogFragment dialogFragment) {
                dialogFragment.dismiss();
            }
        });
        return builder.build();
    }

    @Override
    protected String getViewName() {
        return "Edit_Card";
    }

    @Override
    protected void postCard() {
        // The intent carries both the edited data and mCardId. Because AddCardService does the
        // upload, the screen closes right away instead of waiting for the server.
        Intent intent = AddCardService.createEditIntent(getActivity(), mAddCardData, mCardId);
        getActivity().startService(intent);
        LanretraEventBus.getInstance().post(new BackPressedWithoutPropagationToFragmentEvent());
    }
}
