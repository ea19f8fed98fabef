package com.lanretra.application.add_card;

import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lanretra.android.R;
import com.lanretra.application.activity_helper.ActivityEventDispatcher;
import com.lanretra.application.common.IDrawerManageable;
import com.lanretra.application.common.LanretraFragment;
import com.lanretra.application.fragment_manager.ILanretraFragmentManageable;
import com.lanretra.application.fragment_manager.LanretraFragmentManager;
import com.lanretra.framework.LanretraEventBus;

/**
 * Hosts the app's screens the way the main activity does, for tests: a drawer around R.id.content,
 * a LanretraFragmentManager, and the app's ActivityEventDispatcher on the bus. Its first page is
 * the "Lanretra it" form on the intent's extras, as for a share from another app (the home page
 * can't be laid out under Robolectric yet).
 */
public class FragmentHostActivity extends SherlockFragmentActivity implements ILanretraFragmentManageable, IDrawerManageable {
    private LanretraFragmentManager mFragmentManager;
    private ActivityEventDispatcher mEventDispatcher;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDrawerLayout = new DrawerLayout(this);
        FrameLayout content = new FrameLayout(this);
        content.setId(R.id.content);
        mDrawerLayout.addView(content, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mDrawerLayout.addView(new View(this), new DrawerLayout.LayoutParams(200, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT));
        setContentView(mDrawerLayout);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ad_actionbar_up_arrow_xx, R.string.app_name, R.string.app_name);

        mFragmentManager = new LanretraFragmentManager(this, this);
        mEventDispatcher = new ActivityEventDispatcher(this);
        LanretraEventBus.getInstance().register(mEventDispatcher);
        mFragmentManager.initAsLanretraItFragment(getIntent().getExtras());
    }

    @Override
    protected void onDestroy() {
        LanretraEventBus.getInstance().unregister(mEventDispatcher);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        LanretraFragment fragment = mFragmentManager.getContentFragment();
        if (fragment != null && fragment.onBackPressed()) return;
        if (mFragmentManager.getBackStackEntryCount() > 0) {
            mFragmentManager.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public LanretraFragmentManager getLanretraFragmentManager() {
        return mFragmentManager;
    }

    @Override
    public void setDrawerEnable(boolean enable) {
        mDrawerLayout.setDrawerLockMode(enable ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    @Override
    public DrawerLayout getDrawerLayout() {
        return mDrawerLayout;
    }

    @Override
    public ActionBarDrawerToggle getDrawerToggle() {
        return mDrawerToggle;
    }
}
