/*
 * Shows an input dialog for renaming a collection and sends the typed title as a request, with the
 * collection id stored as a string in the dialog's extra data. The positive button and the
 * keyboard's done action take the same path. A flag blocks new requests while one is in flight,
 * and the fragment's own handler clears it. That handler shows and hides a loading indicator,
 * toasts on failure and dismisses the dialog on success.
 */
package com.lanretra.application.collection.edit;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.lanretra.android.R;
import com.lanretra.application.common.dialog.InputDialogFragment;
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

public class EditCollectionDialogFragment extends InputDialogFragment {
    private static final String COLLECTION_ID_ARG = "collection_id";
    /**
     * True from when a request is queued until its response or error arrives;
     * onPositiveButtonClicked checks it to drop repeated presses.
     */
    private boolean mEditingFlag = false;

    private final APIResponseHandler<CollectionJson> mEditCollectionHandler;

    public EditCollectionDialogFragment() {
        // One handler per dialog instance; it refers back to this fragment for strings, the
        // activity and dismissal.
        mEditCollectionHandler = new APIResponseHandler<CollectionJson>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LanretraEventBus.getInstance().postAsync(new HideLoadingEvent());
                mEditingFlag = false;
                // The error can arrive after the dialog was detached, and getActivity and
                // getString need it attached.
                if (EditCollectionDialogFragment.this.isAdded()) {
                    LanretraToast.show(getActivity(), getString(R.string.fail_to_connect_a_server));
                }
            }

            @Override
            public void onReady() {
                // Unlike the delete dialog, this posts the loading event on every onReady without
                // checking the flag.
                LanretraEventBus.getInstance().postAsync(new ShowLoadingEvent(getString(R.string.edit_collection_title)));
            }

            @Override
            public void onResponse(CollectionJson response) {
                LanretraEventBus.getInstance().postAsync(new HideLoadingEvent());
                mEditingFlag = false;
                // Closes the dialog only on success, so a failed rename keeps the typed title for
                // another try. The reply can come after the screen stopped or the dialog is gone.
                if (EditCollectionDialogFragment.this.isAdded()) {
                    dismissAllowingStateLoss();
                }
            }
        };
    }

    @Override
    protected void onIMEActionDone() {
        // The keyboard's done action runs the same path as the positive button, including its
        // empty and in-flight checks.
        performPositiveButton();
    }

    @Override
    protected void onPositiveButtonClicked() {
        String collectionTitle = getInputString();

        // Sends only if the title is non-empty and no edit is in flight; for example an empty
        // input or a second press before the reply does nothing.
        if (!(TextUtils.isEmpty(collectionTitle) || mEditingFlag)) {
            ILanretraService service = LanretraService.getLanretraService();
            service.request(
                    EditCollectionRequest.newRequest(
                            getActivity(),
                            Integer.parseInt(getArguments().getString(COLLECTION_ID_ARG)),
                            collectionTitle,
                            mEditCollectionHandler));

            // Set right after queuing, so a double press before onReady is still blocked.
            mEditingFlag = true;
            LanretraGoogleAnalyticsHelper.sendEvent(LanretraGoogleAnalyticsHelper.EventCategory.AndroidUserAction,
                    LanretraGoogleAnalyticsHelper.EventAction.ButtonPressOneTime,
                    LanretraGoogleAnalyticsHelper.EventName.CollectionEdit);
        }
    }

    public static LanretraDialogFragment newInstance(Context context, int collectionId, String collectionTitle) {
        Builder builder = new Builder();
        builder.title(context.getString(R.string.edit_collection_title));
        builder.inputHint(context.getString(R.string.type_in_collection_name));
        builder.inputString(collectionTitle);
        builder.positiveString(context.getString(R.string.save));
        builder.negativeString(context.getString(R.string.cancel));
        // The base builder's extra data holds strings, hence String.valueOf; the int is restored
        // in onPositiveButtonClicked.
        builder.appendExtraData(COLLECTION_ID_ARG, String.valueOf(collectionId));
        return builder.build();
    }

    public static class Builder extends InputDialogFragment.Builder {

        @Override
        public LanretraDialogFragment createLanretraDialogFragment() {
            // Lets the inherited build() create this subclass so the rename logic runs.
            return new EditCollectionDialogFragment();
        }
    }

}
