/*
 * Backs a list that mixes five kinds of item in one ArrayAdapter of Object: Lanretra users
 * (UserJson), header strings, Facebook friends (GraphUser), TextBox texts and FacebookBt invite
 * buttons. getItemViewType maps each item's class to a type id, and getView passes the row to the
 * builder for that type, reusing convertView when one is given. Every add method posts the add to
 * a Handler made in the constructor, so items are added later on that Handler's looper, in the
 * order the calls were made. Each user's collection covers get a CollectionCoverAdapter, kept per
 * user id, so recycled rows reuse the adapter already built for that user.
 */
package com.lanretra.application.friends;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.model.GraphUser;
import com.lanretra.android.R;
import com.lanretra.application.common.adapters.CollectionCoverAdapter;
import com.lanretra.application.events.activity_events.ShowCollectionEvent;
import com.lanretra.application.events.activity_events.ShowFragmentEvent;
import com.lanretra.application.events.activity_events.ShowUserEvent;
import com.lanretra.application.events.friends.InviteFacebookFriendEvent;
import com.lanretra.application.helper.sns.LanretraFacebookHelper;
import com.lanretra.application.json.CardJson;
import com.lanretra.application.json.UserJson;
import com.lanretra.custom_view.HorizontalListView;
import com.lanretra.framework.CloudinaryUrl;
import com.lanretra.framework.FacebookWrapper;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.LanretraViewTager;
import com.lanretra.framework.picasso.LanretraPicasso;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendsAdapter extends ArrayAdapter<Object> {

    /**
     * Type ids, together with LANRETRA_USER = 0 below, run from 0 to 4. getViewTypeCount returns
     * 5, so each id must stay below 5.
     */
    private static final int TEXT_HEADER = 2;
    private static final int FACEBOOK_FRIEND = 1;
    private static final int FACEBOOK_BUTTON = 4;
    private static final int TEXT_BOX = 3;

    /**
     * Created in the constructor with no looper argument, so it uses the looper of the thread that
     * builds the adapter.
     */
    private Handler mHandler = null;
    private Activity mActivity;
    /**
     * Keyed by user id. Nothing shown removes entries, so the adapter built on a user's first bind
     * is reused for every later bind of that user.
     */
    private final SparseArray<CollectionCoverAdapter> mAdapters;
    private LanretraFacebookHelper mFacebookHelper = null;
    /**
     * Counts only per-friend invites that report success; the count is read through
     * getInvitedFriends.
     */
    private int mInvitedFriends = 0;

    private static int LANRETRA_USER = 0;

    public FriendsAdapter(Activity context) {
        // The resource argument only matters to ArrayAdapter's own getView, which this class
        // overrides.
        super(context, android.R.id.empty);
        mAdapters = new SparseArray<CollectionCoverAdapter>();
        mHandler = new Handler();
        mActivity = context;
        mFacebookHelper = new LanretraFacebookHelper(context);
    }

    /**
     * The wrapper gives the button its own class for getItemViewType. Because the Handler runs
     * posts in order, calling addTextBox and then this method puts the box above the button.
     */
    public void addFacdebookButton(String title) {
        final FacebookBt fb = new FacebookBt(title);
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                add(fb);
            }
        });
    }

    public void addFacdebookFriend(final GraphUser user) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                add(user);
            }
        });
    }

    public void addTextBox(String title) {
        final TextBox box = new TextBox(title);
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                add(box);
            }
        });
    }

    public void addTextHeader(final String text) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                add(text);
            }
        });
    }

    public void addLanretraUser(final UserJson user) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                add(user);
            }
        });
    }

    public int getInvitedFriends() {
        return mInvitedFriends;
    }

    /**
     * Items are matched by class in this order. Any other class falls through to FACEBOOK_BUTTON,
     * and getFacebookButton then casts it to FacebookBt, so only these five classes may be added.
     */
    @Override
    public int getItemViewType(int position) {
        final Object item = getItem(position);
        if (item instanceof UserJson) {
            return LANRETRA_USER;
        } else if (item instanceof String) {
            return TEXT_HEADER;
        } else if (item instanceof GraphUser) {
            return FACEBOOK_FRIEND;
        } else if (item instanceof TextBox) {
            return TEXT_BOX;
        } else if (item instanceof FacebookBt) {
            return FACEBOOK_BUTTON;
        }
        return FACEBOOK_BUTTON;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        switch (getItemViewType(position)) {
            // Literal 0 matches LANRETRA_USER, which is a static field rather than a constant.
            case 0:
                return getLanretraUserView(position, convertView);
            case TEXT_HEADER:
                return getTextHeader(position, convertView);
            case FACEBOOK_FRIEND:
                return getFacebookFriendView(position, convertView);
            case TEXT_BOX:
                return getTextBox(position, convertView);
            case FACEBOOK_BUTTON:
                return getFacebookButton(position, convertView);
        }
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct type ids (0 to 4), because ListView uses it to size
        // its recycling pools.
        return 5;
    }

    private View getFacebookButton(int position, View convertView) {
        View facebookButtonView = null;
        if (convertView == null) {
            facebookButtonView = LayoutInflater.from(getContext()).inflate(R.layout.find_friend_facebook, null);
        } else {
            facebookButtonView = convertView;
        }
        FacebookBt bt = (FacebookBt) getItem(position);
        Button fbBt = (Button) LanretraViewTager.findViewByIdInTag(facebookButtonView, R.id.facebook_bt);
        fbBt.setText(bt.mTitle);
        // The listener is set again on each bind, so a recycled button never keeps an old one. The
        // click posts InviteFacebookFriendEvent, which FindFriendsFragment handles while it is
        // registered.
        fbBt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LanretraEventBus.getInstance().post(new InviteFacebookFriendEvent());
            }
        });
        return facebookButtonView;
    }

    private View getFacebookFriendView(int position, View convertView) {
        // The user is final so the invite listener made on this bind sends to the friend shown in
        // this row.
        final GraphUser user = (GraphUser) getItem(position);
        View friendView = null;
        if (convertView == null) {
            friendView = LayoutInflater.from(getContext()).inflate(R.layout.find_friend_invite_item, null);
        } else {
            friendView = convertView;
        }
        ImageView thumb = (ImageView) LanretraViewTager.findViewByIdInTag(friendView, R.id.thumbnail);
        TextView name = (TextView) LanretraViewTager.findViewByIdInTag(friendView, R.id.facebook_name);
        Button inviteBt = (Button) LanretraViewTager.findViewByIdInTag(friendView, R.id.user_invite_friend_button);

        View inviteContent = LanretraViewTager.findViewByIdInTag(friendView, R.id.invite_friend_content);
        inviteBt.setOnClickListener(new View.OnClickListener() {

            // Sends the invite to this friend's id. Only onSendSuccess does anything, raising
            // mInvitedFriends by one.
            private void sendNoti() {
                mFacebookHelper.sendNoti(user.getId(), mActivity.getString(R.string.facebook_invite_friend_message),
                        new FacebookWrapper.OnNotificationSendListener() {

                            @Override
                            public void onSendCancelled() {

                            }

                            @Override
                            public void onSendError(String title, String message) {

                            }

                            @Override
                            public void onSendSuccess() {
                                mInvitedFriends++;
                            }
                        });
            }

            @Override
            public void onClick(View v) {
                sendNoti();
            }
        });

        // The picture URL is read from picture.data.url. If that path is missing, the
        // JSONException is swallowed and url stays null.
        JSONObject dataObj = (JSONObject) user.getProperty("picture");
        String url = null;
        try {
            url = dataObj.getJSONObject("data").getString("url");
        } catch (JSONException e) {
            // no picture url available; url stays null
        }

        // The image URL is sized from the thumbnail's layout params, so the request matches the
        // view's size.
        ViewGroup.LayoutParams lp = thumb.getLayoutParams();
        url = CloudinaryUrl.getHighQualityUrl(url, lp.width, lp.height);
        LanretraPicasso.with(getContext()).load(url, R.drawable.grey_hex_f0_drawable).into(thumb);

        name.setText(user.getName());
        // Example: with 5 items, position 4 is the last row and gets the bottom margin padding and
        // the drop-shadow box; all other rows get zero bottom padding and the divider box. Both
        // branches set both values, so a recycled row drops whatever the last one set.
        if (position == getCount() - 1) {
            int padding = getContext().getResources().getDimensionPixelSize(R.dimen.sign_up_process_follow_friend_item_layout_margin_bottom);
            friendView.setPadding(friendView.getPaddingLeft(), friendView.getPaddingTop(), friendView.getPaddingRight(), padding);
            inviteContent.setBackgroundResource(R.drawable.ad_fb_invite_box_dropshadow);
        } else {
            friendView.setPadding(friendView.getPaddingLeft(), friendView.getPaddingTop(), friendView.getPaddingRight(), 0);
            inviteContent.setBackgroundResource(R.drawable.ad_fb_invite_box_with_divider);
        }
        return friendView;
    }

    private View getTextBox(int position, View convertView) {
        View textView = null;
        if (convertView == null) {
            textView = LayoutInflater.from(getContext()).inflate(R.layout.empty_header_text_box, null);
        } else {
            textView = convertView;
        }
        TextBox text = (TextBox) getItem(position);
        TextView headerText = (TextView) LanretraViewTager.findViewByIdInTag(textView, R.id.description);
        headerText.setText(text.mText);
        return textView;
    }

    private View getTextHeader(int position, View convertView) {
        View textView = null;
        if (convertView == null) {
            textView = LayoutInflater.from(getContext()).inflate(R.layout.find_friend_textheader, null);
        } else {
            textView = convertView;
        }
        String text = (String) getItem(position);
        // The whole inflated row is cast to TextView, so the find_friend_textheader layout's root
        // must be a TextView.
        TextView headerText = (TextView) textView;
        headerText.setText(text);
        return headerText;
    }

    private View getLanretraUserView(int position, View convertView) {
        View view;
        if (convertView == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.find_friend_witout_follow_item, null);
        } else {
            view = convertView;
        }
        UserJson user = (UserJson) getItem(position);
        // A null user gets the inflated or recycled view back with nothing bound.
        if (user == null) {
            return view;
        }

        ImageView profileImage = (ImageView) LanretraViewTager.findViewByIdInTag(view, R.id.user_header_profile);

        TextView facebookName = (TextView) LanretraViewTager.findViewByIdInTag(view, R.id.user_header_facebook_name);
        TextView username = (TextView) LanretraViewTager.findViewByIdInTag(view, R.id.user_header_name);
        TextView discription = (TextView) LanretraViewTager.findViewByIdInTag(view, R.id.user_header_curated_collection);
        HorizontalListView hViewForCollection = (HorizontalListView) LanretraViewTager.findViewByIdInTag(view, R.id.user_header_collections);

        // The username and id are stored as tags so one listener can read them at click time. The
        // row and the profile image both open the same user screen.
        view.setTag(R.id.username, user.username);
        view.setTag(R.id.user_id, user.id);

        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String username = (String) v.getTag(R.id.username);
                // user.id was boxed to Integer when it was tagged, so the cast unboxes it back to
                // an int.
                int userId = (Integer) v.getTag(R.id.user_id);
                LanretraEventBus.getInstance().post(new ShowUserEvent(userId, username, ShowFragmentEvent.Type.ADD));
            }
        });
        profileImage.setTag(R.id.username, user.username);
        profileImage.setTag(R.id.user_id, user.id);
        profileImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String username = (String) v.getTag(R.id.username);
                int userId = (Integer) v.getTag(R.id.user_id);
                LanretraEventBus.getInstance().post(new ShowUserEvent(userId, username, ShowFragmentEvent.Type.ADD));
            }
        });

        ViewGroup.LayoutParams lp = profileImage.getLayoutParams();
        // Uses the mid-quality variant of the 138 profile image, sized to the profile view, with a
        // grey hex placeholder while it loads.
        String coverUrl = CloudinaryUrl.getMidQualityUrl(user.profile_image_138, lp.width, lp.height);
        LanretraPicasso.with(getContext()).load(coverUrl, R.drawable.grey_hex_f0_drawable).into(profileImage);

        // Falls back to the Lanretra username when the Facebook name is null or empty, e.g.
        // "(alice)".
        if (user.facebook_username != null && user.facebook_username.length() > 0) {
            facebookName.setText("(" + user.facebook_username + ")");
        } else {
            facebookName.setText("(" + user.username + ")");
        }

        username.setText(user.username);
        // The count goes into the curated_d_collections format string, for example 7 collections
        // formats that string with 7.
        discription.setText(String.format(getContext().getResources().getString(R.string.curated_d_collections), user.collections_count));

        // Example: the first bind of user 42 builds an adapter filled with that user's collections
        // and stores it under 42; later binds of 42, even on another recycled row, get that same
        // adapter back.
        CollectionCoverAdapter coverAdapter = mAdapters.get(user.id);

        if (coverAdapter == null) {
            Context context = getContext();
            View.OnClickListener l = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Expects the clicked cover view to carry collection_id and collection_title
                    // tags, and opens that collection in ADD mode.
                    int id = (Integer) v.getTag(R.id.collection_id);
                    String title = (String) v.getTag(R.id.collection_title);

                    LanretraEventBus.getInstance().post(new ShowCollectionEvent(id, title, ShowFragmentEvent.Type.ADD));
                }
            };
            coverAdapter = new CollectionCoverAdapter(context, l);
            for (CardJson.SimpleCollection simpleCollection : user.collections) {
                coverAdapter.add(simpleCollection);
            }
            mAdapters.put(user.id, coverAdapter);
        }

        hViewForCollection.setAdapter(coverAdapter);

        return view;
    }

    /**
     * Like TextBox, this wrapper exists so the item can be told apart by class. A plain String
     * would be taken as a header.
     */
    class FacebookBt {

        final String mTitle;

        public FacebookBt(String title) {
            mTitle = title;
        }
    }

    class ShadowFooter {

        public ShadowFooter() {
        }
    }

    /**
     * Holds body text for the empty-state box, kept apart from header strings so it gets the
     * empty_header_text_box layout.
     */
    class TextBox {

        final String mText;

        public TextBox(String text) {
            mText = text;
        }
    }
}
