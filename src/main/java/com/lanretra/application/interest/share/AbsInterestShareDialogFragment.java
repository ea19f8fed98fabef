/*
 * Builds a share dialog for one interest and sends each of its three buttons to an action.
 * onCreateDialog reads the id from the arguments, loads the interest from LanretraProvider, and
 * fills the title, link name and web URL fields. It then asks the subclass for the dialog title
 * and the button label resource ids. A click notifies the optional OnShareButtonClickListener
 * first, then the subclass hook, then runs the share action and dismisses the dialog. Subclasses
 * supply the Facebook action, the older KakaoTalk message, the utm medium and the labels, while
 * KakaoTalk sharing and link copying live here.
 */
package com.lanretra.application.interest.share;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanretra.android.R;
import com.lanretra.application.common.LanretraUrl;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.helper.ShareHelper;
import com.lanretra.application.json.InterestJson;
import com.lanretra.custom_view.LanretraToast;
import com.lanretra.framework.ClipboardHelper;
import com.lanretra.framework.KakaoLink;
import com.lanretra.framework.ScreenHelper;

public abstract class AbsInterestShareDialogFragment extends DialogFragment implements View.OnClickListener {
	/**
	 * These fields stay unset until onCreateDialog runs. Subclasses read them in share methods
	 * that only a button click reaches, so they are filled by then.
	 */
	protected int mInterestId;
	protected String mInterestTitle;
	protected String mInterestLinkName;
	protected String mInterestUrl;

	protected InterestJson mInterest;

	private OnShareButtonClickListener mOnShareButtonClickListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(STYLE_NORMAL, R.style.Holo_AlertDialog_Light);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The interest id comes only from the "party_id" argument that the subclasses' newInstance
		// sets. The interest must already be known to LanretraProvider, because its title and name
		// are read at once.
		mInterestId = getArguments().getInt("party_id");
		mInterest = LanretraProvider.getInterest(mInterestId);

		mInterestTitle = mInterest.getTitle();
		mInterestLinkName = mInterest.name;
		// mInterestUrl is the web URL built from the link name, and it is the exact text the
		// copy-link button puts on the clipboard.
		mInterestUrl = getWebUrl();

		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.interest_share_dialog);
		dialog.setCancelable(true);
		// A transparent window background (colour 0) leaves only the inflated layout's own
		// background visible.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

		View fragment = dialog.findViewById(R.id.fragment);
		// The width is the screen width minus one dialog_margin on each side. For example, a 720
		// px screen with a 24 px margin gives 672 px, and the height wraps its content.
		fragment.setLayoutParams(new FrameLayout.LayoutParams(
				ScreenHelper.getWidth(getActivity()) - 2 * getResources().getDimensionPixelSize(R.dimen.dialog_margin),
				ViewGroup.LayoutParams.WRAP_CONTENT));

		TextView title = (TextView) dialog.findViewById(R.id.share_title);
		title.setText(getTitleText());

		Button facebookBtn = (Button) fragment.findViewById(R.id.share_with_facebook_friends);
		facebookBtn.setText(getFacebookButtonText());
		facebookBtn.setOnClickListener(this);

		KakaoLink kakaoLink = KakaoLink.getLink(getActivity());
		// The KakaoTalk button gets its label, listener and visibility only when KakaoLink reports
		// the intent is available. Otherwise it has no click listener, so onClick never sees its
		// id.
		if(kakaoLink.isAvailableIntent()) {
			Button kakaotalkBtn = (Button) fragment.findViewById(R.id.share_with_kakaotalk_friends);
			kakaotalkBtn.setText(getKakaoButtonText());
			kakaotalkBtn.setOnClickListener(this);
			kakaotalkBtn.setVisibility(Button.VISIBLE);
		}

		Button copyLinkBtn = (Button) fragment.findViewById(R.id.copy_link_to_clipboard);
		copyLinkBtn.setText(getClipboardText());
		copyLinkBtn.setOnClickListener(this);
		return dialog;
	}

	@Override
	public void onClick(View v) {
		// Every case keeps the same order: outside listener, subclass hook, share action, then
		// dismiss. With InterestBannerPresenter as the listener, the interest is marked shared
		// before the share starts.
		switch(v.getId()) {
			case R.id.share_with_facebook_friends:
				if (mOnShareButtonClickListener != null) {
					mOnShareButtonClickListener.onFacebookClicked();
				}
				onFacebookClicked();
				shareWithFacebook();
				dismiss();
				break;

			case R.id.share_with_kakaotalk_friends:
				if (mOnShareButtonClickListener != null) {
					mOnShareButtonClickListener.onKakaoTalkClicked();
				}
				onKakaotalkClicked();
				shareWithKakaotalk();
				dismiss();
				break;

			case R.id.copy_link_to_clipboard:
				if (mOnShareButtonClickListener != null) {
					mOnShareButtonClickListener.onCopyToClipboardClicked();
				}
				onCopyToClipboardClicked();
				copyToClipboard();
				dismiss();
				break;
		}
	}

	protected abstract void shareWithFacebook();

	/**
	 * The interest is read again here instead of using mInterest, so this call takes whatever
	 * LanretraProvider returns now.
	 */
	private void shareWithKakaotalk() {
		InterestJson interestJson = LanretraProvider.getInterest(mInterestId);

		String subject = interestJson.getTitle();
		String body = getKakaoTalkShareMessage();
		String contentText = ShareHelper.buildContentText(subject, body);

		String imageUrl = interestJson.image_url;

		// The web link is tagged with shsrc=ka, while the app URI is keyed by the numeric id.
		String link = getWebUrl() + "?shsrc=ka";
		String appUrl = getAppUri();
		String appMarketUrl = getString(R.string.app_name);
		// The image is requested at 320 by 320. handleKakaoShare returns whether it launched, and
		// on false the older path runs with the kakaotalk download URI, the app_name string and
		// the subclass's older message.
		boolean launched = ShareHelper.handleKakaoShare(getActivity(), imageUrl, 320, 320, link, appUrl, contentText);

		if (launched) {
			return;
		}

		ShareHelper.handleKakaoShareOld(getActivity(), getDownloadUri("kakaotalk"), appMarketUrl, getKakaoTalkShareMessageOld());
	}

	protected abstract String getKakaoTalkShareMessageOld();

	private String getKakaoTalkShareMessage() {
		String interestTitle = mInterestTitle;
		// The interest title fills both format arguments of kakao_share_message.
		return getString(R.string.kakao_share_message, interestTitle, interestTitle);
	}

	protected String getDownloadUri(String shareTarget) {
		// The referrer combines the share target ("facebook" or "kakaotalk"), the subclass's utm
		// medium and the interest link name.
		return LanretraUrl.getDownloadUrlWithReferrer(shareTarget, getUtmMedium(), mInterestLinkName);
	}

	protected abstract String getUtmMedium();

	private String getAppUri() {
		LanretraUrl lanretraUrl = new LanretraUrl(LanretraUrl.Type.INTEREST, mInterestId);
		return lanretraUrl.getAppUri().toString();
	}

	private String getWebUrl() {
		LanretraUrl lanretraUrl = new LanretraUrl(LanretraUrl.Type.INTEREST, mInterestLinkName);
		return lanretraUrl.getWebUrl().toString();
	}

	private void copyToClipboard() {
		// This copies the URL stored in onCreateDialog rather than building a fresh one, then
		// shows a confirmation toast.
		ClipboardHelper.clipData(getActivity(), mInterestUrl);
		LanretraToast.show(getActivity(), getActivity().getString(R.string.link_successfully_copied));
	}

	protected abstract int getTitleText();
	protected abstract int getFacebookButtonText();
	protected abstract int getKakaoButtonText();
	protected abstract int getClipboardText();

	/**
	 * The listener is kept only in this field, not in the arguments Bundle. The two-argument
	 * newInstance methods set it right after creating the fragment.
	 */
	public void setOnShareButtonClickListener(OnShareButtonClickListener listener) {
		mOnShareButtonClickListener = listener;
	}

	public interface OnShareButtonClickListener {
		public void onFacebookClicked();
		public void onKakaoTalkClicked();
		public void onCopyToClipboardClicked();
	}

	/**
	 * These are empty hooks that run after the outside listener and before the share action. Both
	 * subclasses override them to send analytics.
	 */
	protected void onFacebookClicked() {}
	protected void onKakaotalkClicked() {}
	protected void onCopyToClipboardClicked() {}
}
