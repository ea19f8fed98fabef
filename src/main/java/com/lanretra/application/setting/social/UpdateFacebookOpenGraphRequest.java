/*
 * Builds a PUT request that sets the server-side Facebook Open Graph flag by sending it as a
 * "value" query parameter of "true" or "false". The local copy in LanretraInstanceData is updated
 * as soon as the request is built, not when the server answers.
 */
package com.lanretra.application.setting.social;

import android.content.Context;

import com.android.volley.Request;
import com.lanretra.application.common.network.APIURLBuilder;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.LanretraAPISimpleRequest;

public class UpdateFacebookOpenGraphRequest extends LanretraAPISimpleRequest{
    /**
     * Private, so requests are made only through newRequest, which also updates the local flag.
     */
    private UpdateFacebookOpenGraphRequest(String url, APIResponseHandler handler) {
        super(Request.Method.PUT, url, handler);
    }
    
    public static UpdateFacebookOpenGraphRequest newRequest(Context context, boolean enabled, APIResponseHandler handler) {
        APIURLBuilder builder = new APIURLBuilder(context);
        
        String param = enabled ? "true" : "false";
        
        builder.path("/api/auth/facebook_opengraph");
        builder.appendParam("value", param);
        
        // Runs before the request exists, so the stored flag holds the new value even if the
        // request is never queued or the server rejects it.
        LanretraInstanceData.setEnableFacebookOpengraphActions(enabled);
        
        return new UpdateFacebookOpenGraphRequest(builder.toString(), handler);
    }
}
