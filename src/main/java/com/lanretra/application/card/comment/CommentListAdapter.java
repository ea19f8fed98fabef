/*
 * Each row inflates comment_item, and newView registers the row's thumbnail so clearAllImages can
 * release all thumbnails at once. Binding looks the comment up by id and fills in the name, top
 * label, like box, linkified text and age, then loads the avatar. Name taps and row clicks go to
 * the OnCommentClickListener. The avatar posts ShowUserEvent, and the like box posts
 * CommentLikeEvent and rebinds the list.
 */
package com.lanretra.application.card.comment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanretra.android.R;
import com.lanretra.application.common.adapters.AdapterImageViewList;
import com.lanretra.application.cursor.CommentCursor;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.events.CommentLikeEvent;
import com.lanretra.application.events.activity_events.ShowFragmentEvent;
import com.lanretra.application.events.activity_events.ShowUserEvent;
import com.lanretra.application.helper.LanretraLinkify;
import com.lanretra.application.json.CommentJson;
import com.lanretra.custom_view.LanretraTextView;
import com.lanretra.framework.CloudinaryUrl;
import com.lanretra.framework.FormatHelper;
import com.lanretra.framework.KeyboardHelper;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.LanretraViewTager;
import com.lanretra.framework.WeakRunnable;
import com.lanretra.framework.picasso.LanretraPicasso;

/**
 * Binds comment rows from a cursor of comment ids, reading each comment's data from LanretraProvider
 * for this card.
 */
public class CommentListAdapter extends CursorAdapter {
	
	private final int mCardId;
	private OnCommentClickListener mOnCommentClickListener;
	/**
	 * Loaded on the first bind and reused for every top comment row.
	 */
	private Drawable mTopCommentLabelDrawable;
	private AdapterImageViewList mAdapterImageViewList = new AdapterImageViewList();

	public interface OnCommentClickListener {
		void onCommentClick(int commentId);
		void onCommentLongClick(int commentId);
		void onCommentUsernameClick(String username);
	}
	
	public CommentListAdapter(Context context, int cardId) {
		// autoRequery is false, so the adapter registers no observer that requeries the cursor on
		// content changes.
		super(context, new CommentCursor(), false);
		
		mCardId = cardId;
	}
	
	public static View newView(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.comment_item, null);
		
		return view;
	}
	
	private void raiseOnCommentClick(int commentId) {
		if (mOnCommentClickListener != null) {
			mOnCommentClickListener.onCommentClick(commentId);
		}
	}
	
	private void raiseOnCommentLongClick(int commentId) {
		if (mOnCommentClickListener != null) {
			mOnCommentClickListener.onCommentLongClick(commentId);
		}
	}
	
	/**
	 * Hides the count at zero: 0 likes shows empty text, 5 shows "5". The checked state mirrors
	 * comment.liked.
	 */
	protected static void updateCommentLike(CheckBox commentLike, CommentJson comment) {
		if (comment.likes_count > 0) {
			commentLike.setText(String.valueOf(comment.likes_count));
		}
		else {
			commentLike.setText("");				
		}
		
		commentLike.setChecked(comment.liked);
	}
	
	private static void updateProfile(View view, CommentJson comment) {
		ImageView thumbnail = LanretraViewTager.findViewByIdInTag(view, R.id.thumbnail);
		
		if (thumbnail != null) {
			android.view.ViewGroup.LayoutParams params = thumbnail.getLayoutParams();
			
			// The image URL is sized from the thumbnail's layout width and height, and the default
			// profile drawable shows while it loads.
			String profileImageUrl = CloudinaryUrl.getHighQualityUrl(comment.profile_image_url, params.width, params.height);
			
			LanretraPicasso.with(view.getContext())
				.load(profileImageUrl, R.drawable.user_profile_image_50x50)
				.placeholder(R.drawable.user_profile_image_50x50)
				.into(thumbnail);
		}
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// the first column holds the comment id
		int commentId = cursor.getInt(0);
		CommentJson comment = LanretraProvider.getComment(mCardId, commentId);
		
		// A row whose comment is missing from the provider keeps whatever the recycled view showed
		// before.
		if (comment == null)
			return;
		
		bindView(view, comment);
		// Only this cursor path loads the avatar; calling the CommentJson overload directly leaves
		// the thumbnail as it was.
		updateProfile(view, comment);
	}

	@SuppressLint("NewApi")
	public void bindView(View view, final CommentJson comment) {
		// Listeners capture this comment, so they are replaced on every bind; otherwise a recycled
		// row would report a previous comment's id.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				raiseOnCommentClick(comment.id);
			}
		});

		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				raiseOnCommentLongClick(comment.id);
				// Returning true consumes the long press so no click follows it.
				return true;
			}
		});

		TextView username = LanretraViewTager.findViewByIdInTag(view, R.id.user_name);
		TextView content = LanretraViewTager
				.findViewByIdInTag(view, R.id.comment_content);
		TextView timeAgo = LanretraViewTager.findViewByIdInTag(view, R.id.time_ago);
		CheckBox commentLike = LanretraViewTager.findViewByIdInTag(view, R.id.comment_like);
		ProgressBar commentProgress = LanretraViewTager.findViewByIdInTag(view, R.id.comment_progress);
		View thumbnailSelector = LanretraViewTager.findViewByIdInTag(view, R.id.thumbnail_selector);

		// Both branches set visibility because rows are recycled; placeholder comments still
		// waiting for the server show the spinner.
		if (comment instanceof CommentJson.FakeCommentJson) {
			commentProgress.setVisibility(View.VISIBLE);
		} else {
			commentProgress.setVisibility(View.GONE);
		}

		username.setText(comment.username);
		if (mTopCommentLabelDrawable == null) {
			mTopCommentLabelDrawable = view.getContext().getResources().getDrawable(R.drawable.ad_comment_label_top_xx);
		}
		// Passing null for other comments clears a label left by an earlier bind; the label sits
		// at the right of the name.
		username.setCompoundDrawablesWithIntrinsicBounds(null, null, comment.is_top ? mTopCommentLabelDrawable : null, null);
		
		updateCommentLike(commentLike, comment);

		final View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.user_name:
					if (mOnCommentClickListener != null) {
						mOnCommentClickListener.onCommentUsernameClick(comment.username);
					}
					break;
				case R.id.thumbnail_selector:
					// Hides the soft keyboard before opening the commenter's user screen.
					KeyboardHelper.hide(v.getContext(), v);
					
					LanretraEventBus.getInstance().post(new ShowUserEvent(comment.username, ShowFragmentEvent.Type.ADD));
					break;
				case R.id.comment_like:
					// A CheckBox toggles itself before its click listener runs, so isChecked is
					// the new state the user asked for.
					LanretraEventBus.getInstance().post(new CommentLikeEvent(mCardId, comment.id, ((CheckBox) v).isChecked()));
					// Immediately update UI
					notifyDataSetChanged();
					break;
				}
			}
		};

		username.setOnClickListener(clickListener);
		thumbnailSelector.setOnClickListener(clickListener);
		commentLike.setOnClickListener(clickListener);

		// withEndAction needs API 16, hence the version check and the NewApi suppression; older
		// devices get no animation.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			commentLike
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton view,
								boolean isChecked) {
							if (isChecked) {
								// With the pivot at the right edge and vertical centre, the box
								// grows 10% leftwards over 150 ms and shrinks back over 120 ms;
								// only checking animates.
								view.setPivotX(view.getWidth());
								view.setPivotY(view.getHeight() / 2);
								view.animate().scaleX(1.1f).scaleY(1.1f)
										.setDuration(150)
										.withEndAction(new WeakRunnable<View>(view) {
											@Override
											public void run(View view) {
												view.animate().scaleX(1.0f)
														.scaleY(1.0f)
														.setDuration(120);
											}
										});
							}
						}
					});
		}

		content.setText(LanretraTextView.refineAsLanretraText(comment.content));
		// User links go in first, then email addresses as mailto: links and web URLs as webview:
		// links, both in the card link style.
		LanretraLinkify.addUserLinks(content);
		LanretraLinkify.TextStyle textStyle = LanretraLinkify.TextStyle.createCardShowLinkStyle(content.getContext());
		LanretraLinkify.addLinks(content, Patterns.EMAIL_ADDRESS, "mailto:", textStyle);
		LanretraLinkify.addLinks(content, Patterns.WEB_URL, "webview:", textStyle);

		if (!TextUtils.isEmpty(comment.created_at)) {
			timeAgo.setText(FormatHelper.getTimeAgoString(view.getContext(), comment.created_at));
		} else {
			timeAgo.setText(FormatHelper.getTimeAgoString(view.getContext(), System.currentTimeMillis()));
		}
	}
	
	public void clearAllImages() {
		mAdapterImageViewList.clearAllImages(mContext);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = newView(context);		
		ImageView thumbnail = LanretraViewTager.findViewByIdInTag(view, R.id.thumbnail);
		mAdapterImageViewList.addImageView(thumbnail);
		
		return view;
	}

	public void setOnCommentClickListener(OnCommentClickListener onCommentClickListener) {
		mOnCommentClickListener = onCommentClickListener;
	}
}
