/*
 * Builds a DELETE for the current user's mobile-key path. As a side effect it turns off the cached
 * user's notification flag as soon as the request object is made.
 */
package com.lanretra.application.notification;

import android.content.Context;

import com.lanretra.application.common.network.APIURLBuilder;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.json.AuthJson;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.DefaultAPIRequest;

public class UnRegisterMobileKeyRequest extends DefaultAPIRequest<AuthJson>{
	
	private UnRegisterMobileKeyRequest(String url,
            APIResponseHandler<AuthJson> handler) {
		super( Method.DELETE, url, AuthJson.class, handler);
	}

	public static UnRegisterMobileKeyRequest newRequest(Context context) {
		String username = LanretraInstanceData.getCurrentUsername(context);
		
		LanretraInstanceData.getCurrentUserAuthToken(context);
		// The flag is cleared here, when the request is built, not when the server confirms the
		// delete, and only if a current user is cached.
		if(LanretraInstanceData.getCurrentUser(context) != null)
			LanretraInstanceData.getCurrentUser(context).use_notification = false;
			
		APIURLBuilder builder = new APIURLBuilder(context);
		
		builder.path(String.format("/api/users/%s/mobile_key", username));
		
		// A plain APIResponseHandler is attached, so callers cannot supply their own callback.
		return new UnRegisterMobileKeyRequest(builder.toString(), new APIResponseHandler<AuthJson>());
	}	
}
