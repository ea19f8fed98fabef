/*
 * Offers an edit/delete menu for one card inside a fragment. Choosing edit posts
 * ShowEditCardEvent. Choosing delete opens a confirmation dialog whose positive button sends the
 * delete request. The request handler posts events that show and hide a loading overlay around the
 * call. On success it also navigates back and shows a toast, but only if the fragment is still
 * attached.
 */
package com.lanretra.application.card;

import android.app.Dialog;

import com.android.volley.VolleyError;
import com.lanretra.android.R;
import com.lanretra.application.common.LanretraFragment;
import com.lanretra.application.common.dialog.SingleChoiceDialogFragment;
import com.lanretra.application.common.dialog.TwoButtonMessageDialogFragment;
import com.lanretra.application.common.dialog.LanretraDialogFragment;
import com.lanretra.application.events.activity_events.BackPressedWithoutPropagationToFragmentEvent;
import com.lanretra.application.events.activity_events.HideLoadingEvent;
import com.lanretra.application.events.activity_events.ShowEditCardEvent;
import com.lanretra.application.events.activity_events.ShowLoadingEvent;
import com.lanretra.custom_view.LanretraToast;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.network.APIResponseHandler;

public class CardEditHelper {
    private final int mCardId;
    private LanretraFragment mFragment;

    public CardEditHelper(LanretraFragment fragment, int cardId) {
        mFragment = fragment;
        mCardId = cardId;
    }

    /**
     * Fragment.getString throws when the fragment is not attached. An empty string is returned
     * instead so dialogs and toasts can still be built.
     */
    private String getStringWithoutException(int resId) {
        try {
            return mFragment.getString(resId);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * onReady shows the loading overlay. Both onResponse and onErrorResponse hide it before the
     * isAdded check, so it is cleared even when the fragment has gone.
     */
    private void requestCardDelete() {
        CardDeleteRequest request = CardDeleteRequest.newRequest(mFragment.getActivity(), mCardId, new APIResponseHandler<Object>(mFragment.getActivity()) {
            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                LanretraEventBus.getInstance().post(new HideLoadingEvent());
                // The toast needs the fragment's activity, so it is skipped once the fragment is
                // detached.
                if (mFragment.isAdded()) {
                    LanretraToast.show(mFragment.getActivity(), getStringWithoutException(R.string.card_delete_fail));
                }
            }

            @Override
            public void onReady() {
                super.onReady();
                LanretraEventBus.getInstance().post(new ShowLoadingEvent(getStringWithoutException(R.string.loading)));
            }

            @Override
            public void onResponse(Object response) {
                super.onResponse(response);
                LanretraEventBus.getInstance().post(new HideLoadingEvent());
                if (mFragment.isAdded()) {
                    // Posts a back event that is not passed on to fragments, then shows the
                    // success toast.
                    LanretraEventBus.getInstance().post(new BackPressedWithoutPropagationToFragmentEvent());
                    LanretraToast.show(mFragment.getActivity(), getStringWithoutException(R.string.card_delete_success));
                }
            }
        });
        mFragment.getLanretraService().request(request);
    }

    private void showDeleteCardDialog() {
        TwoButtonMessageDialogFragment.Builder builder = new TwoButtonMessageDialogFragment.Builder();
        builder.title(getStringWithoutException(R.string.card_delete_warning_message));
        builder.negativeString(getStringWithoutException(R.string.cancel));
        builder.positive(getStringWithoutException(R.string.ok), new LanretraDialogFragment.OnClickListener() {
            @Override
            public void onClick(LanretraDialogFragment dialog) {
                // The confirmation dialog is dismissed before the request starts.
                dialog.dismiss();
                requestCardDelete();
            }
        });
        builder.build().show(mFragment.getFragmentManager(), "card delete");
    }

    public void showCardEditDeleteDialog() {
        SingleChoiceDialogFragment.Builder builder = new SingleChoiceDialogFragment.Builder();
        builder.items(getStringWithoutException(R.string.edit_card), getStringWithoutException(R.string.delete_card));
        builder.itemClickListener(new SingleChoiceDialogFragment.OnItemSelectListener() {
            @Override
            public void onItemSelected(Dialog dialog, int index) {
                // The index follows the items order above: 0 is edit, 1 is delete. Any other index
                // only dismisses the dialog.
                switch (index) {
                    case 0:
                        LanretraEventBus.getInstance().post(new ShowEditCardEvent(mCardId));
                        break;
                    case 1:
                        showDeleteCardDialog();
                        break;
                }

                dialog.dismiss();
            }
        });
        builder.build().show(mFragment.getFragmentManager(), "edit");
    }
}
