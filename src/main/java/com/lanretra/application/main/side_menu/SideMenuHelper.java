package com.lanretra.application.main.side_menu;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.squareup.otto.Subscribe;
import com.lanretra.android.R;
import com.lanretra.application.add_card.AddCardService;
import com.lanretra.application.add_card.helper.AddCardDataSaver;
import com.lanretra.application.common.LanretraAbility;
import com.lanretra.application.common.LanretraFragment;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.data_provider.LanretraPreference;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.events.CardPostingStateEvent;
import com.lanretra.application.events.activity_events.SendFeedbackEvent;
import com.lanretra.application.events.activity_events.ShowAddCardEvent;
import com.lanretra.application.events.activity_events.ShowBestCollectionsEvent;
import com.lanretra.application.events.activity_events.ShowDebugFeatureEvent;
import com.lanretra.application.events.activity_events.ShowExploreEvent;
import com.lanretra.application.events.activity_events.ShowFindFriendsEvent;
import com.lanretra.application.events.activity_events.ShowFragmentEvent;
import com.lanretra.application.events.activity_events.ShowHomeEvent;
import com.lanretra.application.events.activity_events.ShowInviteFriendsEvent;
import com.lanretra.application.events.activity_events.ShowMessagePreviewEvent;
import com.lanretra.application.events.activity_events.ShowSettingEvent;
import com.lanretra.application.events.activity_events.ShowUserEvent;
import com.lanretra.application.events.activity_events.SignoutEvent;
import com.lanretra.application.events.message.UpdateMessagePreviewEvent;
import com.lanretra.application.events.settings.ChangeDefaultLanguageEvent;
import com.lanretra.application.events.user.UpdateAuthEvent;
import com.lanretra.application.fragment_manager.ILanretraFragmentManageable;
import com.lanretra.application.fragment_manager.LanretraFragmentManager;
import com.lanretra.application.fragment_manager.LanretraFragmentType;
import com.lanretra.application.helper.LanretraGoogleAnalyticsHelper;
import com.lanretra.application.json.ExploreJson;
import com.lanretra.application.main.side_menu.item.CounterSideItem;
import com.lanretra.application.main.side_menu.item.DefaultSideItem;
import com.lanretra.application.main.side_menu.item.ExploreSideItem;
import com.lanretra.application.main.side_menu.item.HeaderSideItem;
import com.lanretra.application.main.side_menu.item.SideItem;
import com.lanretra.application.main.side_menu.item.UserSideItem;
import com.lanretra.application.service.ILanretraService;
import com.lanretra.application.service.LanretraService;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.LanretraLog;
import com.lanretra.framework.WeakRunnable;
import com.lanretra.framework.network.APIResponseHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SideMenuHelper {

    private WeakReference<SherlockFragmentActivity> mActivityRef;
    private DefaultSideItem mAddCardItem;
    private DefaultSideItem mBestCollectionsItem;
    private DefaultSideItem mDebugItem;
    private final SparseArray<ExploreSideItem> mExploreHash;
    private DefaultSideItem mFeedbackItem;
    private DefaultSideItem mFindFriendsItem;
    private WeakReference<ILanretraFragmentManageable> mFragmentManagerRef;
    private DefaultSideItem mHomeItem;
    private DefaultSideItem mInviteFriendsItem;
    private boolean mIsFoldingExplore;
    private ListView mListView;
    private CounterSideItem mMessageItem;
    private OnItemClickListener mOnItemClickListener;
    private OnSideItemClickListener mOnSideItemClickListener;
    private DefaultSideItem mServerItem;
    private DefaultSideItem mSettingsItem;
    private SideListAdapter mSideAdapter;
    private ArrayList<SideItem> mSideList;
    private UserSideItem mUserItem;

    public SideMenuHelper(SherlockFragmentActivity activity, ILanretraFragmentManageable fragmentManager, ListView listView, OnSideItemClickListener onSideItemClickListener) {
        mSideList = new ArrayList();
        mExploreHash = new SparseArray();
        mIsFoldingExplore = true;
        mOnItemClickListener = new OnItemClickListener() {
            private void sideItemClicked(final SideItem sideItem) {
                if (sideItem instanceof DefaultSideItem) {
                    DefaultSideItem defaultSideItem = (DefaultSideItem) sideItem;
                    switch (defaultSideItem.getFragType()) {
                        case HOME:
                            LanretraEventBus.getInstance().post(new ShowHomeEvent());
                            break;
                        case MESSAGE_PREVIEW:
                            LanretraEventBus.getInstance().post(new ShowMessagePreviewEvent());
                            break;
                        case FIND_FRIENDS:
                            LanretraEventBus.getInstance().post(new ShowFindFriendsEvent());
                            break;
                        case INVITE_FRIENDS:
                            LanretraEventBus.getInstance().post(new ShowInviteFriendsEvent());
                            break;
                        case ADD_CARD:
                            // While a card is still uploading the item does not open a new
                            // add-card screen; it only refreshes the menu so its title reflects
                            // the current state.
                            if (isAddingCard()) {
                                updateSideNavigation();
                                break;
                            } else {
                                LanretraEventBus.getInstance().post(new ShowAddCardEvent());
                                LanretraGoogleAnalyticsHelper.sendEvent(LanretraGoogleAnalyticsHelper.EventCategory.AndroidWriteNewCard,
                                        LanretraGoogleAnalyticsHelper.EventAction.SideMenuAction,
                                        LanretraGoogleAnalyticsHelper.EventName.NewCardActionStart);
                                break;
                            }
                        case SETTINGS:
                            // CLEAR_ALL is passed so the shown screen replaces the existing back
                            // stack instead of stacking on top of it.
                            LanretraEventBus.getInstance().post(new ShowSettingEvent(ShowFragmentEvent.Type.CLEAR_ALL));
                            break;
                        case BEST_COLLECTIONS:
                            LanretraEventBus.getInstance().post(new ShowBestCollectionsEvent());
                            break;
                        case FEED_BACK:
                            LanretraEventBus.getInstance().post(new SendFeedbackEvent());
                            break;
                        case FEATURE:
                            LanretraEventBus.getInstance().post(new ShowDebugFeatureEvent());
                            break;
                        case CHANGE_SERVER:
                            // Changing server goes through sign-out; the boolean is passed through
                            // to the sign-out event as-is.
                            LanretraEventBus.getInstance().post(new SignoutEvent(true));
                            break;
                    }
                }
                if (sideItem instanceof UserSideItem) {
                    UserSideItem userSideItem = (UserSideItem) sideItem;
                    LanretraEventBus.getInstance().post(new ShowUserEvent(userSideItem.getUserId(), userSideItem.getUsername(), ShowFragmentEvent.Type.CLEAR_ALL));
                } else if (sideItem instanceof ExploreSideItem) {
                    ExploreSideItem exploreSideItem = (ExploreSideItem) sideItem;
                    switch (exploreSideItem.getType()) {
                        // Expand and collapse only rebuild the menu; they return early so the
                        // drawer-close callback is not fired and the drawer stays open.
                        case EXPAND:
                            updateSideNavigation(false);
                            return;
                        case COLLAPSE:
                            updateSideNavigation(true);
                            return;
                        default:
                            LanretraEventBus.getInstance().post(new ShowExploreEvent(exploreSideItem.getExploreId(), exploreSideItem.getExploreTitle(), ShowFragmentEvent.Type.CLEAR_ALL));
                            break;
                    }
                } else {
                    // Header items and any other item types neither navigate nor close the drawer.
                    return;
                }

                // Reached only for default, user and ordinary explore items, after their
                // navigation event was posted.
                mOnSideItemClickListener.onSideItemClick(mListView);
            }

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions map one-to-one onto mSideList because the adapter was built from this
                // same list.
                SideItem sideItem = (SideItem) mSideList.get(position);
                sideItemClicked(sideItem);

                // Selection is cleared and set after the click is handled; for expand or collapse
                // the clicked item was just replaced by the rebuild, so marking it has no visible
                // effect.
                resetSideMenu();
                sideItem.setSelected(true);
            }
        };
        mActivityRef = new WeakReference(activity);
        mFragmentManagerRef = new WeakReference(fragmentManager);
        mListView = listView;
        mOnSideItemClickListener = onSideItemClickListener;
        initSideItems(activity);
    }


    /**
     * Best collections are offered only for the "ko" and "en" default languages. Throws if lang is
     * null.
     */
    private boolean canShowBestCollectionMenu(String lang) {
        return lang.equals("ko") || lang.equals("en");
    }

    private SherlockFragmentActivity getActivity() {
        return (SherlockFragmentActivity) this.mActivityRef.get();
    }

    private String getAddCardString() {
        if (isAddingCard()) {
            return getString(R.string.adding);
        }
        return getString(R.string.add_a_card);
    }

    /**
     * Any failure, including a cleared activity reference, yields an empty string so menu titles
     * never throw; items built then simply show no text.
     */
    private String getString(int stringId) {
        try {
            return getActivity().getString(stringId);
        } catch (Exception e) {
            return "";
        }
    }

    private void initSideItems(Context context) {
        String username = LanretraInstanceData.getCurrentUsername(context);

        this.mUserItem = new UserSideItem(username, username, LanretraInstanceData.getCurrentUserID(context));
        this.mHomeItem = new DefaultSideItem(getString(R.string.home), LanretraFragmentType.HOME);
        this.mMessageItem = new CounterSideItem(getString(R.string.message), LanretraFragmentType.MESSAGE_PREVIEW);
        this.mFindFriendsItem = new DefaultSideItem(getString(R.string.find_friends), LanretraFragmentType.FIND_FRIENDS);
        this.mInviteFriendsItem = new DefaultSideItem(getString(R.string.invite_friends), LanretraFragmentType.INVITE_FRIENDS);
        this.mBestCollectionsItem = new DefaultSideItem(getString(R.string.best_100_collections), LanretraFragmentType.BEST_COLLECTIONS);
        this.mSettingsItem = new DefaultSideItem(getString(R.string.setting), LanretraFragmentType.SETTINGS);
        this.mAddCardItem = new DefaultSideItem(getAddCardString(), LanretraFragmentType.ADD_CARD);
        this.mFeedbackItem = new DefaultSideItem(getString(R.string.feedback), LanretraFragmentType.FEED_BACK);
        this.mDebugItem = new DefaultSideItem(getString(R.string.debug_features), LanretraFragmentType.FEATURE);
        this.mServerItem = new DefaultSideItem(getCurrentServerName(), LanretraFragmentType.CHANGE_SERVER);
    }

    private static boolean isAddCardServiceRunning(Context context) {
        if (context != null) {
            // Integer.MAX_VALUE asks for every running service so AddCardService cannot be cut off
            // by a result limit.
            List<ActivityManager.RunningServiceInfo> list = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE);
            for (ActivityManager.RunningServiceInfo runningServiceInfo : list) {
                if (AddCardService.class.getName().equals(runningServiceInfo.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Both checks must hold: the saver must report an upload in progress and the add-card service
     * must actually be running, so a stale upload flag with no live service reads as not adding.
     */
    private boolean isAddingCard() {
        return AddCardDataSaver.isUpLoading(getActivity()) && isAddCardServiceRunning(getActivity());
    }

    private boolean isCurrentUser(Fragment fragment) {
        boolean isCurrent = false;
        SherlockFragmentActivity activity = getActivity();
        if (activity == null) {
            return isCurrent;
        }
        Bundle bundle = fragment.getArguments();
        if (bundle == null) {
            return isCurrent;
        }
        int userId = bundle.getInt("user_id");
        String username = bundle.getString("username");
        int currentUserId = LanretraInstanceData.getCurrentUserID(activity);
        String currentUsername = LanretraInstanceData.getCurrentUsername(activity);
        // A profile counts as the current user when either the id or the username matches, so an
        // argument bundle carrying only one of them still highlights the user item. A missing
        // "user_id" reads as 0.
        if (userId == currentUserId || (username != null && username.equals(currentUsername))) {
            isCurrent = true;
        }
        return isCurrent;
    }

    private void resetSideMenu() {
        for (SideItem sideItem : this.mSideList) {
            sideItem.setSelected(false);
        }
    }

    private void updateSideMenu(boolean folding) {
        SherlockFragmentActivity activity = getActivity();
        if (activity != null) {
            String defaultLanguageCode = LanretraPreference.getDefaultLanguageCode(activity);
            // The whole list is rebuilt in place because the adapter holds this same list
            // instance; replacing it with a new list would leave the adapter showing stale items.
            this.mSideList.clear();
            this.mSideList.add(this.mUserItem);
            this.mSideList.add(new HeaderSideItem(getString(R.string.lanretra_capital), true));
            // Home is marked selected on every rebuild; a later refreshLastPosition or click moves
            // the selection elsewhere.
            this.mSideList.add(this.mHomeItem.setSelected(true));
            if (LanretraAbility.canAddCard()) {
                this.mAddCardItem.setTitle(getAddCardString());
                this.mSideList.add(this.mAddCardItem);
            }
            this.mSideList.add(this.mMessageItem);
            this.mSideList.add(this.mFindFriendsItem);
            this.mSideList.add(this.mInviteFriendsItem);
            this.mSideList.add(new HeaderSideItem(getString(R.string.explore_capital), false));
            if (canShowBestCollectionMenu(defaultLanguageCode)) {
                this.mSideList.add(this.mBestCollectionsItem);
            }
            ArrayList<ExploreJson> filteredKeywords = LanretraProvider.getFilteredKeywords(activity, defaultLanguageCode);
            // The hash is rebuilt together with the list so refreshLastPosition only finds explore
            // items that are currently shown; a keyword hidden by folding cannot be marked
            // selected.
            this.mExploreHash.clear();
            int i = 0;
            while (i < filteredKeywords.size()) {
                // When folded, only the first three keywords (i = 0..2) become items; on reaching
                // index 3 a single "show more" item is added and the loop stops. With five
                // keywords that gives three items plus "show more"; with three or fewer no "show
                // more" appears.
                if (!folding || i < 3) {
                    ExploreJson exploreJson = filteredKeywords.get(i);
                    ExploreSideItem exploreSideItem = new ExploreSideItem(exploreJson.name, exploreJson.id);
                    this.mSideList.add(exploreSideItem);
                    this.mExploreHash.put(exploreJson.id, exploreSideItem);
                    i++;
                } else {
                    this.mSideList.add(new ExploreSideItem(getString(R.string.side_list_show_more), ExploreSideItem.TYPE.EXPAND));
                    break;
                }
            }
            // Emits "show less" only when unfolded and at least three explore items are listed;
            // with fewer than three nothing was hidden, so there is nothing to collapse.
            if (!(folding || this.mExploreHash.size() < 3)) {
                this.mSideList.add(new ExploreSideItem(getString(R.string.side_list_show_less), ExploreSideItem.TYPE.COLLAPSE));
            }
            this.mSideList.add(new HeaderSideItem(getString(R.string.account_capital), false));
            this.mSideList.add(this.mSettingsItem);
            this.mSideList.add(this.mFeedbackItem);
            if (LanretraLog.DEBUG) {
                this.mSideList.add(this.mDebugItem);
            }
            if (LanretraInstanceData.isAdmin(activity)) {
                this.mSideList.add(this.mServerItem);
            }
        }
    }

    /**
     * Rebuilds with the current folding state, keeping an expanded explore section expanded.
     */
    private void updateSideNavigation() {
        updateSideNavigation(this.mIsFoldingExplore);
    }

    /**
     * Change notification is turned off while the list is cleared and refilled, so the adapter is
     * not told about a half-built list, then notified once at the end. Does nothing before
     * initNavigationDrawer has created the adapter.
     */
    private void updateSideNavigation(boolean folding) {
        if (this.mSideAdapter != null) {
            this.mSideAdapter.setNotifyOnChange(false);
            updateSideMenu(folding);
            this.mSideAdapter.notifyDataSetChanged();
            // The folding state is stored only after a successful rebuild, so a later no-argument
            // update keeps whatever the user last expanded or collapsed.
            this.mIsFoldingExplore = folding;
        }
    }

    /**
     * Maps the stored server index 0 to 3 onto a display name; any other value, or a cleared
     * activity, gives an empty string.
     */
    public String getCurrentServerName() {
        Context context = this.mActivityRef.get();
        if (context == null) {
            return "";
        }
        switch (LanretraPreference.getConnectedServer(context)) {
            case 0:
                return "STAGING";
            case 1:
                return "PRODUCTION";
            case 2:
                return "EXPERIMENTAL";
            case 3:
                return "LOCAL";
            default:
                return "";
        }
    }

    public LanretraFragmentManager getFragmentManager() {
        ILanretraFragmentManageable fragmentManager = (ILanretraFragmentManageable) this.mFragmentManagerRef.get();
        return fragmentManager == null ? null : fragmentManager.getLanretraFragmentManager();
    }

    public ILanretraService getLanretraService() {
        return LanretraService.getLanretraService();
    }

    /**
     * Folding is forced on for the first build, and the list must be filled before the adapter is
     * created over it. Called again on a language change, which builds a new adapter and registers
     * another fragment listener.
     */
    public void initNavigationDrawer(Context context) {
        updateSideMenu(true);
        this.mSideAdapter = new SideListAdapter(context, this.mSideList);
        this.mListView.setAdapter(this.mSideAdapter);
        this.mListView.setOnItemClickListener(this.mOnItemClickListener);
        LanretraFragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            fragmentManager.addFragmentChangedListener(new LanretraFragmentManager.OnFragmentChangedListener() {
                public void onFragmentChanged(LanretraFragment fragment) {
                    refreshLastPosition(fragment);
                }
            });
        }
    }

    @Subscribe
    public void onAuthUpdated(UpdateAuthEvent event) {
        updateSideNavigation();
    }

    @Subscribe
    public void onCardPosting(CardPostingStateEvent event) {
        this.mAddCardItem.setTitle(getAddCardString());
        updateSideNavigation();
    }

    /**
     * A fresh keyword load always re-folds the explore section.
     */
    @Subscribe
    public void onLoadExploreFinished(LoadedExploreEvent event) {
        updateSideNavigation(true);
    }

    @Subscribe
    public void onMessagePreviewUpdated(UpdateMessagePreviewEvent event) {
        if (this.mMessageItem == null || this.mSideAdapter == null) {
            // Before the drawer is initialised there is nothing to update, so the same event is
            // posted again after 500 ms until the adapter exists.
            LanretraEventBus.getInstance().postDelayed(event, 500);
            return;
        }
        this.mMessageItem.setCount(LanretraInstanceData.getMessageUnreadCount());
        this.mSideAdapter.notifyDataSetChanged();
    }

    @Subscribe
    public void onShowHome(ShowHomeEvent event) {
        resetSideMenu();
        this.mHomeItem.setSelected(true);
    }

    /**
     * Clears every selection, then marks the item matching the shown fragment. A user feed marks
     * the user item only for the signed-in user, and an explore screen only when its keyword id is
     * among the listed items; otherwise nothing stays selected.
     */
    public void refreshLastPosition(LanretraFragment fragment) {
        LanretraFragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            resetSideMenu();
            LanretraFragmentType type = fragmentManager.getLanretraFragmentType(fragment);
            switch (type) {
                case FEED_USER:
                    if (isCurrentUser(fragment)) {
                        this.mUserItem.setSelected(true);
                        break;
                    }
                    break;
                case HOME:
                    this.mHomeItem.setSelected(true);
                    break;
                case MESSAGE_PREVIEW:
                    this.mMessageItem.setSelected(true);
                    break;
                case FIND_FRIENDS:
                    this.mFindFriendsItem.setSelected(true);
                    break;
                case INVITE_FRIENDS:
                    this.mInviteFriendsItem.setSelected(true);
                    break;
                case BEST_COLLECTIONS:
                    this.mBestCollectionsItem.setSelected(true);
                    break;
                case SETTINGS:
                    this.mSettingsItem.setSelected(true);
                    break;
                case ADD_CARD:
                    this.mAddCardItem.setSelected(true);
                    break;
                case EXPLORE:
                    Bundle bundle = fragment.getArguments();
                    if (bundle != null) {
                        ExploreSideItem exploreSideItem = this.mExploreHash.get(bundle.getInt("keyword_id"));
                        if (exploreSideItem != null) {
                            exploreSideItem.setSelected(true);
                            break;
                        }
                    }
                    break;
                default:
                    break;
            }
            // Assumes the adapter already exists; this runs after initNavigationDrawer, which
            // registers this callback.
            this.mSideAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Requests the keyword list from the server only when fewer than two filtered keywords are
     * stored locally and the service is available; the menu is rebuilt folded once the response
     * arrives.
     */
    public void reloadExploresIfNeeded() {
        SherlockFragmentActivity activity = getActivity();
        if (activity != null) {
            ArrayList<ExploreJson> exploreJsons = LanretraProvider.getFilteredKeywords(activity, LanretraPreference.getDefaultLanguageCode(activity));
            ILanretraService lanretraService = getLanretraService();
            if (exploreJsons.size() < 2 && lanretraService != null) {
                lanretraService.request(ExploreListRequest.newRequest(activity, new APIResponseHandler<ExploreJson[]>() {
                    public void onResponse(ExploreJson[] data) {
                        super.onResponse(data);
                        updateSideNavigation(true);
                    }
                }));
            }
        }
    }

    @Subscribe
    public void updateDefaultLanguageSetting(ChangeDefaultLanguageEvent event) {
        Activity activity = getActivity();
        if (activity != null) {
            // The rebuild is posted to the UI thread because the event may be delivered elsewhere
            // and the list view must only be changed on the UI thread. The runnable holds the
            // activity weakly.
            activity.runOnUiThread(new WeakRunnable<Context>(activity) {
                public void run(Context object) {
                    initNavigationDrawer(object);
                }
            });
        }
    }

    public interface OnSideItemClickListener {
        void onSideItemClick(View view);
    }
}
