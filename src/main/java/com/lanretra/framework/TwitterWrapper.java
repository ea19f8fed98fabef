/*
 * Runs a Twitter OAuth sign-in inside a dialog fragment and reports the result through
 * OnTwitterConnectionListener. connect builds the twitter4j client from the consumer key and
 * secret, then adds the sign dialog. Once the dialog's activity is created, it fetches a request
 * token in the background and loads the authorization page into a WebView. When a finished page's
 * URL starts with the callback prefix, the verifier in it is exchanged for an access token on a
 * background thread, and the token is stored and passed to the listener. The activity is held
 * weakly.
 */
package com.lanretra.framework;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterWrapper {


	private AccessToken mAccessToken;

	private WeakReference<FragmentActivity> mFragmentActivityRef;

	private OnTwitterConnectionListener mOnTwitterConnectionListener;

	private RequestToken mRequestToken;

	private Twitter mTwitter;

    /**
     * Set from the oauth_token query parameter of the callback URL during the access-token
     * exchange, and null until then.
     */
    String mToken;

	public TwitterWrapper(FragmentActivity fragmentActivity) {
		mFragmentActivityRef = new WeakReference<FragmentActivity>(
				fragmentActivity);
	}

	/**
	 * Needs getAuthorizationURL to have run first, because the exchange uses the request token it
	 * stored. It runs off the main thread inside LoadAccessTokenTask.
	 */
	private AccessToken getAccessToken(String url) throws TwitterException {
		Uri uri = Uri.parse(url);
        mToken = uri.getQueryParameter("oauth_token");
		String verifier = uri.getQueryParameter("oauth_verifier");
		AccessToken accessToken = mTwitter.getOAuthAccessToken(mRequestToken,
				verifier);
		return accessToken;
	}

	private String getAuthorizationURL() throws TwitterException {
        // The string is passed as the OAuth callback URL, so after sign-in the WebView is sent to
        // it, and that is the prefix onPageFinished watches for.
        mRequestToken = mTwitter
                .getOAuthRequestToken("https://api.twitter.com/oauth/request_token");
		return mRequestToken.getAuthorizationURL();
	}

	private void initTwitter(String twitterKey, String twitterSecreteKey) {
		ConfigurationBuilder builder = new ConfigurationBuilder();
		builder.setOAuthConsumerKey(twitterKey);
		builder.setOAuthConsumerSecret(twitterSecreteKey);
		mTwitter = new TwitterFactory(builder.build()).getInstance();

	}

	private void onCancled() {
		if (mOnTwitterConnectionListener != null) {
			mOnTwitterConnectionListener.onCanceled();
		}
	}

	private void onConnectionFailed() {
		if (mOnTwitterConnectionListener != null) {
			mOnTwitterConnectionListener.onConnectFailed();
		}
	}

	private void onTokenLoaded(AccessToken accessToken) {
		mAccessToken = accessToken;
		if (mOnTwitterConnectionListener != null) {
			mOnTwitterConnectionListener.onConnected(accessToken);
		}
	}

	private void showSignDialog() {

		FragmentActivity fragmentActivity = mFragmentActivityRef.get();

		if (fragmentActivity == null) {
			onConnectionFailed();
			return;
		}

		FragmentManager fragmentManager = fragmentActivity
				.getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();

		String tag = TwitterSignDialogFragment.class.getSimpleName();

		Fragment fragment = fragmentManager.findFragmentByTag(tag);

		// An existing dialog with the same tag is left in place, so repeated connect calls do not
		// stack dialogs. The commit allows state loss, so it does not throw after the activity has
		// saved its state.
		if (fragment == null) {
			TwitterSignDialogFragment instance = new TwitterSignDialogFragment(
					this);
			transaction.add(instance, tag);
			transaction.show(instance);
		}

		transaction.commitAllowingStateLoss();
	}

	public void connect(String twitterKey, String twitterSecreteKey) {
		initTwitter(twitterKey, twitterSecreteKey);
		showSignDialog();
	}

    public String getToken(){
        return mToken;
    }

	/**
	 * Valid only after onConnected has fired, because mAccessToken is set just before that
	 * callback.
	 */
	public String getUserId() {
		return String.valueOf(mAccessToken.getUserId());
	}

	public String getUsername() {
		return mAccessToken.getScreenName();
	}

	public void setOnTwitterConnectionListener(
			OnTwitterConnectionListener onTwitterConnectionListener) {
		mOnTwitterConnectionListener = onTwitterConnectionListener;
	}

	private static class TwitterSignDialogFragment extends DialogFragment {

		private TwitterWrapper mTwitterWrapper;

		private WebView mWebView;

		public TwitterSignDialogFragment(TwitterWrapper twitterWrapper) {
			mTwitterWrapper = twitterWrapper;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// Loading starts here because onCreateDialog, which creates the WebView, has already
			// run by this callback.
			LoadAuthUrlTask task = new LoadAuthUrlTask();
			task.execute();
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			super.onCancel(dialog);

			mTwitterWrapper.onCancled();

		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final Dialog dialog = new Dialog(getActivity());

			Window window = dialog.getWindow();
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			window.requestFeature(Window.FEATURE_NO_TITLE);

			mWebView = new WebView(getActivity());
			dialog.setContentView(mWebView);

			mWebView.setWebViewClient(new WebViewClient() {

				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);

					if (url != null) {

						Uri parseUri = Uri.parse(url);
						String authority = parseUri.getAuthority();

						// A page on this host closes the dialog without any listener call, since
						// dismiss does not trigger onCancel.
						if (authority.equals("mobile.twitter.com")) {
							dismiss();
							return;
						}
						String prefix = "https://api.twitter.com/oauth/request_token";
						if (url.startsWith(prefix)) {
							String denied = parseUri
									.getQueryParameter("denied");
							// The callback URL carries a denied parameter when the user refuses
							// access; the dialog is then only dismissed, with no listener call.
							if (denied != null) {
								// Twitter sign denied.
								dismiss();
							} else {
								LoadAccessTokenTask task = new LoadAccessTokenTask(
										url);
								task.execute();
							}
							return;
						}

					}

				}
			});

			return dialog;
		}

		private class LoadAccessTokenTask extends
				AsyncTask<Void, Void, AccessToken> {

			private String mUrl;

			LoadAccessTokenTask(String url) {
				mUrl = url;
			}

			@Override
			protected AccessToken doInBackground(Void... params) {
				try {
					AccessToken accessToken = mTwitterWrapper
							.getAccessToken(mUrl);
					return accessToken;
				} catch (TwitterException e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(AccessToken accessToken) {
				if (accessToken == null) {
					mTwitterWrapper.onConnectionFailed();
				} else {
					mTwitterWrapper.onTokenLoaded(accessToken);
				}
			}

			@Override
			protected void onPreExecute() {
				// Closes the dialog on the main thread before the network exchange starts, so the
				// WebView is gone while the token loads.
				dismiss();
			}
		}

		private class LoadAuthUrlTask extends AsyncTask<Void, Void, String> {

			@Override
			protected String doInBackground(Void... params) {
				try {
					String authorizationURL = mTwitterWrapper
							.getAuthorizationURL();
					return authorizationURL;
				} catch (TwitterException e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(String authorizationURL) {
				// A failed request-token fetch returns null from doInBackground, so the listener
				// is told of the failure and the dialog is closed.
				if (authorizationURL != null && mWebView != null) {
					mWebView.loadUrl(authorizationURL);
				} else {
					mTwitterWrapper.onConnectionFailed();
					dismiss();
				}
			}
		}
	}

	public static interface OnTwitterConnectionListener {
		public void onCanceled();

		public void onConnectFailed();

		public void onConnected(AccessToken accessToken);
	}

}
