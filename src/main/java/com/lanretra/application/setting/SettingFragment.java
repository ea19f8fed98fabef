/*
 * Settings screen showing the signed-in user's profile image, email, name, app version and current
 * default language. Its rows open the language, linked-accounts and notification screens, or sign
 * out. Each row click posts an event on LanretraEventBus instead of navigating directly. The
 * fragment is registered on the bus only between onStart and onStop, so it refreshes the language
 * label from ChangeDefaultLanguageEvent only while started; the label is also filled when the view
 * is created.
 */
package com.lanretra.application.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.lanretra.android.R;
import com.lanretra.application.common.LanretraFragment;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.data_provider.LanretraPreference;
import com.lanretra.application.events.activity_events.ShowSettingLanguageEvent;
import com.lanretra.application.events.activity_events.ShowSettingNotificationEvent;
import com.lanretra.application.events.activity_events.ShowSettingSocialEvent;
import com.lanretra.application.events.activity_events.SignoutEvent;
import com.lanretra.application.events.settings.ChangeDefaultLanguageEvent;
import com.lanretra.application.json.AuthJson;
import com.lanretra.framework.CloudinaryUrl;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.picasso.LanretraPicasso;

public class SettingFragment extends LanretraFragment {

    /**
     * Kept so the bus handler can refresh the label. It stays null until onViewCreated runs, and
     * updateCurrentLanguage tolerates that.
     */
    private TextView mCurrentLanguageView;

    /**
     * One shared listener serves all four rows and dispatches on view id; any other id is ignored.
     */
    private final OnClickListener mClickListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.setting_language:
                    LanretraEventBus.getInstance().post(new ShowSettingLanguageEvent());
                    break;

                case R.id.setting_link_accounts:
                    LanretraEventBus.getInstance().post(new ShowSettingSocialEvent());
                    break;

                case R.id.setting_notification:
                    LanretraEventBus.getInstance().post(new ShowSettingNotificationEvent());
                    break;

                case R.id.setting_signout:
                    LanretraEventBus.getInstance().post(new SignoutEvent());
                    break;

                default:
                    break;
            }

        }
    };

    /**
     * All four ids must exist in the setting_list layout, otherwise findViewById returns null and
     * setOnClickListener throws.
     */
    private void registerOnClickListener(View view) {
        View signout = view.findViewById(R.id.setting_signout);
        View language = view.findViewById(R.id.setting_language);
        View notification = view.findViewById(R.id.setting_notification);
        View linkAccount = view.findViewById(R.id.setting_link_accounts);

        signout.setOnClickListener(mClickListener);
        language.setOnClickListener(mClickListener);
        notification.setOnClickListener(mClickListener);
        linkAccount.setOnClickListener(mClickListener);
    }

    /**
     * Requests a square image sized to the view's layout width in pixels. MATCH_PARENT or
     * WRAP_CONTENT are negative constants, so the layout must give this view a fixed width.
     */
    private void requestImage(ImageView profile, String urlString) {
        int width = profile.getLayoutParams().width;
        urlString = CloudinaryUrl.getHighQualityUrl(urlString, width, width);
        LanretraPicasso.with(profile.getContext()).load(urlString, R.drawable.grey_hex_f0_drawable).placeholder(R.color.grey_hex_eb).into(profile);
    }

    private void updateCurrentLanguage() {
        if (mCurrentLanguageView != null) {
            mCurrentLanguageView.setText(LanretraPreference.getDefaultLanguageName(mCurrentLanguageView.getContext()));
        }
    }

    private void updateUserInfo(View view) {
        // Assumes a signed-in user; a null result would fail at the first field access.
        AuthJson user = LanretraInstanceData.getCurrentUser(view.getContext());
        requestImage((ImageView) view.findViewById(R.id.setting_user_profile), user.profile_image_138);
        ((TextView) view.findViewById(R.id.setting_user_email)).setText(user.email);
        ((TextView) view.findViewById(R.id.setting_user_name)).setText(user.username);
        ((TextView) view.findViewById(R.id.setting_current_version)).setText(getStringWithoutException(R.string.app_version));
        // Stored before updateCurrentLanguage runs so the first call fills the label.
        mCurrentLanguageView = ((TextView) view.findViewById(R.id.setting_current_language));
        updateCurrentLanguage();
    }

    /**
     * Delivered only while registered, that is between onStart and onStop.
     */
    @Subscribe
    public void onChangeDefaultLanguage(ChangeDefaultLanguageEvent event) {
        updateCurrentLanguage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root element's own layout_ attributes are not applied.
        return inflater.inflate(R.layout.setting_list, null);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with unregister in onStop, so the fragment receives bus events only while
        // visible.
        LanretraEventBus.getInstance().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        LanretraEventBus.getInstance().unregister(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        updateUserInfo(view);
        // Listeners are attached after the user info is filled; both run once for each created
        // view.
        registerOnClickListener(view);
    }

    @Override
    public boolean sendGAView() {
        sendGAView("Settings");
        return true;
    }

}
