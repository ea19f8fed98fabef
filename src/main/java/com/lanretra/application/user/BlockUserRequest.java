/*
 * Builds the block and unblock call to the users API, choosing the HTTP method from one flag. The
 * response handler stores the returned block list in LanretraInstanceData first and only then
 * passes the response on to the caller's handler.
 */
package com.lanretra.application.user;

import android.content.Context;

import com.lanretra.application.common.network.APIURLBuilder;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.json.UserBlockJson;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.DefaultAPIRequest;

import java.util.Locale;

/**
 * Blocks (POST) or unblocks (DELETE) one user for one target. The server answers with every block
 * the signed-in user holds, which replaces the local block list before the caller's handler runs.
 */
public class BlockUserRequest extends DefaultAPIRequest<UserBlockJson[]> {

    /**
     * Private, so newBlockRequest is the only way to build one.
     */
    private BlockUserRequest(int method, String url, APIResponseHandler<UserBlockJson[]> handler) {
        super(method, url, UserBlockJson[].class, handler);
    }

    public static BlockUserRequest newBlockRequest(Context context, BlockTarget target, int userId, boolean block,
                                                   APIResponseHandler<UserBlockJson[]> handler) {
        APIURLBuilder builder = new APIURLBuilder(context);
        // Locale.US keeps the user id in ASCII digits whatever the device language.
        builder.path(String.format(Locale.US, "/api/users/%d/blocks", userId));
        // The query parameter carries the enum constant's name as written in BlockTarget.
        builder.appendParam("target", target.name());

        APIResponseHandler<UserBlockJson[]> responseHandler = new APIResponseHandler<UserBlockJson[]>(context, handler) {
            @Override
            public void onResponse(UserBlockJson[] response) {
                // A null response leaves the stored block list as it was.
                if (response != null) {
                    LanretraInstanceData.setBlockedUser(response);
                }
                // Called after the store, so the caller's handler already sees the new block list.
                super.onResponse(response);
            }
        };

        // true posts a block, false deletes it, on the same URL.
        return new BlockUserRequest(block ? Method.POST : Method.DELETE, builder.toString(), responseHandler);
    }
}
