/*
 * Turns a fragment type and an argument bundle into a fragment ready for navigation.
 * createFragment switches over the type and creates one fragment class for each listed case.
 * FIND_FRIENDS is the only case that depends on stored state: it chooses between a Facebook
 * connect screen and the friends finder according to the current user. The bundle is attached to
 * whatever was created before it is returned, and any type the switch does not list yields null.
 */
package com.lanretra.application.fragment_manager;

import android.content.Context;
import android.os.Bundle;

import com.lanretra.application.add_card.AddCardFragment;
import com.lanretra.application.add_card.EditCardFragment;
import com.lanretra.application.add_card.LanretraItFragment;
import com.lanretra.application.add_card.collection.PublishCollectionsFragment;
import com.lanretra.application.add_card.interest.PublishInterestsFragment;
import com.lanretra.application.add_card.language.PublishLanguageListFragment;
import com.lanretra.application.add_card.link.AddLinkFragment;
import com.lanretra.application.add_card.photo.ImageBucketFragment;
import com.lanretra.application.add_card.photo.ImageSelectFragment;
import com.lanretra.application.add_card.video.AddVideoFragment;
import com.lanretra.application.card.CardShowFragment;
import com.lanretra.application.card.LanretraWebViewFragment;
import com.lanretra.application.clip.CardClipFragment;
import com.lanretra.application.collection.CollectionFeedFragment;
import com.lanretra.application.collection.best.BestCollectionsFragment;
import com.lanretra.application.collection.followers.CollectionFollowersFragment;
import com.lanretra.application.common.LanretraFragment;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.explore.ExploreFrameFragment;
import com.lanretra.application.friends.ConnectToFacebookFragment;
import com.lanretra.application.friends.FindFriendsFragment;
import com.lanretra.application.friends.InviteFriendsFragment;
import com.lanretra.application.home.HomeFrameFragment;
import com.lanretra.application.home.discover.DiscoverCollectionsFragment;
import com.lanretra.application.home.discover.DiscoverInterestsFragment;
import com.lanretra.application.interest.InterestFrameFragment;
import com.lanretra.application.interest.history.InterestHistoryFragment;
import com.lanretra.application.json.AuthJson;
import com.lanretra.application.message.MessageFragment;
import com.lanretra.application.message.MessagePreviewFragment;
import com.lanretra.application.message.MessageUserListFragment;
import com.lanretra.application.notification.NotificationsFragment;
import com.lanretra.application.search.SearchFrameFragment;
import com.lanretra.application.setting.SettingFragment;
import com.lanretra.application.setting.language.UserSettingLanguageFragment;
import com.lanretra.application.setting.notification.SettingNotificationFragment;
import com.lanretra.application.setting.social.SettingSocialFragment;
import com.lanretra.application.user.UserFeedFragment;

/**
 * Maps each LanretraFragmentType to a new fragment instance and attaches the given arguments.
 */
public class LanretraFragmentFactory {

    /**
     * Callers must handle a null result, since a type with no case here leaves fragment null and
     * no arguments are set. The context is used only for FIND_FRIENDS and may be null.
     */
    public static LanretraFragment createFragment(Context context, LanretraFragmentType fragmentType, Bundle args) {
        // Starts as null so that any unmatched type falls through to a null return.
        LanretraFragment fragment = null;

        switch (fragmentType) {
            case HOME:
                fragment = new HomeFrameFragment();
                break;

            case MESSAGE_PREVIEW:
                fragment = new MessagePreviewFragment();
                break;
            case MESSAGE:
                fragment = new MessageFragment();
                break;
            case MESSAGE_USER_LIST:
                fragment = new MessageUserListFragment();
                break;

            case CARD_SHOW:
                fragment = new CardShowFragment();
                break;

            case CLIP:
                fragment = new CardClipFragment();
                break;

            case DISCOVER_COLLECTIONS:
                fragment = new DiscoverCollectionsFragment();
                break;
            case DISCOVER_INTERESTS:
                fragment = new DiscoverInterestsFragment();
                break;

            case WEB_VIEW:
                fragment = new LanretraWebViewFragment();
                break;
            case BEST_COLLECTIONS:
                fragment = new BestCollectionsFragment();
                break;

            case EXPLORE:
                fragment = new ExploreFrameFragment();
                break;
            case SEARCH:
                fragment = new SearchFrameFragment();
                break;

            case FEED_COLLECTION:
                fragment = new CollectionFeedFragment();
                break;
            case COLLECTION_FOLLOWERS:
                fragment = new CollectionFollowersFragment();
                break;


            //Interest
            case INTEREST_FRAME:
                fragment = new InterestFrameFragment();
                break;
            case INTEREST_HISTORY:
                fragment = new InterestHistoryFragment();
                break;


            //User
            case FEED_USER:
                fragment = new UserFeedFragment();
                break;
            case FIND_FRIENDS:
                // This case alone needs the context, because the class it picks depends on the
                // stored current user.
                fragment = getFindFriendsFragment(context);
                break;
            case INVITE_FRIENDS:
                fragment = new InviteFriendsFragment();
                break;
            case NOTIFICATION:
                fragment = new NotificationsFragment();
                break;


            //Settings
            case SETTINGS:
                fragment = new SettingFragment();
                break;
            case SETTINGS_LANGUAGE:
                fragment = new UserSettingLanguageFragment();
                break;
            case SETTINGS_NOTI:
                fragment = new SettingNotificationFragment();
                break;
            case SETTINGS_SOCIAL:
                fragment = new SettingSocialFragment();
                break;

            // Card Upload
            case ADD_CARD:
                fragment = new AddCardFragment();
                break;
            case EDIT_CARD:
                fragment = new EditCardFragment();
                break;
            case LANRETRA_IT:
                fragment = new LanretraItFragment();
                break;
            case IMAGE_BUCKET:
                fragment = new ImageBucketFragment();
                break;
            case ADD_LINK:
                fragment = new AddLinkFragment();
                break;
            case IMAGE_SELECT:
                fragment = new ImageSelectFragment();
                break;
            case ADD_VIDEO:
                fragment = new AddVideoFragment();
                break;
            case PUBLISH_LANGUAGE:
                fragment = new PublishLanguageListFragment();
                break;
            case PUBLISH_COLLECTIONS:
                fragment = new PublishCollectionsFragment();
                break;
            case PUBLISH_INTERESTS:
                fragment = new PublishInterestsFragment();
                break;

        }

        // The same bundle is attached unchanged to every fragment created here, even when it is
        // null; each fragment reads its own keys from it.
        if (fragment != null) {
            fragment.setArguments(args);
        }

        return fragment;
    }

    /**
     * Returns FindFriendsFragment only when a current user exists and has a non-null
     * facebook_token. A null context, no stored user or a null token each lead to
     * ConnectToFacebookFragment. For example, a stored user whose facebook_token is null gets the
     * connect screen.
     */
    private static LanretraFragment getFindFriendsFragment(Context context) {
        AuthJson user = null;
        // Without a context the user cannot be looked up, so user stays null and the connect
        // screen is chosen.
        if (context != null) {
            user = LanretraInstanceData.getCurrentUser(context);
        }
        if (user == null || user.facebook_token == null) {
            return new ConnectToFacebookFragment();
        } else {
            return new FindFriendsFragment();
        }
    }


}
