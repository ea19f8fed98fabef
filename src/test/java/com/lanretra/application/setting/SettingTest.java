package com.lanretra.application.setting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lanretra.android.R;
import com.lanretra.application.data.Language;
import com.lanretra.application.data_provider.LanretraPreference;
import com.lanretra.application.setting.language.UserSettingLanguageFragment;
import com.lanretra.test.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The settings screens, hosted as the app hosts them, joined through the app's event bus.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {
    private ActivityController<SherlockFragmentActivity> mController;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        TestSupport.signUp("alice");
        mController = Robolectric.buildActivity(SherlockFragmentActivity.class).setup();
    }

    @After
    public void tearDown() {
        // Stopping unregisters the screens from the bus, which outlives this test.
        mController.pause().stop().destroy();
        TestSupport.stopServer();
    }

    @Test
    public void choosingALanguageShowsOnTheSettingsScreen() {
        SherlockFragmentActivity activity = mController.get();
        SettingFragment settings = new SettingFragment();
        UserSettingLanguageFragment languages = new UserSettingLanguageFragment();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, settings).add(android.R.id.content, languages).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = (ListView) languages.getView().findViewById(R.id.setting_language_list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Language && "de".equals(((Language) item).mCode)) {
                adapter.getView(i, null, list).performClick();
            }
        }
        assertEquals("de", LanretraPreference.getDefaultLanguageCode(activity));
        assertEquals("Deutsch", ((TextView) settings.getView().findViewById(R.id.setting_current_language)).getText().toString());
    }
}
