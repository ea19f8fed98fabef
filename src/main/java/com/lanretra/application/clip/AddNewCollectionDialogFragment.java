/*
 * Shows a text-input dialog that creates a collection with the typed title. When the dialog is
 * opened with a card id, that card is clipped into the new collection in the same request. The
 * positive button builds the request through ClipCardRequest and hands it to the service. The
 * shared handler shows and hides loading through the event bus, appends the new collection to the
 * cached current user, posts CollectionCreated, then dismisses. mCreatingFlag blocks further taps
 * until a response or error arrives.
 */
package com.lanretra.application.clip;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.lanretra.android.R;
import com.lanretra.application.common.dialog.InputDialogFragment;
import com.lanretra.application.common.dialog.LanretraDialogFragment;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.events.activity_events.HideLoadingEvent;
import com.lanretra.application.events.activity_events.ShowLoadingEvent;
import com.lanretra.application.events.collection.CollectionCreated;
import com.lanretra.application.json.AuthJson;
import com.lanretra.application.json.CardJson;
import com.lanretra.application.json.CollectionJson;
import com.lanretra.application.service.ILanretraService;
import com.lanretra.application.service.LanretraService;
import com.lanretra.custom_view.LanretraToast;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.network.APIResponseHandler;

import org.holoeverywhere.util.ArrayUtils;

public class AddNewCollectionDialogFragment extends InputDialogFragment {
    /**
     * Set once a request is queued and cleared by the response and error callbacks; while it is
     * true, onPositiveButtonClicked ignores taps.
     */
    private boolean mCreatingFlag = false;

    private APIResponseHandler<CollectionJson> mClipCardHandler = new APIResponseHandler<CollectionJson>() { // 카드 클립 핸들러
        @Override
        public void onResponse(CollectionJson response) {
            LanretraEventBus.getInstance().postAsync(new HideLoadingEvent());
            // The collection object is built from the title, then its id and cover image are
            // filled from the server reply.
            CardJson.SimpleCollection newCollection = new CardJson.TempNewCollection(response.title);
            newCollection.id = response.id;
            newCollection.title = response.title;
            newCollection.image_url = response.cover_page_url;

            AuthJson user = LanretraInstanceData.getCurrentUser(getActivity());
            if (user != null) {
                // The user's collections array is replaced by one with the new collection appended
                // at the end.
                user.collections = ArrayUtils
                        .appendElement(CardJson.SimpleCollection.class, user.collections, newCollection);
                // CollectionCreated is posted only when a current user is cached; with no user,
                // nothing is posted.
                LanretraEventBus.getInstance().post(new CollectionCreated(newCollection));
            }

            // Cleared before dismissing so the flag is reset even when the fragment is already
            // detached. The reply can also come after the screen stopped.
            mCreatingFlag = false;
            // Allowing state loss lets the dialog close even when the reply arrives after the
            // activity saved its state, where a plain dismiss throws.
            if (isAdded()) {
                dismissAllowingStateLoss();
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            LanretraEventBus.getInstance().postAsync(new HideLoadingEvent());
            // Clearing the flag lets the user tap Create again to retry.
            mCreatingFlag = false;
            if (isAdded()) {
                LanretraToast.show(getActivity(), getString(R.string.fail_to_connect_a_server));
            }
        }

        @Override
        public void onReady() {
            LanretraEventBus.getInstance().postAsync(new ShowLoadingEvent(getString(R.string.create_a_new_collections)));
        }
    };

    /**
     * Supplies this dialog class as the fragment the inherited builder creates.
     */
    public static class Builder extends InputDialogFragment.Builder {
        @Override
        protected LanretraDialogFragment createLanretraDialogFragment() {
            return new AddNewCollectionDialogFragment();
        }
    }

    private static Builder getDefaultBuilder(Context context) {
        Builder builder = new Builder();
        builder.title(context.getString(R.string.create_a_new_collections));
        builder.inputHint(context.getString(R.string.type_in_collection_name));
        builder.positiveString(context.getString(R.string.create));
        builder.negativeString(context.getString(R.string.cancel));
        return builder;
    }

    public static LanretraDialogFragment newInstance(Context context) {
        return getDefaultBuilder(context).build();
    }

    public static LanretraDialogFragment newInstance(Context context, int cardId) {
        Builder builder = getDefaultBuilder(context);
        // The card id is stored as a string extra; its presence later switches the positive button
        // to the create-and-clip request.
        builder.appendExtraData(CARD_ID_ARG, String.valueOf(cardId));
        return builder.build();
    }

    private static final String CARD_ID_ARG = "card_id";

    @Override
    protected void onPositiveButtonClicked() {
        String title = getInputString();
        // TextUtils.isEmpty covers null as well, so a null or empty title and a tap during a
        // pending request both leave the dialog open.
        if (TextUtils.isEmpty(title) || mCreatingFlag) return;
        ILanretraService service = LanretraService.getLanretraService();

        boolean isFromCard = false;

        Bundle arg = getArguments();
        if (arg != null) {
            String cardIDString = arg.getString(CARD_ID_ARG);
            if (cardIDString != null) {
                isFromCard = true;
                int cardID = Integer.parseInt(cardIDString);
                service.request(ClipCardRequest.newRequest(getActivity(), cardID, title, true, mClipCardHandler));
            }
        }

        if (!isFromCard) {
            service.request(ClipCardRequest.newRequest(getActivity(), title, mClipCardHandler));
        }
        // Set after the request is queued; the handler's callbacks set it back to false.
        mCreatingFlag = true;
    }
}
