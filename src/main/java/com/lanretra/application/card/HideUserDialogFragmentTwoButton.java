/*
 * A two-button confirmation dialog that blocks or unblocks a user for the feed target, depending
 * on a flag in the fragment arguments. newInstance stores the user id and the flag as strings, and
 * onCreate parses them back into fields. The positive button sends a BlockUserRequest and changes
 * the local block state at once. mHideUserHandler then shows a loading indicator and dismisses the
 * dialog on a reply; on an error it restores the previous state and shows a toast. A
 * LoadingCanceledEvent arriving through the event bus closes the dialog.
 */
package com.lanretra.application.card;

import android.content.Context;
import android.os.Bundle;

import com.android.volley.VolleyError;
import com.squareup.otto.Subscribe;
import com.lanretra.android.R;
import com.lanretra.application.common.dialog.TwoButtonMessageDialogFragment;
import com.lanretra.application.common.dialog.LanretraDialogFragment;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.events.activity_events.HideLoadingEvent;
import com.lanretra.application.events.activity_events.LoadingCanceledEvent;
import com.lanretra.application.events.activity_events.ShowLoadingEvent;
import com.lanretra.application.json.UserBlockJson;
import com.lanretra.application.service.LanretraService;
import com.lanretra.application.user.BlockTarget;
import com.lanretra.application.user.BlockUserRequest;
import com.lanretra.custom_view.LanretraToast;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.network.APIResponseHandler;

public class HideUserDialogFragmentTwoButton extends TwoButtonMessageDialogFragment {
    private static final String HIDE = "hide";
    private static final String USER_ID = "user_id";
    /**
     * mHide starts as true and mUserId as -1 until onCreate reads the arguments.
     */
    private boolean mHide = true;
    private boolean mHidingFlag = false; // 이미 hide 또는 unhide를 요청한 상태인지 여부를 나타냄
    private int mUserId = -1;
    /**
     * Callbacks can arrive after the fragment is detached, so calls that need an activity are
     * guarded with isAdded; the event bus posts are not.
     */
    private final APIResponseHandler mHideUserHandler = new APIResponseHandler<UserBlockJson[]>() {
        @Override
        public void onErrorResponse(VolleyError error) {
            LanretraEventBus.getInstance().postAsync(new HideLoadingEvent());
            if (isAdded()) {
                LanretraToast.show(getActivity(), getString(R.string.fail_to_connect_a_server));
            }
            // Reverts the change made in onPositiveButtonClicked by setting the opposite of the
            // requested state; clearing the flag lets a later attempt show the loading indicator
            // again.
            LanretraInstanceData.setUserBlock(BlockTarget.feed, !mHide, mUserId);
            mHidingFlag = false;
        }

        @Override
        public void onReady() {
            // While a request is outstanding the flag stops further onReady calls from posting
            // another ShowLoadingEvent; the message text matches the direction, hide or unhide.
            if (!mHidingFlag) {
                if (mHide)
                    LanretraEventBus.getInstance().postAsync(new ShowLoadingEvent(getString(R.string.hide_loading)));
                else
                    LanretraEventBus.getInstance().postAsync(new ShowLoadingEvent(getString(R.string.unhide_loading)));
            }
            mHidingFlag = true;
        }

        @Override
        public void onResponse(UserBlockJson[] response) {
            LanretraEventBus.getInstance().postAsync(new HideLoadingEvent());
            mHidingFlag = false;
            // The reply can come after the screen stopped or the dialog is gone.
            if (isAdded()) {
                dismissAllowingStateLoss();
            }
        }
    };

    /**
     * Private, so instances come only from Builder, which newInstance uses to attach the arguments
     * onCreate requires.
     */
    private HideUserDialogFragmentTwoButton() {
    }

    public static LanretraDialogFragment newInstance(Context context, int userId, boolean hide) {
        Builder builder = new Builder();
        // The message is formatted with LanretraInstanceData.getCurrentUsername. The id and flag
        // are stored as strings, for example "42" and "true".
        builder.message(context.getString((hide ? R.string.hide_a_user : R.string.unhide_a_user), LanretraInstanceData.getCurrentUsername(context)));
        builder.positiveString(context.getString(hide ? R.string.hide : R.string.unhide));
        builder.negativeString(context.getString(R.string.cancel));
        builder.appendExtraData(USER_ID, String.valueOf(userId));
        builder.appendExtraData(HIDE, String.valueOf(hide));
        return builder.build();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // The arguments must be present: Integer.parseInt throws on a missing or non-numeric id,
        // while Boolean.parseBoolean treats anything but "true" in any case as false.
        mUserId = Integer.parseInt(arguments.getString(USER_ID));
        mHide = Boolean.parseBoolean(arguments.getString(HIDE));
    }

    @Subscribe
    public void onLoadingCanceled(LoadingCanceledEvent event) {
        // Closes the dialog whenever a LoadingCanceledEvent is delivered to this subscriber.
        dismiss();
    }

    @Override
    protected void onPositiveButtonClicked() {
        final BlockUserRequest blockUserRequest =
                BlockUserRequest.newBlockRequest(getActivity(), BlockTarget.feed, mUserId, mHide, mHideUserHandler);
        LanretraService.getLanretraService().request(blockUserRequest);
        // 기존 상태를 변경해서 다시 반영 - 기존에 hide 유저로 되어있었다면, hide에 대한 리퀘스트가 날아갔으므로 재변경 시킨다.
        LanretraInstanceData.setUserBlock(BlockTarget.feed, mHide, mUserId);
    }

    public static class Builder extends TwoButtonMessageDialogFragment.Builder {
        @Override
        protected LanretraDialogFragment createLanretraDialogFragment() {
            return new HideUserDialogFragmentTwoButton();
        }
    }
}
