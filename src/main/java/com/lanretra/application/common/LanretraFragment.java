/*
 * Abstract base for the app's fragments. It holds back onDrawFragment until the activity exists
 * and any enter animation has ended, then runs it once on the main thread. It rebuilds the options
 * menu on each pass, with a default menu and a notification badge, and sets up the action bar. It
 * routes visibility changes to hooks that request images and show the action bar. It also forwards
 * Google Analytics views and events, attaching any pending bundles registered before the
 * transition.
 */
package com.lanretra.application.common;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.squareup.picasso.ImageViewUriRequester;
import com.lanretra.android.R;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.events.activity_events.BackPressedWithoutPropagationToFragmentEvent;
import com.lanretra.application.events.activity_events.ShowActionBarBgEvent;
import com.lanretra.application.events.activity_events.ShowActionBarEvent;
import com.lanretra.application.fragment_manager.LanretraFragmentType;
import com.lanretra.application.helper.LanretraGoogleAnalyticsHelper;
import com.lanretra.application.service.ILanretraService;
import com.lanretra.application.service.LanretraService;
import com.lanretra.custom_view.NotificationDrawable;
import com.lanretra.framework.KeyboardHelper;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.WeakRunnable;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public abstract class LanretraFragment extends SherlockFragment {
    /**
     * One drawable shared by every LanretraFragment in the process, so all menus show the same
     * badge instance.
     */
    private static NotificationDrawable sNotificationDrawable;

    /**
     * Builds the badge with the first caller's context; on later calls the context argument is
     * ignored and only the count changes.
     */
    private static NotificationDrawable getNotificationDrawable(Context context, int count) {
        if (sNotificationDrawable == null) {
            sNotificationDrawable = new NotificationDrawable(context, count);
        } else {
            sNotificationDrawable.setCount(count);
        }
        return sNotificationDrawable;
    }


    public int getContainerViewId() {
        return R.id.content;
    }


    public interface OnAnimationEndedListener {
        public void onAnimationEnded();
    }

    public interface OnGAReadyListener {
        public void onGAReady();
    }

    /**
     * Set by setFragmentVisible; onStart reads it to replay the visible hooks when a fragment
     * restarts while still marked visible.
     */
    protected boolean mIsVisible = false;
    /**
     * Set once in tryDrawFragment and never cleared here, so onDrawFragment runs at most once per
     * instance.
     */
    private boolean mDrawn = false;
    private boolean mIsActivityCreated = false;
    private boolean mIsScrolling = false;
    /**
     * Starts true, so drawing waits until onCreateAnimation handles an enter transition and clears
     * it, either after the animation or at once when no animation resource loads.
     */
    private boolean mIsAnimating = true;

    /**
     * Any failure from getString, such as a missing resource id, yields the empty string instead
     * of propagating.
     */
    public String getStringWithoutException(int resId) {
        try {
            return getString(resId);
        } catch (Exception e) {
            return "";
        }
    }

    public String getStringWithoutException(int resId, Object... formatArgs) {
        try {
            return getString(resId, formatArgs);
        } catch (Exception e) {
            return "";
        }
    }

    public ILanretraService getLanretraService() {
        return LanretraService.getLanretraService();
    }

    /**
     * Reuses the menu's notification item if present, otherwise adds one, then sets the shared
     * badge with the current unread count and forces it onto the action bar.
     */
    protected void inflateNotificationIcon(final Menu menu) {
        MenuItem noti = menu.findItem(R.id.menu_noti);
        if (noti == null)
            noti = menu.add(0, R.id.menu_noti, 0, "Notification");
        noti.setIcon(getNotificationDrawable(getSherlockActivity(), LanretraInstanceData.getUnreadNotifcationNumber()));
        noti.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    public boolean isDrawerEnabled() {
        return true;
    }


    /* override this callback method to implement custom back key action */
    public boolean onBackPressed() {
        return false;
    }

    protected boolean shouldHaveOptionsMenu() {
        return true;
    }

    public void tryDrawFragment() {
        synchronized (this) {
            // All four conditions must hold. Both onActivityCreated and the animation-end path
            // call this, so whichever comes last triggers the draw; the lock plus mDrawn stop two
            // callers from both posting.
            if (!mDrawn && mIsActivityCreated && !mIsScrolling && !mIsAnimating) {
                mDrawn = true;

                // Posted to the main-thread handler so onDrawFragment runs after the current
                // lifecycle or animation callback returns, always with true.
                sHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onDrawFragment(true);
                    }
                });
            }
        }
    }

    // Should override this method if there are lengthy operation after onCreateView().
    public void onDrawFragment(boolean fromAnimation) {

    }

    public boolean onKeyUp(final int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (mIsVisible) {
            setFragmentVisible(true);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set before tryDrawFragment so this call can be the one that draws when the enter
        // animation has already finished.
        mIsActivityCreated = true;
        setHasOptionsMenu(shouldHaveOptionsMenu());
        tryDrawFragment();
        KeyboardHelper.hide(getActivity(), getView());
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Cleared first so items from an earlier pass do not pile up; a subclass returning true
        // from onCreateOptionsMenuImpl gets an empty menu to fill, others get default_menu plus
        // the notification icon.
        menu.clear();

        if (!onCreateOptionsMenuImpl(menu, inflater)) {
            inflater.inflate(R.menu.default_menu, menu);
            inflateNotificationIcon(menu);
        }

        SherlockFragmentActivity activity = getSherlockActivity();
        if (activity != null) {
            if (activity instanceof IDrawerManageable) {
                final IDrawerManageable uiManageable = (IDrawerManageable) activity;
                // Re-syncs the drawer indicator after every menu rebuild, only for activities
                // implementing IDrawerManageable.
                uiManageable.getDrawerToggle().syncState();
            }

            ActionBar ab = activity.getSupportActionBar();
            if (ab != null)
                onInitActionBar(ab);
        }
    }

    /*
     * Return true if the menu was created here; otherwise the default menu is inflated.
     */
    protected boolean onCreateOptionsMenuImpl(Menu menu, MenuInflater inflater) {
        return false;
    }

    /*
     * Sets up the action bar for this fragment; override to customize it.
     */
    protected void onInitActionBar(ActionBar ab) {
        ab.setDisplayShowTitleEnabled(false);
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayShowCustomEnabled(false);
    }

    protected boolean isHomeMenuItem(MenuItem item) {
        int itemId = item.getItemId();
        // Matches four ids: the app's own home id, the platform home id, and the ActionBarSherlock
        // home and up ids.
        if (itemId == R.id.home || itemId == android.R.id.home ||
                itemId == com.actionbarsherlock.R.id.abs__home || itemId == com.actionbarsherlock.R.id.abs__up) {
            // This ID represents the Home or Up button.
            return true;
        }
        return false;
    }

    private boolean mHasUpButton = false;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home taps are consumed only after showActionbarUpIcon has set mHasUpButton, and then
        // post BackPressedWithoutPropagationToFragmentEvent on the bus; otherwise false is
        // returned so other handlers can process the item.
        if (isHomeMenuItem(item)) {
            if (mHasUpButton) {
                LanretraEventBus.getInstance().post(new BackPressedWithoutPropagationToFragmentEvent());
                return true;
            }
        }

        return false;
    }

    /**
     * One handler on the main looper shared by all instances; every posted or delayed callback in
     * this class runs on the UI thread through it.
     */
    protected static final Handler sHandler = new Handler(Looper.getMainLooper());

    protected final String TAG;

    public LanretraFragment() {
        // Uses the runtime class, so a subclass named FooFragment gets the tag "FooFragment".
        TAG = getClass().getSimpleName();
    }

    public void setFragmentVisible(boolean visible) {
        mIsVisible = visible;
        boolean hasMenu = false;
        // The menu shows only when becoming visible and the subclass wants an options menu; hiding
        // always hides the menu.
        if (visible && shouldHaveOptionsMenu())
            hasMenu = true;
        setMenuVisibility(hasMenu);

        if (visible) {
            KeyboardHelper.hide(getActivity(), getView());

            onVisible();
        } else
            onInvisible();
    }

    /*
     * This is used to adjust ActionBar to match this Fragment
     */
    protected void setActionbarVisible() {
        LanretraEventBus.getInstance().post(new ShowActionBarEvent(true));
        LanretraEventBus.getInstance().post(new ShowActionBarBgEvent(true));
    }

    /* Dispatch onVisible() callback based on if this is shown as fragment */
    protected void onVisible() {
        // Image requests start 500 ms after becoming visible; getView() is read when the runnable
        // runs, and a null view makes the traversal return without work.
        sHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                traverseViewTreeToRequestImage(getView());
            }
        }, 500);

        setActionbarVisible();
    }

    /* Dispatch onInvisible() callback based on if this is shown as fragment */
    protected void onInvisible() {
    }

    /*
     * Return whether if sending GA view in this Fragment is needed. It
     * returns false by default.
     */
    public boolean sendGAView() {
        return false;
    }

    /*
     * Fragment which need register title and send GA view *AFTER* fragment transitioning should use these methods.
     */
    protected void registerPendingGA(String view_name, int model_id, String model) {
        // Example: registerPendingGA("Home") builds key "view_name=Home,id=-1,title=null";
        // registering the same triple again reuses that entry and re-runs init instead of adding a
        // duplicate.
        String key = "view_name=" + view_name + ",id=" + model_id + ",title=" + model;
        PendingGA pendingGA = mPendingGAs.get(key);
        if (pendingGA == null) {
            pendingGA = new PendingGA();
            mPendingGAs.put(key, pendingGA);
        }

        pendingGA.init(view_name, model_id, model);
    }

    protected void registerPendingGA(final String view_name) {
        registerPendingGA(view_name, -1, null);
    }

    protected void registerPendingGA(int model_id, String model) {
        registerPendingGA(null, model_id, model);
    }

    protected void registerPendingGA(String view_name, String model) {
        registerPendingGA(view_name, -1, model);
    }

    public void sendGAView(LanretraFragmentType viewName) {
        sendGAView(viewName.name());
    }

    public void sendGAView(String viewName) {
        // With no pending entries one view goes out with a null bundle; otherwise one view per
        // entry, so three registered entries give three hits under the same view name.
        if (mPendingGAs.size() == 0)
            LanretraGoogleAnalyticsHelper.sendView(getActivity(), viewName, null);
        else {
            for (String key : mPendingGAs.keySet())
                LanretraGoogleAnalyticsHelper.sendView(getActivity(), viewName, mPendingGAs.get(key).getGABundle());
        }

    }


    public void sendGAView(LanretraFragmentType viewName, int modelId, String model, String... etcValues) {
        sendGAView(viewName.name(), modelId, model, etcValues);
    }

    public void sendGAView(String viewName, int modelId, String model, String... etcValues) {
        LanretraGoogleAnalyticsHelper.sendView(getActivity(), viewName, modelId, model, etcValues);
    }

    public void sendGAView(String viewName, String... etcValues) {
        // Passes model id 0, not the -1 that registerPendingGA uses for "no id".
        sendGAView(viewName, 0, null, etcValues);
    }

    protected void sendGAEvent(final LanretraGoogleAnalyticsHelper.EventName name) {
        sendGAEvent(LanretraGoogleAnalyticsHelper.EventAction.ButtonPressOneTime, name, 0);
    }

    protected void sendGAEvent(final LanretraGoogleAnalyticsHelper.EventAction action,
                               final LanretraGoogleAnalyticsHelper.EventName name) {
        sendGAEvent(action, name, 0);
    }

    protected void sendGAEvent(final LanretraGoogleAnalyticsHelper.EventAction action,
                               final LanretraGoogleAnalyticsHelper.EventName name, final int timeSec) {
        // Events default to the AndroidUserAction category; the seconds value is boxed as a Long,
        // and the shorter overloads supply ButtonPressOneTime and 0.
        LanretraGoogleAnalyticsHelper.sendEvent(LanretraGoogleAnalyticsHelper.EventCategory.AndroidUserAction, action,
                name, Long.valueOf(timeSec));
    }

    protected void sendGAEvent(final LanretraGoogleAnalyticsHelper.EventCategory category,
                               final LanretraGoogleAnalyticsHelper.EventAction action,
                               final LanretraGoogleAnalyticsHelper.EventName name) {
        LanretraGoogleAnalyticsHelper.sendEvent(category, action, name);
    }

    /*
     * Below Honeycomb, setHasOptionsMenu and setMenuVisibility are posted to the UI thread.
     */
    @Override
    public void setHasOptionsMenu(final boolean hasMenu) {
        // From Honeycomb on the superclass is called directly; on older versions the change
        // applies only after the current main-thread message finishes, not before this method
        // returns.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            super.setHasOptionsMenu(hasMenu);
        } else {
            sHandler.post(new WeakRunnable<LanretraFragment>(this) {
                @Override
                public void run(LanretraFragment fragment) {
                    LanretraFragment.super.setHasOptionsMenu(hasMenu);
                }
            });
        }
    }

    @Override
    public void setMenuVisibility(final boolean menuVisible) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            super.setMenuVisibility(menuVisible);
        } else {
            sHandler.post(new WeakRunnable<LanretraFragment>(this) {
                @Override
                public void run(LanretraFragment fragment) {
                    LanretraFragment.super.setMenuVisibility(menuVisible);
                }
            });
        }
    }

    /**
     * Keyed by the string built in registerPendingGA, so there is one entry per view name, model
     * id and model triple.
     */
    private Map<String, PendingGA> mPendingGAs = new HashMap<String, PendingGA>();

    public boolean isPendingGAReady() {
        // An empty map counts as not ready; otherwise every entry must report hasReady.
        if (mPendingGAs.size() == 0)
            return false;

        for (String key : mPendingGAs.keySet())
            if (!mPendingGAs.get(key).hasReady())
                return false;

        return true;
    }

    private OnAnimationEndedListener mAnimationEndedListener;
    private OnGAReadyListener mGAReadyListener;

    @Override
    public Animation onCreateAnimation(int transit, final boolean enter, final int nextAnim) {
        // Exit transitions keep the default behavior and leave the drawing flags untouched.
        if (!enter) {
            return super.onCreateAnimation(transit, enter, nextAnim);
        } else {
            try {
                // A missing or zero nextAnim makes loadAnimation throw
                // Resources.NotFoundException, handled below.
                Animation anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
                anim.setAnimationListener(new AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        mIsAnimating = true;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The flag clears 200 ms after the animation ends; then drawing is
                        // attempted and the animation-ended listener is told.
                        sHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mIsAnimating = false;
                                tryDrawFragment();
                                notifyAnimationEnded();
                            }
                        }, 200);
                    }
                });

                return anim;
            } catch (Resources.NotFoundException e) {
                // With no loadable animation the same three steps run at once, so the fragment
                // still gets drawn.
                mIsAnimating = false;
                tryDrawFragment();
                notifyAnimationEnded();
                return super.onCreateAnimation(transit, enter, nextAnim);
            }
        }
    }

    /* Whether the GA view should be sent once the transition animation ends. */
    public boolean shouldSendGAViewOnAnimationEnded() {
        return true;
    }

    public void setOnAnimationEndedListener(OnAnimationEndedListener l) {
        // A null argument is ignored, so this setter cannot clear an existing listener.
        if (l != null)
            mAnimationEndedListener = l;
    }

    public void setOnGAReadyListener(OnGAReadyListener l) {
        mGAReadyListener = l;
    }

    protected void notifyAnimationEnded() {
        // Fires after every enter animation, or failed load, and keeps the listener.
        if (mAnimationEndedListener != null)
            mAnimationEndedListener.onAnimationEnded();
    }

    protected void notifyGAReady() {
        if (mGAReadyListener != null)
            mGAReadyListener.onGAReady();
        // One-shot: the listener is dropped after being called, so later calls do nothing until a
        // new one is set.
        mGAReadyListener = null;
    }

    protected void traverseViewTreeToRequestImage(final View _root) {
        if (_root == null)
            return;

        // Breadth-first walk with a queue: the root is checked too, and each ViewGroup's children
        // are queued in index order, so every view in the tree is visited once.
        final Queue<View> views = new LinkedList<View>();
        views.offer(_root);

        while (!views.isEmpty()) {
            final View v = views.poll();
            if (v instanceof ImageViewUriRequester) {
                ((ImageViewUriRequester) v).requestImage();
            }

            if (v instanceof ViewGroup) {
                final ViewGroup vp = (ViewGroup) v;
                for (int i = 0; i < vp.getChildCount(); i++)
                    views.offer(vp.getChildAt(i));
            }
        }
    }

    protected void showActionbarUpIcon() {
        final FragmentActivity activity = getActivity();
        if (activity == null)
            return;

        // Tried in this order; the first id found in the activity's hierarchy decides whose
        // sibling is treated as the up indicator.
        final int[] ITEMS = {android.R.id.home, com.actionbarsherlock.R.id.abs__home, com.actionbarsherlock.R.id.abs__up};

        View v = null;
        int id = android.R.id.home;

        for (int item : ITEMS) {
            if ((v = activity.findViewById(item)) != null) {
                id = item;
                break;
            }
        }

        if (v == null)
            return;


        ViewGroup parent = (ViewGroup) v.getParent();
        // Only a parent holding exactly two children is handled; any other layout leaves
        // mHasUpButton unchanged.
        if (parent.getChildCount() != 2)
            return;


        // The up indicator is the sibling of the home view
        View v1 = parent.getChildAt(0);
        View v2 = parent.getChildAt(1);
        // Whichever child does not carry the matched id is taken as the up indicator.
        final View up = (v1.getId() == id) ? v2 : v1;

        if (up instanceof ImageView) {
            ImageView up1 = (ImageView) up;
            up1.setImageResource(R.drawable.ad_actionbar_up_arrow_xx);
        }
        // Set even when the sibling is not an ImageView, so home taps post the back event from
        // then on.
        mHasUpButton = true;
    }
}
