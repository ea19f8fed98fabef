package com.lanretra.test;

import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lanretra.android.R;
import com.lanretra.application.activity_helper.ActivityEventDispatcher;
import com.lanretra.application.common.IDrawerManageable;
import com.lanretra.application.fragment_manager.ILanretraFragmentManageable;
import com.lanretra.application.fragment_manager.LanretraFragmentManager;
import com.lanretra.application.main.side_menu.SideMenuHelper;
import com.lanretra.framework.LanretraEventBus;

/**
 * Throwaway host for the app's screens while the main activity is written elsewhere: a drawer
 * with the side menu (SideMenuHelper) beside the content pane, the app's fragment manager and its
 * ActivityEventDispatcher on the bus, as the app's code asks of its host.
 */
public class ScreenHostActivity extends SherlockFragmentActivity implements ILanretraFragmentManageable, IDrawerManageable {
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private LanretraFragmentManager mFragmentManager;
    private ActivityEventDispatcher mDispatcher;
    private SideMenuHelper mSideMenu;
    private ListView mSideList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDrawerLayout = new DrawerLayout(this);
        FrameLayout content = new FrameLayout(this);
        content.setId(R.id.content);
        mDrawerLayout.addView(content, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mSideList = new ListView(this);
        mDrawerLayout.addView(mSideList, new DrawerLayout.LayoutParams(600, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT));
        setContentView(mDrawerLayout);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ad_actionbar_up_arrow_xx, R.string.app_name, R.string.app_name);

        mFragmentManager = new LanretraFragmentManager(this, this);
        mDispatcher = new ActivityEventDispatcher(this);
        mSideMenu = new SideMenuHelper(this, this, mSideList, new SideMenuHelper.OnSideItemClickListener() {
            @Override
            public void onSideItemClick(View view) {
                mDrawerLayout.closeDrawers();
            }
        });
        mSideMenu.initNavigationDrawer(this);
        LanretraEventBus.getInstance().register(mDispatcher);
        LanretraEventBus.getInstance().register(mSideMenu);
        mSideMenu.reloadExploresIfNeeded();
    }

    @Override
    protected void onDestroy() {
        LanretraEventBus.getInstance().unregister(mDispatcher);
        LanretraEventBus.getInstance().unregister(mSideMenu);
        super.onDestroy();
    }

    /** The side menu's list, whose rows the tests tap. */
    public ListView getSideList() {
        return mSideList;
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
