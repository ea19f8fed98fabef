/*
 * Runs a card's bottom action bar (like, clip, comment) and the comment-entry box that replaces it
 * while typing. The comment box lives in a ViewStub that is inflated on first use, and
 * onSoftKeyboardShown and onSoftKeyboardHidden swap which of the two bars is visible. A like tap
 * sends the request at once and records the expected outcome in mLikeStatus. updateCardLikeStatus
 * later writes that outcome to LanretraProvider and clears it, while a failed request clears it
 * instead. update() redraws the like and clip buttons from the card model, and submitted comment
 * text goes to the BottomClickListener.
 */
package com.lanretra.application.card;

import android.os.Handler;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.lanretra.android.R;
import com.lanretra.application.common.LanretraAbility;
import com.lanretra.application.common.network.LikeCardRequest;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.events.activity_events.ShowClipCardEvent;
import com.lanretra.application.json.CardJson;
import com.lanretra.application.service.ILanretraService;
import com.lanretra.application.service.LanretraService;
import com.lanretra.framework.KeyboardHelper;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.network.APIResponseHandler;

public class CardBottomHelper implements View.OnClickListener {
    
    /**
     * Receives comment text that is already trimmed and non-empty.
     */
    public interface BottomClickListener {
        public void onCommentSubmit(String text);
    }
    
    /**
     * Pending outcome of the last like tap; NONE means nothing is waiting to be written to the
     * provider.
     */
    private enum LikeStatus {
        NONE, LIKE, UNLIKE
    };
    
    
    /**
     * Static, so every instance shares it. The no-argument Handler binds to the looper of the
     * thread that loads this class, and the delayed reveals of the comment box run there.
     */
    private static final Handler sHandler = new Handler();
    
    private final ImageButton mClipButton;
    private final TextView mClipTextView;
    private int mCardId;
    private View mStickyBottomLayout = null;
    private ViewStub mCommentWriteViewStub;
    private View mCommentWriteLayout = null;
    
    private EditText mCommentInput;
    private Button mCommentSubmit;
    private boolean mHasKeyboardOpened = false;
    private BottomClickListener mClickListener = null;
    private LikeStatus mLikeStatus = LikeStatus.NONE;
    
    private ImageButton mLikeButton;
    
    private final TextView mLikeTextView;
    
   
    /**
     * Finds the sticky bar and the comment ViewStub by id under a root view, while the other
     * constructor takes them directly. Both register the three button containers as click targets
     * before looking up the inner icon and label views.
     */
    public CardBottomHelper(View view, int cardId, BottomClickListener clickListener) {
        mCardId = cardId;
        mStickyBottomLayout = view.findViewById(R.id.sticky_bottom_layout);
        mCommentWriteViewStub = (ViewStub) view.findViewById(R.id.comment_write_layout);
        mClickListener = clickListener;
        
        initBottomButtons(mStickyBottomLayout);
        mLikeTextView = (TextView) mStickyBottomLayout.findViewById(R.id.card_btn_like_tv);
        mLikeButton = (ImageButton) mStickyBottomLayout.findViewById(R.id.card_btn_like_bt);
        mClipButton = (ImageButton) mStickyBottomLayout.findViewById(R.id.card_btn_clip_bt);
        mClipTextView = (TextView) mStickyBottomLayout.findViewById(R.id.card_btn_clip_tv);
    }
    
    public CardBottomHelper(int cardId, View stickyBottomLayout,
            ViewStub cardWriteLayout, BottomClickListener clickListener) {
        mCardId = cardId;
        mStickyBottomLayout = stickyBottomLayout;
        mCommentWriteViewStub = cardWriteLayout;
        mClickListener = clickListener;

        initBottomButtons(mStickyBottomLayout);
        mLikeTextView = (TextView) mStickyBottomLayout.findViewById(R.id.card_btn_like_tv);
        mLikeButton = (ImageButton) mStickyBottomLayout.findViewById(R.id.card_btn_like_bt);
        mClipButton = (ImageButton) mStickyBottomLayout.findViewById(R.id.card_btn_clip_bt);
        mClipTextView = (TextView) mStickyBottomLayout.findViewById(R.id.card_btn_clip_tv);
    }
    
    /**
     * Falls back to an empty string when getString throws, for example on an unknown resource id,
     * so a missing label does not abort a button update.
     */
    private String getStringWithoutException(final int id) {
        try {
            return mStickyBottomLayout.getContext().getString(id);
        } catch (Exception e) {
            return "";
        }
        
    }
    
    private ILanretraService getLanretraService() {
        return LanretraService.getLanretraService();
    }
    
    /**
     * ViewStub.inflate replaces the stub and cannot run twice, so showCommentLayout calls this
     * only while mCommentWriteLayout is null. The box starts GONE and is shown later by
     * showCommentLayout or onSoftKeyboardShown.
     */
    private void inflateCommentLayout() {
        mCommentWriteLayout = mCommentWriteViewStub.inflate();
        mCommentInput = (EditText) mCommentWriteLayout.findViewById(R.id.comment_input);
        mCommentSubmit = (Button) mCommentWriteLayout.findViewById(R.id.comment_submit);
        mCommentSubmit.setText(getStringWithoutException(R.string.send_comment));
        mCommentWriteLayout.setVisibility(View.GONE);
        initCommentSubmit();
    }
    
    private void initBottomButtons(View bottomLayout) {
        View likeButton = bottomLayout.findViewById(R.id.card_btn_like);
        View clipButton = bottomLayout.findViewById(R.id.card_btn_clip);
        View commentButton = bottomLayout.findViewById(R.id.card_btn_comment);
        likeButton.setOnClickListener(this);
        clipButton.setOnClickListener(this);
        commentButton.setOnClickListener(this);
    }
    
    private void initCommentSubmit() {
        mCommentSubmit.setOnClickListener(new View.OnClickListener() {
            
            private String checkNullAndTrim(String origin) {
                if (origin == null) {
                    return "";
                } else {
                    return origin.trim();
                }
            }
            
            @Override
            public void onClick(View view) {
                // Whitespace-only input trims to empty and is ignored; otherwise the box is
                // cleared before the listener is called.
                String comment = checkNullAndTrim(mCommentInput.getText().toString());
                if (comment.length() > 0) {
                    mCommentInput.setText("");
                    mClickListener.onCommentSubmit(comment);
                }
            }
        });
    }
    
    /**
     * The button's selection and label follow the model's clipped flag: true gives a selected
     * button labelled clipped, and false gives clip.
     */
    private void updateCardClippedState(CardJson model) {
        final boolean clipped = model.clipped;
        mClipButton.setSelected(clipped);
        mClipTextView.setText(getStringWithoutException(clipped ? R.string.clipped : R.string.clip));
    }
    
    private void updateCardLikeState(CardJson model) {
        final boolean liked = model.liked;
        mLikeButton.setSelected(liked);
        mLikeTextView.setText(getStringWithoutException(liked ? R.string.liked : R.string.like));
    }
    
    
    public void appendUserName(String userName) {
        mCommentInput.append("@" + userName + " ");
        mCommentInput.requestFocus();
    }
    
    /**
     * Clears the flag before asking for the keyboard to hide, so the flag follows the requests
     * made here.
     */
    public void hideKeyboard() {
        setHasKeyboardOpened(false);
        KeyboardHelper.hide(mStickyBottomLayout.getContext(), mStickyBottomLayout);
    }
    
    public boolean isHasKeyboardOpened() {
        return mHasKeyboardOpened;
    }

    /**
     * False both before the comment box has been inflated and while it is GONE or INVISIBLE.
     */
    public boolean isVisibleCommentWriteLayout() {
        if (mCommentWriteLayout == null
                || mCommentWriteLayout.getVisibility() != View.VISIBLE) {
            return false;
        } else {
            return true;
        }
    }
    
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
        case R.id.card_btn_like:
            onLikeButtonClicked();
            break;
        case R.id.card_btn_clip:
            onClipButtonClicked();
            break;
        case R.id.card_btn_comment:
            onCommentButtonClicked();
            break;
        }
    }
    
    /**
     * Editing is allowed when the card is already clipped or when LanretraAbility permits editing
     * this card. The clip screen opens through the event bus with that flag.
     */
    public void onClipButtonClicked() {
        final CardJson model = LanretraProvider.getCard(mCardId);
        final boolean canEdit = model.clipped || LanretraAbility.canEditCard(mStickyBottomLayout.getContext(), mCardId);
        LanretraEventBus.getInstance().post(new ShowClipCardEvent(model.id, canEdit));
    }
    
    public void onCommentButtonClicked() {
        // The keyboard request is made right away, while the box itself becomes visible only after
        // showCommentLayout's 500 ms delay.
        showCommentLayout();
        showKeyboard();
    }
    
    public void onLikeButtonClicked() {
        // The request is sent before the model is read, and the provider is not changed here. The
        // status reflects the flag from before the tap, so a card not yet liked records LIKE and a
        // liked one records UNLIKE.
        getLanretraService().request(LikeCardRequest.newRequest(mStickyBottomLayout.getContext(), mCardId, new APIResponseHandler<CardJson>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                // A failed request discards the pending status, so updateCardLikeStatus then
                // writes nothing.
                mLikeStatus = LikeStatus.NONE;
            };
        }));
        
        final CardJson model = LanretraProvider.getCard(mCardId);
        mLikeStatus = !model.liked ? LikeStatus.LIKE : LikeStatus.UNLIKE;
    }
    
    /**
     * The comment box and the sticky bar are shown in turn, and hiding the keyboard brings back
     * the bar. The null checks cover a box that was never inflated.
     */
    public void onSoftKeyboardHidden() {
        if (mCommentWriteLayout != null) {
            mCommentWriteLayout.setVisibility(View.GONE);
        }
        if (mStickyBottomLayout != null) {
            mStickyBottomLayout.setVisibility(View.VISIBLE);
        }
    }
    
    public void onSoftKeyboardShown() {
        if (mCommentWriteLayout != null) {
            mCommentWriteLayout.setVisibility(View.VISIBLE);
        }
        if (mStickyBottomLayout != null) {
            mStickyBottomLayout.setVisibility(View.GONE);
        }
    }
    
    /**
     * Does nothing until the comment box exists. Otherwise it sends a DONE action to the input,
     * drops any text still being composed, empties the input, then hides the keyboard.
     */
    public void resetInputBox() {
        if (mCommentInput == null) {
            return;
        }
        
        mCommentInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
        mCommentInput.clearComposingText();
        mCommentInput.setText("");
        hideKeyboard();
    }
    
    public void setHasKeyboardOpened(boolean hasKeyboardOpened) {
        mHasKeyboardOpened = hasKeyboardOpened;
    }
    
    public void showCommentLayout() {
        if(mCommentWriteLayout == null) {
            inflateCommentLayout();
        }
        
        // The box becomes visible and takes focus 500 ms after the call, on the shared handler's
        // thread; calling again within that time queues a second reveal.
        sHandler.postDelayed(new Runnable() {
            
            @Override
            public void run() {
                mCommentWriteLayout.setVisibility(View.VISIBLE);
                mCommentInput.requestFocus();
            }
        }, 500);
    }
    
    /**
     * Marks the keyboard as open and asks for it on the comment input, which is still null if the
     * box has not been inflated.
     */
    public void showKeyboard() {
        setHasKeyboardOpened(true);
        KeyboardHelper.show(mStickyBottomLayout.getContext(), mCommentInput);
    }
    
    /**
     * A null card makes the like update throw, which is caught, so neither button state changes.
     */
    public void update() {
    	final CardJson model = LanretraProvider.getCard(mCardId);
        try {
            updateCardLikeState(model);
            updateCardClippedState(model);
        } catch (NullPointerException e) {
            return;
        }
    }
    
    
    // Writes the pending like state to the card database
    public void updateCardLikeStatus() {
        // NONE writes nothing. Either way the pending status is reset, so a second call without a
        // new tap has no effect.
        if(mLikeStatus == LikeStatus.LIKE) {
            LanretraProvider.updateCardLikeStatus(mCardId, true);
        } else if (mLikeStatus == LikeStatus.UNLIKE) {
            LanretraProvider.updateCardLikeStatus(mCardId, false);
        }

        mLikeStatus = LikeStatus.NONE;
    }
}
