/*
 * Base fragment for sign screens. It hides the home icon in the action bar, adds no menu items,
 * and files every analytics event it sends under the AndroidSignUp category.
 */
package com.lanretra.application.sign;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.lanretra.application.common.LanretraFragment;
import com.lanretra.application.helper.LanretraGoogleAnalyticsHelper;

public class LanretraSignFragment extends LanretraFragment {
    @Override
    protected void onInitActionBar(ActionBar actionBar) {
        super.onInitActionBar(actionBar);
        actionBar.setDisplayShowHomeEnabled(false);
    }

    @Override
    public boolean onCreateOptionsMenuImpl(Menu menu, MenuInflater inflater) {
        // Returns true without inflating anything, so the menu is shown but stays empty.
        return true;
    }

    @Override
    protected void sendGAEvent(LanretraGoogleAnalyticsHelper.EventAction action, LanretraGoogleAnalyticsHelper.EventName name, int index) {
        // The int index is widened to long because it is passed as the analytics event value.
        LanretraGoogleAnalyticsHelper.sendEvent(LanretraGoogleAnalyticsHelper.EventCategory.AndroidSignUp, action, name, (long)index);
    }
}
