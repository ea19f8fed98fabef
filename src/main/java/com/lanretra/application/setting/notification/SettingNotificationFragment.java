/*
 * Shows the user's notification preferences as a list that can be toggled, and sends back only the
 * toggled ones when the screen is destroyed. onViewCreated wires up the list and issues a read
 * request. Its response goes to setPreferences, which keeps the live array for editing and a deep
 * copy as the baseline. Taps flip the value on the live objects, which the adapter shares.
 * onDestroy then compares live against baseline through getChangedPreferences to decide whether to
 * send an update.
 */
package com.lanretra.application.setting.notification;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.lanretra.android.R;
import com.lanretra.application.common.LanretraFragment;
import com.lanretra.framework.DipPixelHelper;
import com.lanretra.framework.network.APIResponseHandler;

import java.util.ArrayList;
import java.util.List;

public class SettingNotificationFragment extends LanretraFragment {

    private NotificationPreferenceAdapter mNotificationsAdapter;
    private ListView mListView;
    private View mLoadingView;
    /**
     * Per-item copies made in setPreferences and never given to the adapter, so taps cannot alter
     * them; index-aligned with mPreferences.
     */
    private NotificationPreferenceJson[] mOriginalPreferences;
    /**
     * The same objects the adapter displays; null until the first response arrives.
     */
    private NotificationPreferenceJson[] mPreferences;

    /**
     * Return only user changed items
     */
    public List<NotificationPreferenceJson> getChangedPreferences() {
        List<NotificationPreferenceJson> pushSettingList = new ArrayList<NotificationPreferenceJson>();
        // Before the response arrives nothing can have changed, and mOriginalPreferences is still
        // null as well.
        if(null == mPreferences) return pushSettingList;

        for(int i = 0; i < mPreferences.length; i++) {
            NotificationPreferenceJson current = mPreferences[i];
            NotificationPreferenceJson original = mOriginalPreferences[i];
            // Only value is compared, so a preference toggled twice matches its baseline again and
            // is not sent.
            if(current.value != original.value) {
                pushSettingList.add(current);
            }
        }
        return pushSettingList;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.setting_notification, container, false);
    }

    @Override
    public void onDestroy() {
        List<NotificationPreferenceJson> changedPreferences = getChangedPreferences();
        if(!changedPreferences.isEmpty()) {
            // A null listener is accepted here; the request builder puts a default handler in its
            // place.
            getLanretraService().request(NotificationPreferencesRequest.newUpdateRequest(getActivity(), changedPreferences, null));
        }
        super.onDestroy();
    }

    @Override
    protected void onInitActionBar(ActionBar actionBar) {
        super.onInitActionBar(actionBar);
        showActionbarUpIcon();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mNotificationsAdapter = new NotificationPreferenceAdapter(getActivity());
        mListView = (ListView) view.findViewById(R.id.setting_notification_listview);
        mLoadingView = view.findViewById(R.id.loading);

        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

        View header = layoutInflater.inflate(R.layout.setting_notification_header, mListView, false);
        View footer = layoutInflater.inflate(R.layout.setting_list_footer, mListView, false);
        mListView.addHeaderView(header, null, false);
        mListView.addFooterView(footer, null, false);
        mListView.setAdapter(mNotificationsAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int itemPosition, long l) {
                // Header rows take the first positions, so with the single header a tap at
                // position 1 maps to adapter index 0; a negative result means the header itself.
                int i = itemPosition - mListView.getHeaderViewsCount();
                if (i >= 0) {
                    NotificationPreferenceJson pref = mNotificationsAdapter.getItem(i);
                    // Changes the shared object in place, which is what getChangedPreferences
                    // later detects against the baseline.
                    pref.value = !pref.value;
                    mNotificationsAdapter.notifyDataSetChanged();
                }
            }
        });
        getLanretraService().request(NotificationPreferencesRequest.newGetRequest(getActivity(),
                new APIResponseHandler<NotificationPreferenceJson[]>() {
                    @Override
                    public void onResponse(NotificationPreferenceJson[] prefs) {
                        // The response can arrive after the fragment has been detached, when its
                        // views and activity are no longer usable.
                        if(!isAdded()) return;
                        setPreferences(prefs);
                        mListView.setVisibility(View.VISIBLE);
                        mLoadingView.setVisibility(View.GONE);
                    }
                }));
    }

    @Override
    public boolean sendGAView() {
        sendGAView("Settings", "Pushnotification");
        return true;
    }

    public void setPreferences(NotificationPreferenceJson[] prefs) {
        mPreferences = prefs;
        // clone copies only the array, so its slots still point at the live objects; the loop
        // below replaces each slot with its own copy.
        mOriginalPreferences = mPreferences.clone();
        for(int i = 0; i < mPreferences.length; i++) {
            NotificationPreferenceJson notificationSubscriptionJson = mPreferences[i];
            mOriginalPreferences[i] = new NotificationPreferenceJson(notificationSubscriptionJson);
        }
        mNotificationsAdapter.setNotificationPreferences(prefs);
    }

    private static class NotificationPreferenceAdapter extends ArrayAdapter<NotificationPreferenceJson> {
        /**
         * One density-independent pixel converted to pixels for the current screen.
         */
        private int mPadding;

        public NotificationPreferenceAdapter(Context context) {
            // Resource id 0 goes unused because getView inflates each row itself.
            super(context, 0, new ArrayList<NotificationPreferenceJson>());
            mPadding = DipPixelHelper.getPixel(context, 1.0F);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (null == view) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.setting_notification_item, parent, false);
            }
            // Both branches set every side because a recycled row may still carry the padding from
            // its previous position.
            if (position == 0) {
                // Only the first item gets top padding.
                view.setPadding(mPadding, mPadding, mPadding, mPadding);
            } else {
                view.setPadding(mPadding, 0, mPadding, mPadding);
            }

            NotificationPreferenceJson notificationSubscriptionJson = getItem(position);

            view.findViewById(R.id.check_mark).setSelected(notificationSubscriptionJson.value);
            ((TextView)view.findViewById(R.id.title)).setText(notificationSubscriptionJson.display_name);
            return view;
        }

        public void setNotificationPreferences(NotificationPreferenceJson[] prefs) {
            // Replaces rather than appends, so a second response does not duplicate rows;
            // ArrayAdapter's add notifies the list after each item.
            clear();
            for(NotificationPreferenceJson pref : prefs) {
                add(pref);
            }
        }
    }
}
