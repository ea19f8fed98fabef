/*
 * Confirms, then blocks a user's comments. newInstance stores the username as the title and the
 * user id as an extra in the dialog arguments. onCreate reads the id back before any button can be
 * pressed. The positive button sends a comment block request through the shared LanretraService
 * and dismisses the dialog at once. A toast appears only if the request fails.
 */
package com.lanretra.application.user;

import android.content.Context;
import android.os.Bundle;

import com.android.volley.VolleyError;
import com.lanretra.android.R;
import com.lanretra.application.common.dialog.LanretraDialogFragment;
import com.lanretra.application.common.dialog.TwoButtonMessageDialogFragment;
import com.lanretra.application.json.UserBlockJson;
import com.lanretra.application.service.LanretraService;
import com.lanretra.custom_view.LanretraToast;
import com.lanretra.framework.network.APIResponseHandler;

/**
 * Asks before blocking a user's comments; the positive button sends the comment block request.
 */
public class UserCommentBlockDialog extends TwoButtonMessageDialogFragment {
    private static final String USER_ID = "user_id";
    /**
     * -1 only until onCreate parses the argument.
     */
    private int mUserId = -1;

    public static LanretraDialogFragment newInstance(Context context, String username, int userId) {
        Builder builder = new Builder();
        builder.title(username);
        builder.message(context.getString(R.string.block_this_user_comment));
        builder.positiveString(context.getString(R.string.block));
        builder.negativeString(context.getString(R.string.cancel));
        // The id travels as a string extra, so it survives the fragment being recreated.
        builder.appendExtraData(USER_ID, String.valueOf(userId));
        return builder.build();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog not built by newInstance has no such argument; getString then returns null and
        // parseInt throws.
        mUserId = Integer.parseInt(getArguments().getString(USER_ID));
    }

    @Override
    protected void onPositiveButtonClicked() {
        // The handler is built on the activity, and the request outlives the dialog dismissed
        // below.
        APIResponseHandler<UserBlockJson[]> handler = new APIResponseHandler<UserBlockJson[]>(getActivity()) {
            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                // By the time an error arrives the handler may have no context left, for example
                // after the activity is gone, so the toast is skipped.
                Context context = getContext();
                if (context != null) {
                    LanretraToast.show(context, context.getString(R.string.fail_to_connect_a_server));
                }
            }
        };
        // The request is sent through the service rather than the dialog, which is dismissed right
        // after.
        LanretraService.getLanretraService().request(
                BlockUserRequest.newBlockRequest(getActivity(), BlockTarget.comment, mUserId, true, handler));
        dismiss();
    }

    /**
     * The factory override makes the base builder fill in a UserCommentBlockDialog, so
     * newInstance's build() yields one.
     */
    public static class Builder extends TwoButtonMessageDialogFragment.Builder {
        @Override
        protected LanretraDialogFragment createLanretraDialogFragment() {
            return new UserCommentBlockDialog();
        }
    }
}
