/*
 * Language screen that reads and writes the user's default language in LanretraPreference. A tap
 * stores the chosen code and name and posts ChangeDefaultLanguageEvent, which SettingFragment uses
 * to refresh its label.
 */
package com.lanretra.application.setting.language;

import android.content.Context;

import com.lanretra.application.data.Language;
import com.lanretra.application.data_provider.LanretraPreference;
import com.lanretra.application.events.settings.ChangeDefaultLanguageEvent;
import com.lanretra.framework.LanretraEventBus;

public class UserSettingLanguageFragment extends SettingLanguageFragment {
    @Override
    protected String getInitLanguageCode(Context context) {
        return LanretraPreference.getDefaultLanguageCode(context);
    }

    @Override
    protected LanguageAdapter makeAdapter(Context context) {
        return new LanguageAdapter(context) {

            @Override
            protected void onLanguageCLick(Language language) {
                // The preference is saved before the event is posted, so subscribers that read it
                // see the new value.
                LanretraPreference.setDefaultLanguage(getContext(), language.mCode, language.mName);
                LanretraEventBus.getInstance().post(new ChangeDefaultLanguageEvent());
            }
        };
    }

    @Override
    public boolean sendGAView() {
        sendGAView("Settings", "Language");
        return true;
    }
}
