/*
 * Lists every language so the user can choose the one a card is published in, reusing the settings
 * language list. The initial code comes from the "language_code" argument. The adapter's click
 * first posts the chosen language, then posts a back-press event. The screen has no drawer, and
 * its title is set in the action bar.
 */
package com.lanretra.application.add_card.language;

import android.content.Context;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.lanretra.android.R;
import com.lanretra.application.data.Language;
import com.lanretra.application.events.activity_events.BackPressedWithoutPropagationToFragmentEvent;
import com.lanretra.application.events.add_card.ChangePusblishLanguageEvent;
import com.lanretra.application.setting.language.SettingLanguageFragment;
import com.lanretra.framework.LanretraEventBus;

/**
 * Every language, to choose the one a card is published in. The choice goes back to the writing
 * form as a ChangePusblishLanguageEvent and the screen closes.
 */
public class PublishLanguageListFragment extends SettingLanguageFragment {
    private String mViewName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Used only as the view name sent with sendGAView.
            mViewName = args.getString("view_name");
        }
    }

    @Override
    protected String getInitLanguageCode(Context context) {
        Bundle args = getArguments();
        // The starting code comes from the caller's arguments and is null when there are none.
        return args == null ? null : args.getString("language_code");
    }

    @Override
    protected LanguageAdapter makeAdapter(Context context) {
        return new LanguageAdapter(context) {
            @Override
            protected void onLanguageCLick(Language language) {
                // The language is posted before the close event, so the form gets it before this
                // screen goes.
                LanretraEventBus.getInstance().post(new ChangePusblishLanguageEvent(language));
                LanretraEventBus.getInstance().post(new BackPressedWithoutPropagationToFragmentEvent());
            }
        };
    }

    @Override
    public boolean isDrawerEnabled() {
        return false;
    }

    @Override
    protected boolean onCreateOptionsMenuImpl(Menu menu, MenuInflater inflater) {
        // Adds no menu items of its own.
        return true;
    }

    @Override
    protected void onInitActionBar(ActionBar actionBar) {
        super.onInitActionBar(actionBar);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setTitle(getString(R.string.language));
    }

    @Override
    public boolean sendGAView() {
        // mViewName may be null when no arguments were given.
        sendGAView(mViewName, "Language");
        return true;
    }
}
