package com.lanretra.application.common;

import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;

/**
 * Gives fragments access to the host's navigation drawer and its action bar toggle.
 */
public interface IDrawerManageable {
    /**
     * Drawer의 동작을 허용하거나 막는다.
     */
    public void setDrawerEnable(boolean enable);

    /**
     * Drawer를 얻는다.
     */
    public DrawerLayout getDrawerLayout();

    /**
     * Drawer ActionBar 연결자를 얻는다.
     */
    public ActionBarDrawerToggle getDrawerToggle();
}
