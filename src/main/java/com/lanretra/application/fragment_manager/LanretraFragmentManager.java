/*
 * Drives screen navigation inside one activity by wrapping that activity's support
 * FragmentManager, which it reaches through a weak reference; each overridden FragmentManager
 * method forwards to it and returns null, false, -1 or true once the activity is gone. Screens are
 * built by LanretraFragmentFactory from a LanretraFragmentType, added on top of the back stack
 * with a tag equal to the type name, and also recorded in a local list of weak references that
 * popBackStack and refreshContentFragment keep in step with the real back stack. Back-stack
 * listeners that remove themselves after one call run once the change is applied: they notify the
 * registered OnFragmentChangedListeners, show the new top fragment and send its analytics view.
 * The drawer supplied at construction is closed by the replace and back methods and is checked
 * when deciding what counts as the root screen.
 */
package com.lanretra.application.fragment_manager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.ArrayMap;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;

import com.lanretra.android.R;
import com.lanretra.application.add_card.AddCardFragment;
import com.lanretra.application.add_card.EditCardFragment;
import com.lanretra.application.add_card.LanretraItFragment;
import com.lanretra.application.add_card.collection.PublishCollectionsFragment;
import com.lanretra.application.add_card.interest.PublishInterestsFragment;
import com.lanretra.application.add_card.language.PublishLanguageListFragment;
import com.lanretra.application.add_card.link.AddLinkFragment;
import com.lanretra.application.add_card.photo.ImageSelectFragment;
import com.lanretra.application.add_card.video.AddVideoFragment;
import com.lanretra.application.card.CardShowFragment;
import com.lanretra.application.card.LanretraWebViewFragment;
import com.lanretra.application.clip.CardClipFragment;
import com.lanretra.application.collection.CollectionFeedFragment;
import com.lanretra.application.collection.best.BestCollectionsFragment;
import com.lanretra.application.collection.followers.CollectionFollowersFragment;
import com.lanretra.application.common.IDrawerManageable;
import com.lanretra.application.common.LanretraFragment;
import com.lanretra.application.explore.ExploreFrameFragment;
import com.lanretra.application.friends.ConnectToFacebookFragment;
import com.lanretra.application.friends.FindFriendsFragment;
import com.lanretra.application.friends.InviteFriendsFragment;
import com.lanretra.application.home.HomeFrameFragment;
import com.lanretra.application.interest.InterestFrameFragment;
import com.lanretra.application.interest.history.InterestHistoryFragment;
import com.lanretra.application.home.discover.DiscoverCollectionsFragment;
import com.lanretra.application.home.discover.DiscoverInterestsFragment;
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

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class LanretraFragmentManager extends FragmentManager {
    public interface OnFragmentChangedListener {
        public void onFragmentChanged(LanretraFragment frag);
    }
	
	/**
	 * Maps a fragment's simple class name to its screen type for getLanretraFragmentType; two
	 * classes may share one type, for example both FindFriendsFragment and
	 * ConnectToFacebookFragment resolve to FIND_FRIENDS, and a class missing here resolves to
	 * NULL.
	 */
	private static final Map<String, LanretraFragmentType> mFragmentTypeMatcher;
	
	static{
        mFragmentTypeMatcher = new ArrayMap<>();
        
        mFragmentTypeMatcher.put(HomeFrameFragment.class.getSimpleName(), LanretraFragmentType.HOME);
        mFragmentTypeMatcher.put(MessagePreviewFragment.class.getSimpleName(), LanretraFragmentType.MESSAGE_PREVIEW);
        mFragmentTypeMatcher.put(MessageFragment.class.getSimpleName(), LanretraFragmentType.MESSAGE);
        mFragmentTypeMatcher.put(MessageUserListFragment.class.getSimpleName(), LanretraFragmentType.MESSAGE_USER_LIST);
        mFragmentTypeMatcher.put(UserFeedFragment.class.getSimpleName(), LanretraFragmentType.FEED_USER);
        mFragmentTypeMatcher.put(CollectionFeedFragment.class.getSimpleName(), LanretraFragmentType.FEED_COLLECTION);
        mFragmentTypeMatcher.put(CollectionFollowersFragment.class.getSimpleName(), LanretraFragmentType.COLLECTION_FOLLOWERS);
        mFragmentTypeMatcher.put(CardShowFragment.class.getSimpleName(), LanretraFragmentType.CARD_SHOW);
        mFragmentTypeMatcher.put(InterestFrameFragment.class.getSimpleName(), LanretraFragmentType.INTEREST_FRAME);
        mFragmentTypeMatcher.put(InterestHistoryFragment.class.getSimpleName(), LanretraFragmentType.INTEREST_HISTORY);
        mFragmentTypeMatcher.put(ExploreFrameFragment.class.getSimpleName(), LanretraFragmentType.EXPLORE);
        mFragmentTypeMatcher.put(SearchFrameFragment.class.getSimpleName(), LanretraFragmentType.SEARCH);
        mFragmentTypeMatcher.put(FindFriendsFragment.class.getSimpleName(), LanretraFragmentType.FIND_FRIENDS);
        mFragmentTypeMatcher.put(ConnectToFacebookFragment.class.getSimpleName(), LanretraFragmentType.FIND_FRIENDS);
        mFragmentTypeMatcher.put(InviteFriendsFragment.class.getSimpleName(), LanretraFragmentType.INVITE_FRIENDS);
        mFragmentTypeMatcher.put(SettingFragment.class.getSimpleName(), LanretraFragmentType.SETTINGS);
        mFragmentTypeMatcher.put(UserSettingLanguageFragment.class.getSimpleName(), LanretraFragmentType.SETTINGS_LANGUAGE);
        mFragmentTypeMatcher.put(SettingNotificationFragment.class.getSimpleName(), LanretraFragmentType.SETTINGS_NOTI);
        mFragmentTypeMatcher.put(SettingSocialFragment.class.getSimpleName(), LanretraFragmentType.SETTINGS_SOCIAL);
        mFragmentTypeMatcher.put(AddCardFragment.class.getSimpleName(), LanretraFragmentType.ADD_CARD);
        mFragmentTypeMatcher.put(EditCardFragment.class.getSimpleName(), LanretraFragmentType.EDIT_CARD);
        mFragmentTypeMatcher.put(LanretraItFragment.class.getSimpleName(), LanretraFragmentType.LANRETRA_IT);
        mFragmentTypeMatcher.put(ImageSelectFragment.class.getSimpleName(), LanretraFragmentType.IMAGE_SELECT);
        mFragmentTypeMatcher.put(AddVideoFragment.class.getSimpleName(), LanretraFragmentType.ADD_VIDEO);
        mFragmentTypeMatcher.put(AddLinkFragment.class.getSimpleName(), LanretraFragmentType.ADD_LINK);
        mFragmentTypeMatcher.put(DiscoverInterestsFragment.class.getSimpleName(), LanretraFragmentType.DISCOVER_INTERESTS);
        mFragmentTypeMatcher.put(DiscoverCollectionsFragment.class.getSimpleName(), LanretraFragmentType.DISCOVER_COLLECTIONS);
        mFragmentTypeMatcher.put(BestCollectionsFragment.class.getSimpleName(), LanretraFragmentType.BEST_COLLECTIONS);
        mFragmentTypeMatcher.put(LanretraWebViewFragment.class.getSimpleName(), LanretraFragmentType.WEB_VIEW);
        mFragmentTypeMatcher.put(CardClipFragment.class.getSimpleName(), LanretraFragmentType.CLIP);
        mFragmentTypeMatcher.put(NotificationsFragment.class.getSimpleName(), LanretraFragmentType.NOTIFICATION);
        mFragmentTypeMatcher.put(PublishLanguageListFragment.class.getSimpleName(), LanretraFragmentType.PUBLISH_LANGUAGE);
        mFragmentTypeMatcher.put(PublishCollectionsFragment.class.getSimpleName(), LanretraFragmentType.PUBLISH_COLLECTIONS);
        mFragmentTypeMatcher.put(PublishInterestsFragment.class.getSimpleName(), LanretraFragmentType.PUBLISH_INTERESTS);
	}

	private IDrawerManageable mDrawerManageable;
	/**
	 * Fragments added by this manager, oldest first; the last entry is treated as the fragment on
	 * top, so every add appends and every tracked pop removes from the end.
	 */
	private final LinkedList<WeakReference<LanretraFragment>> mFragmentList;
	private final ArrayList<OnFragmentChangedListener> mFragmentChangedListener;

	/**
	 * Returns null for a null activity, otherwise whatever the activity hands back as its manager.
	 */
	public static LanretraFragmentManager getLanretraFragmentManager(ILanretraFragmentManageable activity){
		if(activity == null){
			return null;
			
		}else{
			return activity.getLanretraFragmentManager();
		}
	}
	
	/**
	 * Returns null for a null activity or one that does not implement ILanretraFragmentManageable.
	 */
	public static LanretraFragmentManager getLanretraFragmentManager(FragmentActivity activity){
		if(activity == null){
			return null;
			
		}else if(activity instanceof ILanretraFragmentManageable){
			return getLanretraFragmentManager((ILanretraFragmentManageable)activity);
			
		}else{
			return null;
		}
	}
	
	/**
	 * Held weakly so this manager does not keep the activity alive; every delegating method
	 * rechecks it and falls back when it has been cleared.
	 */
	private WeakReference<FragmentActivity> mFragActRef = null;
	
	public LanretraFragmentManager(FragmentActivity fragActivity, IDrawerManageable drawerManageable){
		mFragmentList = new LinkedList<>();
		mFragmentChangedListener = new ArrayList<>();
		mFragActRef = new WeakReference<>(fragActivity);
		mDrawerManageable = drawerManageable;
	}
	
	/**
	 * Adds the screen with its animations, then closes the left drawer so the new screen is not
	 * left behind an open side menu.
	 */
	public void addContent(LanretraFragmentType type, Bundle args){
		addContentFragment(type, args);
		showContent();
	}

	public void addContentFragment(LanretraFragmentType type, Bundle args) {
        // CLIP, IMAGE_BUCKET, ADD_LINK and ADD_VIDEO enter by sliding up over a screen that does
        // not move and leave by sliding down on pop; every other type slides in from the right and
        // pushes the current screen out to the left.
        switch (type) {
            case CLIP:
            case IMAGE_BUCKET:
            case ADD_LINK:
            case ADD_VIDEO:
                addFragment(type, args, R.anim.slide_in_up, R.anim.no_anim, R.anim.no_anim, R.anim.slide_out_down);
                break;
            default:
                addFragment(type, args, R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                break;
        }
	}

	private LanretraFragment addFragment(LanretraFragmentType type, Bundle args, int enterAnim, int exitAnim, int popEnterAnim, int popExitAnim){
		FragmentActivity activity = mFragActRef.get();
		// A missing or finishing activity, or a missing transaction, makes this return null with
		// nothing added to the list.
		if(activity == null || activity.isFinishing())	return null;
		
		FragmentTransaction transaction = beginTransaction();
		if(transaction == null){
			return null;
		}
		
		// create fragment instance
		final LanretraFragment frag = LanretraFragmentFactory.createFragment(activity, type, args);
		// The container comes from the new fragment itself, while getContentFragment always looks
		// in R.id.content.
		final int containerId = frag.getContainerViewId();
		
		// 애니메이션 넣음
		transaction.setCustomAnimations(enterAnim, exitAnim, popEnterAnim, popExitAnim);

		// 프래그먼트를 적용 
		transaction.add(containerId, frag, type.name() );
		// The back stack entry carries the same name as the tag, so an entry can be popped by type
		// name.
		transaction.addToBackStack(type.name());
		
		// 프래그먼트가 추가 된 뒤 실행
		
		final WeakReference<LanretraFragment> currentFragWeakRef = new WeakReference<LanretraFragment>(getContentFragment());
		frag.setOnAnimationEndedListener(new LanretraFragment.OnAnimationEndedListener(){
			@Override
			public void onAnimationEnded() {
				LanretraFragment currentFrag = currentFragWeakRef.get();
				
				// The covered fragment is hidden only after the enter animation and only if the
				// new fragment is still attached, so it stays visible during the transition.
				if(currentFrag != null && frag.isAdded()){
					currentFrag.setFragmentVisible(false);	
				}
				
				if(frag.shouldSendGAViewOnAnimationEnded()){
					frag.sendGAView();
				}
			}
		});
		
		
		// Registered before the commit so the listener sees the back stack change this transaction
		// causes; it then reports and shows the new top fragment and removes itself so later
		// changes don't trigger it again.
		addOnBackStackChangedListener(new OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				onFragmentChanged(getContentFragment(), true);
				getContentFragment().setFragmentVisible(true);
				
				removeOnBackStackChangedListener(this);	// fragment 변화 감지 종료
			}
		});
		
		transaction.commitAllowingStateLoss();
		
		// Appended only after the commit call, keeping the list order matched to the back stack
		// order.
		mFragmentList.add(new WeakReference<LanretraFragment>(frag));

		return frag;
	}

	public void addFragmentChangedListener(OnFragmentChangedListener l){
		// Null listeners are dropped; the same listener added twice is notified twice.
		if(l != null)	mFragmentChangedListener.add(l);
	}

	@Override
	public void addOnBackStackChangedListener(OnBackStackChangedListener listener) {
		FragmentManager fragManager = getFragmentManager();
		if(fragManager != null){
			fragManager.addOnBackStackChangedListener(listener);
		}
	}

	@Override
	public FragmentTransaction beginTransaction(){
		FragmentManager fragManager = getFragmentManager();
		if(fragManager != null){
			return fragManager.beginTransaction();
		}else{
			return null;
		}
	}
	
	/**
	 * Only HOME and LANRETRA_IT may be left as the bottom page. A null fragment maps to NULL and so
	 * returns false.
	 */
	private boolean canBeFirstFragment(LanretraFragment vf) {
		// getLanretraFragmentType maps null or unmapped fragments to NULL.
		LanretraFragmentType vft = getLanretraFragmentType(vf);
		
		if		(vft == LanretraFragmentType.HOME)	return true;
		else if	(vft == LanretraFragmentType.LANRETRA_IT) return true;
		else										return false;
	}
	
	@Override
	public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
		FragmentManager fragManager = getFragmentManager();
		if(fragManager != null){
			fragManager.dump(prefix, fd, writer, args);
		}
	}

	@Override
	public boolean executePendingTransactions(){
		FragmentManager fragManager = getFragmentManager();
		if(fragManager != null){
			return fragManager.executePendingTransactions();
		}else{
			return false;
		}
	}

	/**
	 * Returns null when the container is empty or holds a fragment that is not a LanretraFragment.
	 */
	private LanretraFragment findLanretraFragmentById(int id) {	// convenience method
		Fragment frag = findFragmentById(id);
		
		if(frag != null && frag instanceof LanretraFragment){
			return (LanretraFragment)frag;
		}else{
			return null;
		}
	}
	
	@Override
	public boolean isDestroyed() {
		FragmentManager fragManager = getFragmentManager();
		if(fragManager != null){
			return fragManager.isDestroyed();
		}else{
			// With the activity gone this manager reports itself destroyed.
			return true;
		}
	}

	@Override
	public Fragment findFragmentById(int id) {
		FragmentManager fragManager = getFragmentManager();
		if(fragManager != null){
			return fragManager.findFragmentById(id);
		}else{
			return null;
		}
	}

	@Override
	public Fragment findFragmentByTag(String tag) {
		FragmentManager fragManager = getFragmentManager();
		if(fragManager != null){
			return fragManager.findFragmentByTag(tag);
		}else{
			return null;
		}
	}

	@Override
	public BackStackEntry getBackStackEntryAt(int index) {
		FragmentManager fragManager = getFragmentManager();
		if(fragManager != null){
			return fragManager.getBackStackEntryAt(index);
		}else{
			return null;
		}
	}

	@Override
	public int getBackStackEntryCount() {
		FragmentManager fragManager = getFragmentManager();
		if(fragManager != null){
			return fragManager.getBackStackEntryCount();
		}else{
			// Returns -1 with no activity; isRootFragment's check of at most zero counts that as
			// root.
			return -1;
		}
	}
	
	/**
	 * The visible screen is whatever fragment currently sits in R.id.content.
	 */
	public LanretraFragment getContentFragment(){
		return findLanretraFragmentById(R.id.content);
	}
	
	public LanretraFragmentType getContentFragmentType() {
		return getLanretraFragmentType(getContentFragment());
	}

	@Override
	public Fragment getFragment(Bundle bundle, String key) {
		FragmentManager fragManager = getFragmentManager();
		if(fragManager != null){
			return fragManager.getFragment(bundle, key);
		}else{
			return null;
		}
	}
	
	/**
	 * Resolved on every call rather than cached, so nothing outlives the activity.
	 */
	private FragmentManager getFragmentManager(){
		FragmentActivity activity = mFragActRef.get();
		if(activity != null){
			return activity.getSupportFragmentManager();
		}else{
			return null;
		}
	}
	
	@Override
	public List<Fragment> getFragments(){
		List<Fragment> zFrag = new ArrayList<Fragment>();
		for(WeakReference<LanretraFragment> fragWeakRef: mFragmentList){
			Fragment frag = fragWeakRef.get();
			if(frag != null)	zFrag.add(frag);
		}
		return zFrag;
	}
	
	 /**
	  * Never returns null: a null fragment or an unmapped class name both give NULL.
	  */
	 public LanretraFragmentType getLanretraFragmentType(LanretraFragment frag){
		 LanretraFragmentType vft;
		 
		 if(frag == null){
			 vft = LanretraFragmentType.NULL;
			 
		 }else{
			    vft = mFragmentTypeMatcher.get(frag.getClass().getSimpleName());
			    
			    if (vft == null)
			    	vft = LanretraFragmentType.NULL;
		 }
		 return vft;
	 }

	/**
	 * Replaces the container content without adding a back stack entry, so home becomes the bottom
	 * screen; the pending transaction is run at once so the fragment is already attached when
	 * listeners are notified and the analytics view is sent.
	 */
	public LanretraFragment initAsHomeFragment(){
		FragmentActivity activity = mFragActRef.get();
		if(activity == null || activity.isFinishing())	return null;
		
		FragmentTransaction transaction = beginTransaction();
		if(transaction == null){
			return null;
		}
		
		// Built with null arguments; the factory decides the defaults.
		final LanretraFragmentType FRAG_TYPE = LanretraFragmentType.HOME;
		final LanretraFragment frag = LanretraFragmentFactory.createFragment(activity, FRAG_TYPE, null);
		
		transaction.replace(frag.getContainerViewId(), frag, FRAG_TYPE.name() );
		transaction.commitAllowingStateLoss();
		executePendingTransactions();
		
		mFragmentList.add(new WeakReference<LanretraFragment>(frag));
		
		onFragmentChanged(frag, true);
		return frag;
	}
	
	/**
	 * Like initAsHomeFragment but with arguments, and its analytics view is also sent when its
	 * animation ends.
	 */
	public void initAsLanretraItFragment(Bundle args){
		FragmentActivity activity = mFragActRef.get();
		if(activity == null || activity.isFinishing())	return;

		FragmentTransaction transaction = beginTransaction();
		if(transaction == null){
			return;
		}
		
		final LanretraFragmentType FRAG_TYPE = LanretraFragmentType.LANRETRA_IT;
		final LanretraFragment frag = LanretraFragmentFactory.createFragment(activity, FRAG_TYPE, args);
		
		frag.setOnAnimationEndedListener(new LanretraFragment.OnAnimationEndedListener(){
			@Override
			public void onAnimationEnded() {
				frag.sendGAView();
			}
		});
		
		transaction.replace(frag.getContainerViewId(), frag, FRAG_TYPE.name());
		transaction.commitAllowingStateLoss();
		executePendingTransactions();

		mFragmentList.add(new WeakReference<LanretraFragment>(frag));
		onFragmentChanged(frag, true);
	}
	
	public boolean isRootFragment(){
		// Root means the left drawer is closed and the back stack holds no entries.
		return (!isSideMenuShowing() && getBackStackEntryCount() <= 0) ? true : false;
	}
    
    public boolean isSideMenuShowing(){
    	if(mDrawerManageable != null){
	    	DrawerLayout drawerLayout = mDrawerManageable.getDrawerLayout();
	    	
	    	// Both open and visible are required, so a drawer still animating counts as not
	    	// showing.
	    	return (drawerLayout.isDrawerOpen(Gravity.LEFT) && drawerLayout.isDrawerVisible(Gravity.LEFT)) ? true : false;
    	}else{
    		return false;
    	}
    }
    
    /**
     * Expects a non-null fragment. Listeners are told only while the fragment is attached; when
     * changeType is false nothing else happens, otherwise its analytics view is sent with its
     * mapped type, at once if GA is ready or later from a one-time ready listener.
     */
    private void onFragmentChanged(LanretraFragment vf, boolean changeType){
		for(OnFragmentChangedListener l: mFragmentChangedListener){
			if(l != null){
                if(vf.isAdded())    l.onFragmentChanged(vf);
			}
		}
		
		if(!changeType)	return;
		
		if(!vf.isPendingGAReady()){
			// Held weakly so a fragment destroyed before GA becomes ready is skipped instead of
			// kept alive.
			final WeakReference<LanretraFragment> lanretraFragRef = new WeakReference<>(vf);
			vf.setOnGAReadyListener(new LanretraFragment.OnGAReadyListener(){
				@Override
				public void onGAReady() {
					LanretraFragment vf = lanretraFragRef.get();
					if(vf != null){
						vf.sendGAView(getLanretraFragmentType(vf));						
					}
				}
			});
			
			return;
		}
		
		vf.sendGAView(getLanretraFragmentType(vf));
	}
	
	/**
	 *  Drops the top fragment from the local list, shows the one below it and
	 *  notifies the listeners once the back stack has changed.
	 */
	private void popBackStackReady(){	
		boolean hasSentGAView = false;
		
		// Drops the entry being popped; the new last entry is the screen about to be revealed.
		mFragmentList.pollLast();
		
		if(mFragmentList.size() > 0){
			LanretraFragment frag = mFragmentList.get(-1 + mFragmentList.size()).get();
			if(frag != null){
				frag.setFragmentVisible(true);
				// Remembers whether the revealed screen already sent its view, so the back-stack
				// listener below does not send a second one.
				hasSentGAView = frag.sendGAView();
			}
		}
		
		final boolean FINAL_HAS_SENT_GA_VIEW = hasSentGAView; 
		
		// popBackStack calls this before the pop runs, so the container still holds the fragment
		// that is about to leave.
		LanretraFragment oldFragment = getContentFragment();
		
		oldFragment.setHasOptionsMenu(false);	// 이전 프레그먼트에서의 Options 표시 불가
		
		final WeakReference<LanretraFragment> oldFragmentRef = new WeakReference<LanretraFragment>(oldFragment);
		addOnBackStackChangedListener(new OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				LanretraFragment vf = oldFragmentRef.get();
				if(vf != null){
					onFragmentChanged(vf, false);
				}
				
				// For example, if sendGAView above returned true, changeType is false here and
				// only the listeners are told; if it returned false or the list was empty, the
				// view is sent through onFragmentChanged.
				onFragmentChanged(getContentFragment(), !FINAL_HAS_SENT_GA_VIEW);
				
				removeOnBackStackChangedListener(this);	// fragment 변화 감지 종료
			}
		});
	}
	
	/**
	 * Clears all or only the top back stack entry, then shows the requested type: HOME reuses the
	 * home screen left in the container when there is one, any other type is added on top with no
	 * enter animation and slides out right on pop.
	 */
	private LanretraFragment refreshContentFragment(LanretraFragmentType type, Bundle args, boolean forceClear){
		FragmentActivity activity = mFragActRef.get();
		if(activity == null || activity.isFinishing())	return null;
		
		/**
		 *  forceClear: pop every back stack entry, otherwise only the top one.
		 */
		if(getBackStackEntryCount() > 0){
			if(forceClear){
				// Popping the first entry inclusively removes the whole stack; for example, with
				// three entries and four tracked fragments, the stack goes to zero and the list is
				// trimmed to one, the bottom screen.
				popBackStackImmediate(getBackStackEntryAt(0).getId(), POP_BACK_STACK_INCLUSIVE);
				
				while(mFragmentList.size() > 1){
					mFragmentList.pollLast();
				}				
			}else{
				// Pops only the newest entry, and the list loses one fragment unless just one is
				// left.
				popBackStackImmediate(getBackStackEntryAt(-1 + getBackStackEntryCount()).getId(), POP_BACK_STACK_INCLUSIVE);
				
				if(mFragmentList.size() > 1){
					mFragmentList.pollLast();
				}
			}
		}
		
		if(type == LanretraFragmentType.HOME){
			LanretraFragment frag = getContentFragment();
			// After a full clear the bottom screen is usually home, which is then only reshown and
			// re-reported rather than rebuilt.
			if(frag instanceof HomeFrameFragment){
				frag.setFragmentVisible(true);
				
				frag.sendGAView();
				return frag;
				
			}else{
				return initAsHomeFragment();
			}
		}else{
			return addFragment(type, args, R.anim.no_anim, R.anim.no_anim, R.anim.no_anim, R.anim.slide_out_right);			
		}


	}

	public void removeFragmentChangedListener(OnFragmentChangedListener l){
		mFragmentChangedListener.remove(l);
	}
	
	@Override
	public void removeOnBackStackChangedListener(OnBackStackChangedListener listener){
		FragmentManager fragManager = getFragmentManager();
		if(fragManager != null){
			fragManager.removeOnBackStackChangedListener(listener);
		}
	}

	public void replaceContent(LanretraFragmentType type, Bundle args) {
		// Does nothing without a drawer holder; otherwise closes the drawer and refreshes with
		// only the top entry popped.
		if(mDrawerManageable == null) return;
		
		DrawerLayout drawerLayout = mDrawerManageable.getDrawerLayout();
		drawerLayout.closeDrawer(Gravity.LEFT);
		
		refreshContentFragment(type, args, false);
	}

	public void replaceContentWithClearAll(LanretraFragmentType type, Bundle args) {
		// Same as replaceContent but empties the whole back stack first.
		if(mDrawerManageable == null) return;
		
		DrawerLayout drawerLayout = mDrawerManageable.getDrawerLayout();
		drawerLayout.closeDrawer(Gravity.LEFT);
		
		refreshContentFragment(type, args, true);
	}

	@Override
	public Fragment.SavedState saveFragmentInstanceState(Fragment fragment){
		FragmentManager fragManager = getFragmentManager();
		if(fragManager != null){
			return fragManager.saveFragmentInstanceState(fragment);
		}else{
			return null;
		}
	}

	@Override
	public void popBackStack(){
		FragmentManager fragManager = getFragmentManager();
		if(fragManager != null){
			// Must run before the pop is queued: it reads the leaving fragment from the container
			// and registers the listener that reports the change. The other pop overloads forward
			// directly and leave the local list untouched.
			popBackStackReady();
			fragManager.popBackStack();
		}
	}
	
	@Override
	public void popBackStack(final int id, final int flags) {
		FragmentManager fragManager = getFragmentManager();
		if(fragManager != null){
			fragManager.popBackStack(id, flags);
		}
	}
	
	@Override
	public void popBackStack(final String name, final int flags) {
		FragmentManager fragManager = getFragmentManager();
		if(fragManager != null){
			fragManager.popBackStack(name, flags);
		}
	}
	
	@Override
	public boolean popBackStackImmediate(){
		FragmentManager fragManager = getFragmentManager();
		if(fragManager != null && fragManager.popBackStackImmediate()){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 *  Pop the back stack.
	 * @param flags - Either 0 or POP_BACK_STACK_INCLUSIVE.
	 */
	@Override
	public boolean popBackStackImmediate(int id, int flags){
		FragmentManager fragManager = getFragmentManager();
		if(fragManager != null && fragManager.popBackStackImmediate(id, flags)){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 *  Pop the back stack.
	 * @param flags - Either 0 or POP_BACK_STACK_INCLUSIVE.
	 */
	@Override
	public boolean popBackStackImmediate(String name, int flags){
		FragmentManager fragManager = getFragmentManager();
		if(fragManager != null && fragManager.popBackStackImmediate(name, flags)){
			return true;
		}else{
			return false;
		}
	}
	
	@Override
	public void putFragment(Bundle bundle, String key, Fragment frag) {
		FragmentManager fragManager = getFragmentManager();
		if(fragManager != null){
			fragManager.putFragment(bundle, key, frag);
		}
	}
	
	public void showContent() {
		// Closes the left drawer; with no drawer holder this does nothing.
		if(mDrawerManageable == null) return;
		
		DrawerLayout drawerLayout = mDrawerManageable.getDrawerLayout();
		drawerLayout.closeDrawer(Gravity.LEFT);
	}
	

	public void onBackPressed() {
		// An open drawer takes the back press, and the stack is left as it is.
		if(isSideMenuShowing()) {	// 사이드메뉴가 쇼잉 된 경우
			showContent();
			return;
			
		}else{						// 백키 호출
			popBackStack();
		}
		
		// popBackStack is asynchronous, so the count read here can still include the entry being
		// popped.
		if(getBackStackEntryCount() == 1){	// 이 경우 스택이 하나 밖에 안 남아있을 경우
			if(mFragmentList.isEmpty()){
				initAsHomeFragment();
				return;
			}
			
			// popBackStackReady has already removed the popped fragment, so the last entry is the
			// screen being revealed.
			LanretraFragment topBakcStackFrag = !mFragmentList.isEmpty() ? mFragmentList.getLast().get() : null;
			
			// If the screen left at the bottom is neither HOME nor LANRETRA_IT, or its reference
			// has been cleared, home is rebuilt in its place.
			if(!canBeFirstFragment(topBakcStackFrag)){
				initAsHomeFragment();
				return;
			}
		}
	}

	public boolean propagateOnKeyUp(int keyCode, KeyEvent event){
		LanretraFragment vf = getContentFragment();
		if (vf != null) {

			// The event's own key code wins when an event is given; keyCode is used only for a
			// null event.
			int key = event == null ? keyCode : event.getKeyCode();

			switch (key) {
			case KeyEvent.KEYCODE_BACK:
				// Back is routed to the content fragment's own handler, whose result says whether
				// it consumed the press; with no content fragment this method returns false.
				return vf.onBackPressed();
			default:
				return vf.onKeyUp(keyCode, event);
			}
		}
		return false;
	}
}
