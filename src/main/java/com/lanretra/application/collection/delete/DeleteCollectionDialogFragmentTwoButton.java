/*
 * Shows a two-button confirmation for deleting one collection and, when the positive button is
 * pressed, sends a DELETE request for the collection id stored in the fragment's arguments.
 * newInstance picks the wording from whether the collection has contents, and the nested Builder
 * writes the id into the argument bundle that onCreate reads back. The fragment's own response
 * handler shows and hides a loading indicator through the event bus, toasts on failure and
 * dismisses the dialog on success. That handler is handed to DeleteCollectionRequest, which passes
 * it into a DeleteCollectionResponseHandler.
 */
package com.lanretra.application.collection.delete;

import android.content.Context;
import android.os.Bundle;

import com.android.volley.VolleyError;
import com.lanretra.android.R;
import com.lanretra.application.common.dialog.TwoButtonMessageDialogFragment;
import com.lanretra.application.common.dialog.LanretraDialogFragment;
import com.lanretra.application.events.activity_events.HideLoadingEvent;
import com.lanretra.application.events.activity_events.ShowLoadingEvent;
import com.lanretra.application.helper.LanretraGoogleAnalyticsHelper;
import com.lanretra.application.json.CollectionJson;
import com.lanretra.application.service.ILanretraService;
import com.lanretra.application.service.LanretraService;
import com.lanretra.custom_view.LanretraToast;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.network.APIResponseHandler;

public class DeleteCollectionDialogFragmentTwoButton extends TwoButtonMessageDialogFragment {
    /**
     * Argument key shared by Builder.createBundle, which writes the id, and onCreate, which reads
     * it back.
     */
    private static final String COLLECTION_ID = "collection_id";
    /**
     * Set in onReady and cleared on response or error; here it only keeps the loading event from
     * being posted twice while one delete is in flight.
     */
    private boolean mDeletingFlag = false;
    private final APIResponseHandler<CollectionJson> mDeleteCollectionHandler;
    /**
     * Stays -1 until onCreate copies the id from the arguments.
     */
    private int mCollectionId = -1;

    public DeleteCollectionDialogFragmentTwoButton() {
        // Built in the constructor so each dialog instance owns one handler, which refers back to
        // this fragment through getActivity, getString and isAdded.
        mDeleteCollectionHandler = new APIResponseHandler<CollectionJson>() {

            @Override
            public void onErrorResponse(VolleyError error) {
                LanretraEventBus.getInstance().postAsync(new HideLoadingEvent());
                mDeletingFlag = false;
                // getActivity and getString need an attached fragment, and the error can arrive
                // after the dialog was closed or the screen left.
                if (isAdded()) {
                    LanretraToast.show(getActivity(), getString(R.string.fail_to_connect_a_server));
                }
            }

            @Override
            public void onReady() {
                // Posts ShowLoadingEvent only on the first onReady of a delete, so a repeated
                // onReady does not stack loading indicators.
                if(!mDeletingFlag) {
                    LanretraEventBus.getInstance().postAsync(new ShowLoadingEvent(getString(R.string.delete_collection)));
                }
                mDeletingFlag = true;
            }

            @Override
            public void onResponse(CollectionJson response) {
                LanretraEventBus.getInstance().postAsync(new HideLoadingEvent());
                mDeletingFlag = false;
                // The dialog closes only on success; after an error it stays open so the user can
                // retry or cancel. The reply can come after the screen stopped or the dialog is gone.
                if (isAdded()) {
                    dismissAllowingStateLoss();
                }
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Arguments come from Builder.createBundle; Bundle.getInt yields 0 if the key is absent.
        mCollectionId = args.getInt(COLLECTION_ID);
    }

    @Override
    protected void onPositiveButtonClicked() {
        ILanretraService service = LanretraService.getLanretraService();
        // The activity supplies the context for the URL and local-data handler that
        // DeleteCollectionRequest builds around mDeleteCollectionHandler.
        service.request(DeleteCollectionRequest.newRequest(getActivity(), mCollectionId, mDeleteCollectionHandler));
        LanretraGoogleAnalyticsHelper.sendEvent(LanretraGoogleAnalyticsHelper.EventCategory.AndroidUserAction,
                LanretraGoogleAnalyticsHelper.EventAction.ButtonPressOneTime,
                LanretraGoogleAnalyticsHelper.EventName.CollectionDelete);
    }

    public static LanretraDialogFragment newInstance(Context context, int collectionId, boolean containsContents) {
        Builder builder = new Builder();
        // With contents the dialog gets a warning message and a "delete all" button; an empty
        // collection gets only a short title and a plain delete button.
        if(containsContents) {
            builder.title(context.getString(R.string.delete_collection_with_contents));
            builder.message(context.getString(R.string.delete_collection_with_contents_message));
            builder.positiveString(context.getString(R.string.delete_all));
        } else {
            builder.title(context.getString(R.string.delete_collection_q));
            builder.positiveString(context.getString(R.string.delete));
        }
        builder.negativeString(context.getString(R.string.cancel));
        builder.collectionId(collectionId);
        return builder.build();
    }

    public static class Builder extends TwoButtonMessageDialogFragment.Builder {
        private int mCollectionId;

        public Builder collectionId(int collectionId) {
            mCollectionId = collectionId;
            return this;
        }

        @Override
        protected Bundle createBundle() {
            Bundle bundle = super.createBundle();
            bundle.putInt(COLLECTION_ID, mCollectionId);
            return bundle;
        }

        @Override
        protected LanretraDialogFragment createLanretraDialogFragment() {
            // Lets the inherited build() create this subclass instead of the plain two-button
            // dialog.
            return new DeleteCollectionDialogFragmentTwoButton();
        }
    }
}
