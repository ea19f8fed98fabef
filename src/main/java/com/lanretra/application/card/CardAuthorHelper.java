/*
 * Fills a card's author header from the card model in LanretraProvider and handles taps on it.
 * update() writes the username, source and relative age, hides the flag for the signed-in user's
 * own cards and loads the avatar. It also stores the username as a view tag, which onClick later
 * reads to open that user's profile. Tapping the flag builds a two-item menu (hide or unhide the
 * author, report the card) in a dropdown that is created on the first tap and refilled on later
 * taps. Each helper re-reads the card by id, and a missing card is absorbed by catching
 * NullPointerException.
 */
package com.lanretra.application.card;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanretra.android.R;
import com.lanretra.application.card.report.ReportCardHelper;
import com.lanretra.application.collection.PopupMenuAdapter;
import com.lanretra.application.collection.PopupMenuAdapter.PopupMenuItem;
import com.lanretra.application.common.LanretraFragment;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.events.activity_events.ShowFragmentEvent;
import com.lanretra.application.events.activity_events.ShowHideUserDialogEvent;
import com.lanretra.application.events.activity_events.ShowUserEvent;
import com.lanretra.application.json.CardJson;
import com.lanretra.application.user.BlockTarget;
import com.lanretra.custom_view.LanretraDropdownWindow;
import com.lanretra.custom_view.LanretraToast;
import com.lanretra.framework.CloudinaryUrl;
import com.lanretra.framework.DipPixelHelper;
import com.lanretra.framework.FormatHelper;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.picasso.LanretraPicasso;

import java.util.ArrayList;

/**
 * Binds the author header of one card (name, source, age, avatar, flag menu) to the card stored in
 * LanretraProvider under mCardId, reading the model fresh on each call.
 */
public class CardAuthorHelper implements View.OnClickListener {

    private final LanretraFragment mFragment;
    private final Context mContext;
    private final int mCardId;
    /**
     * Created together with mDropdown on the first flag tap; later taps only replace its items.
     */
    private PopupMenuAdapter mDropAdapter;

    private LanretraDropdownWindow mDropdown;
    private TextView mNameView;
    private TextView mAddedInView;
    private TextView mTimeAgoView;
    private View mFlagView;
    private View mThumbnailSelectorView;
    private ImageView mThumbnailView;

    /**
     * Snapshot of whether the author is blocked from the feed. It is refreshed on every flag tap
     * just before the menu items are built, so the hide item's label and action match the block
     * state at that moment.
     */
    private boolean mIsHiddenUser = false;

    /**
     * Looks up the header's child views under the given root and registers this helper as click
     * listener on the name, flag and avatar selector. The avatar image itself gets no listener, so
     * avatar taps reach onClick only through the selector view.
     */
    public CardAuthorHelper(LanretraFragment fragment, View view, int cardId) {
        mCardId = cardId;
        mContext = view.getContext();
        mFragment = fragment;

        mNameView = (TextView) view.findViewById(R.id.card_author_name);
        mNameView.setOnClickListener(this);

        mAddedInView = (TextView) view.findViewById(R.id.card_author_added_in);
        mTimeAgoView = (TextView) view.findViewById(R.id.card_author_time_ago);

        mFlagView = view.findViewById(R.id.card_author_flag);
        mFlagView.setOnClickListener(this);

        mThumbnailSelectorView = view.findViewById(R.id.card_author_thumbnail_selector);
        mThumbnailSelectorView.setOnClickListener(this);

        mThumbnailView = (ImageView) view.findViewById(R.id.card_author_thumbnail);
    }

    /**
     * Returns the author's user id, or -1 when dereferencing the model throws
     * NullPointerException, as it does for a null card.
     */
    private int getCardAuthorId(){
        final CardJson model = LanretraProvider.getCard(mCardId);
        try {
            return model.user_id;
        } catch (NullPointerException e) {
            return -1;
        }
    }

    private boolean isCurrentUser(final String name){
        return LanretraInstanceData.getCurrentUsername(mContext).equals(name);
    }

    /**
     * Returns false instead of throwing when the card cannot be read; otherwise asks
     * LanretraInstanceData whether the author is blocked for the feed target.
     */
    private boolean isFeedBlockedUser() {
        final CardJson model = LanretraProvider.getCard(mCardId);
        try {
            return LanretraInstanceData.isUserBlocked(BlockTarget.feed, model.user_id);
        } catch (NullPointerException e) {
            return false;
        }
    }

    /**
     * Returns the model's reported flag, or false when the card cannot be read.
     */
    private boolean isReportedCard() {
        final CardJson model = LanretraProvider.getCard(mCardId);
        try {
            return model.reported;
        } catch (NullPointerException e) {
            return false;
        }
    }

    private ArrayList<PopupMenuItem> makeAuthorDropDownMenuItems() {
        ArrayList<PopupMenuItem> items = new ArrayList<PopupMenuItem>();
        // Copied into a final local so the anonymous item keeps the value it was labelled with,
        // even if a later flag tap changes mIsHiddenUser. Example: an author who is currently
        // hidden gives the label unhide_this_user, and the item posts the event with false.
        final boolean isHiddenUser = mIsHiddenUser;
        items.add(new PopupMenuItem(mIsHiddenUser ? mContext.getString(R.string.unhide_this_user) : mContext.getString(R.string.hide_this_user)) {
            @Override
            public void onItemClick() {
                // The author id is looked up again at click time, so -1 is posted if the card is
                // no longer readable by then.
                LanretraEventBus.getInstance().post(new ShowHideUserDialogEvent(getCardAuthorId(), !isHiddenUser));

            }
        });
        items.add(new PopupMenuItem(mContext.getString(R.string.report_this_card)){

            @Override
            public void onItemClick() {
                // Unlike the hide item, the reported flag is read at click time, so a report sent
                // after the menu was built already blocks a second one.
                if (!isReportedCard()) {
                    ReportCardHelper.reportCard(mFragment, mCardId);
                } else {
                    LanretraToast.show(mContext, mContext.getString(R.string.you_already_reported_this_card_you_cannot_report_same_card_more_than_once_));
                }
            }
        });
        return items;
    }

    private void updateThumbnail() {
        final CardJson model = LanretraProvider.getCard(mCardId);
        try {
            // The URL is sized from the thumbnail view's current width and height; a null model
            // skips the load entirely through the catch.
            String profileImageUrl = CloudinaryUrl.getHighQualityUrl(model.user_profile_image_url, mThumbnailView.getWidth(), mThumbnailView.getHeight());
            // The default profile drawable is shown as the placeholder while loading and is also
            // passed to load alongside the URL.
            LanretraPicasso.with(mContext)
                    .load(profileImageUrl, R.drawable.user_profile_image_50x50)
                    .placeholder(R.drawable.user_profile_image_50x50)
                    .into(mThumbnailView);
        } catch (NullPointerException e) {
            return;
        }
    }

    /**
     * Drops the avatar bitmap; redrawAllImages loads it again from the card model.
     */
    public void clearAllImages() {
        mThumbnailView.setImageBitmap(null);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        // Both the avatar selector and the name open the author's profile using the username tag
        // that update() stores. Before update() has run, the tag is null and the event carries
        // null.
        case R.id.card_author_thumbnail_selector:
        case R.id.card_author_name:
            LanretraEventBus.getInstance().post(new ShowUserEvent((String) view.getTag(R.id.username), ShowFragmentEvent.Type.ADD));
            break;
        case R.id.card_author_flag:
            // Refreshed first because makeAuthorDropDownMenuItems reads it for the hide or unhide
            // label.
            mIsHiddenUser = isFeedBlockedUser();
            ArrayList<PopupMenuAdapter.PopupMenuItem> items = makeAuthorDropDownMenuItems();

            // The dropdown and adapter are built once and anchored to the flag view tapped first.
            // From then on only the adapter's items are replaced, so the styling and listener set
            // here persist.
            if (mDropdown == null || mDropAdapter == null) {
                mDropAdapter = new PopupMenuAdapter(mContext, 0, items);
                mDropdown = new LanretraDropdownWindow(mContext);
                mDropdown.setAdapter(mDropAdapter);
                mDropdown.setAnchorView(view);
                mDropdown.setOnItemClickListener(mPopupMenuItemClickListener);
                mDropdown.setContentWidth((int) mContext.getResources().getDimension(R.dimen.collection_edit_dropdown_width));
                mDropdown.setModal(true);
                mDropdown.setBackgroundResource(R.drawable.ad_dropdown_menu_dropshadow_all_around);
                mDropdown.setAllowScrollingAnchorParent(true);
                mDropdown.setDivider(mContext.getResources().getColor(R.color.grey_hex_eb));
                mDropdown.setDividerHeight(DipPixelHelper.getPixel(mContext, 1.f));
            }else{
                mDropAdapter.setItems(items);
            }
            mDropdown.show();
            break;
        }
    }
    
    /**
     * Shared by every menu item: it looks up the tapped PopupMenuItem in the list's adapter, runs
     * that item's own action, then closes the dropdown.
     */
    private AdapterView.OnItemClickListener mPopupMenuItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
            PopupMenuAdapter adapter = (PopupMenuAdapter)parent.getAdapter();
            PopupMenuItem item = (PopupMenuItem) adapter.getItem(position);
            item.onItemClick();
            mDropdown.dismiss();
        };
    };


    public void redrawAllImages() {
        updateThumbnail();
    }

    /**
     * All fields are written inside one try, so a null model leaves every view as it was. The flag
     * is hidden when the card's username equals the signed-in username.
     */
    public void update() {
        final CardJson model = LanretraProvider.getCard(mCardId);
        try {
            String name = model.username;
            mNameView.setText(name);
            mNameView.setTag(R.id.username, name);
            mAddedInView.setText(model.added_in);
            mTimeAgoView.setText(FormatHelper.getTimeAgoString(mContext, model.created_at));

            if (isCurrentUser(name)) {
                mFlagView.setVisibility(View.GONE);
            }

            updateThumbnail();
            // The selector gets the same username tag as the name view, so both lead to the same
            // profile in onClick.
            mThumbnailSelectorView.setTag(R.id.username, name);
        } catch (NullPointerException e) {
            return;
        }
    }
}
