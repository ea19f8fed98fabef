/*
 * Builds the POST request that adds a comment to a card. newRequest creates a placeholder comment
 * from the current user's name and profile image. It wraps the caller's handler in an
 * AddCommentResponseHandler, which shows that placeholder before the server's comment arrives.
 */
package com.lanretra.application.card.comment;

import android.content.Context;

import com.lanretra.application.common.network.APIURLBuilder;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.helper.LanretraGoogleAnalyticsHelper;
import com.lanretra.application.json.CommentJson;
import com.lanretra.application.json.UserJson;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.DefaultAPIRequest;
import com.lanretra.framework.network.PostRetryPolicy;
import com.lanretra.framework.network.LanretraVolley;

import java.util.Locale;

public class AddCommentRequest extends DefaultAPIRequest<CommentJson> {

	private AddCommentRequest(String url,
			APIResponseHandler<CommentJson> responseHandler) {
		super(Method.POST, url, CommentJson.class, responseHandler);
		
		setRetryPolicy(new PostRetryPolicy());
	}
	
	public static AddCommentRequest newRequest(Context context, int cardId, String content, APIResponseHandler<CommentJson> responseHandler) {
		UserJson currentUser = LanretraInstanceData.getCurrentUser(context);
		CommentJson.FakeCommentJson commentF = new CommentJson.FakeCommentJson(currentUser.username, content, currentUser.profile_image_138);
		
		APIURLBuilder builder = new APIURLBuilder(context);
		// Locale.US keeps the id in ASCII digits whatever the device locale; card 42 gives
		// /api/cards/42/comments/new, with stack and content added as URL parameters.
		builder.path(String.format(Locale.US, "/api/cards/%d/comments/new", cardId));
		builder.appendParam("stack", "" + LanretraVolley.sStack);
		builder.appendParam("content", content);
		
		// The event is logged when the request is built, whatever the request's later outcome.
		LanretraGoogleAnalyticsHelper.sendEvent(LanretraGoogleAnalyticsHelper.EventCategory.AndroidUserAction, LanretraGoogleAnalyticsHelper.EventAction.ButtonPressOneTime, LanretraGoogleAnalyticsHelper.EventName.CardComment);
		
		return new AddCommentRequest(builder.toString(), new AddCommentResponseHandler(context, cardId, commentF, responseHandler));
	}

}
