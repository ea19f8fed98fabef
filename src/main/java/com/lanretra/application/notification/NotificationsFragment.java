/*
 * Lists the user's notifications in a pull-to-refresh list, starting a fetch in onCreate and
 * another on each pull. A shared response handler rebuilds the adapter from LanretraInstanceData,
 * resets the unread count, and shows or hides the empty-state view. Read flags are recomputed on
 * every rebuild. Tapping a row marks it read and posts a navigation event chosen by its source
 * type. Between onStart and onStop it is on the event bus and rebuilds when an
 * UpdateNotificationListEvent arrives.
 */
package com.lanretra.application.notification;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.squareup.otto.Subscribe;
import com.lanretra.android.R;
import com.lanretra.application.common.LanretraFragment;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.events.activity_events.BackPressedWithoutPropagationToFragmentEvent;
import com.lanretra.application.events.activity_events.ShowCardEvent;
import com.lanretra.application.events.activity_events.ShowCollectionEvent;
import com.lanretra.application.events.activity_events.ShowFragmentEvent;
import com.lanretra.application.events.activity_events.ShowMessageEvent;
import com.lanretra.application.events.activity_events.ShowUserEvent;
import com.lanretra.application.events.notification.UpdateNotificationListEvent;
import com.lanretra.application.helper.LanretraGoogleAnalyticsHelper;
import com.lanretra.application.json.NotificationJson;
import com.lanretra.custom_view.LanretraToast;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.network.APIResponseHandler;

import java.util.List;

public class NotificationsFragment extends LanretraFragment implements AdapterView.OnItemClickListener {
    private NotificationAdapter mAdapter;
    private View mEmptyView = null;
    private PullToRefreshListView mListView;
    /**
     * Used for both the first load and every pull-to-refresh. mListView is set only in
     * onViewCreated, so an error arriving before then skips ending the refresh spinner.
     */
    private final APIResponseHandler<NotificationJson[]> mListener = new APIResponseHandler<NotificationJson[]>() {
		@Override
		public void onErrorResponse(VolleyError error) {
			super.onErrorResponse(error);
			if (mListView != null) {
				mListView.onRefreshComplete();
			}
			LanretraToast.show(getActivity(), getStringWithoutException(R.string.fail_to_load_notifications));
		}

        @Override
        public void onResponse(NotificationJson[] response) {
            super.onResponse(response);

            // Skipped when the fragment is not visible. The list is rebuilt from
            // LanretraInstanceData, not directly from the response array.
            if (!isVisible()) {
                return;
            }

            updateNotificationContents();
            LanretraInstanceData.setUnreadNotificationNumber(0);

            // adapter.clear() in the rebuild also drops the blank seed item, so a count of 0 means
            // no notifications.
            if (mAdapter.getCount() == 0) {
                showEmptyNotification(true);
            } else {
                showEmptyNotification(false);
            }
        }
    };

    private NotificationJson[] mNotifications = null;

    /**
     * Records the notification as read and rebuilds first, so its row turns to the read
     * background. An empty source type stops after that step. A user source passes the string
     * source_id, while collection, card and message pass the numeric getSourceId(). Any other type
     * posts nothing.
     */
    private void handleNotification(NotificationJson notification) {
        LanretraInstanceData.addReadNotification(notification);
        updateNotificationContents();

        String sourceType = notification.source_type;

        if (TextUtils.isEmpty(sourceType)) {
            return;
        }

        if(sourceType.equals("user")) {
            LanretraEventBus.getInstance().post(new ShowUserEvent(notification.source_id, ShowFragmentEvent.Type.ADD));
        } else if(sourceType.equals("collection")) {
            LanretraEventBus.getInstance().post(new ShowCollectionEvent(notification.getSourceId(), ShowFragmentEvent.Type.ADD));
        } else if(sourceType.equals("card")) {
            LanretraEventBus.getInstance().post(new ShowCardEvent(notification.getSourceId(), ShowFragmentEvent.Type.ADD));
        } else if(sourceType.equals("message")) {
            LanretraEventBus.getInstance().post(new ShowMessageEvent(notification.getSourceId()));
        }
    }

    private void showEmptyNotification(boolean show) {
        if (show) {
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mEmptyView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Flags are applied in this order: all read, then the first N items unread, where N is the
     * initial unread count. Finally, every stored read notification found in the adapter is marked
     * read again, overriding the unread step. Example: with 2 items and N = 3, only item 0 is
     * marked unread, because at i = 1 the check count − 1 <= i stops the loop.
     */
    private void updateNotificationContents() {
        int lastUnreadNotificationNumber = LanretraInstanceData.getInitialUnreadNotificationNumber();
        mNotifications = LanretraInstanceData.getNotifications();

        mAdapter.clear();
        for(NotificationJson notification : mNotifications) {
            mAdapter.add(notification);
        }
        mAdapter.setAllRead();

        for(int i = 0; i < lastUnreadNotificationNumber; i++) {
            if (mAdapter.getCount() - 1 <= i) {
                break;
            }
            NotificationJson item = mAdapter.getItem(i);
            mAdapter.setRead(item.id, false);
        }

        NotificationJson[] readNotifications = LanretraInstanceData.getReadNotifications();
        for(NotificationJson notification : readNotifications) {
            if(mAdapter.getPosition(notification) >= 0) {
                mAdapter.setRead(notification.id, true);
            }
        }
        mListView.onRefreshComplete();
    }

    @Override
    public int getContainerViewId() {
        return R.id.content;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mNotifications = LanretraInstanceData.getNotifications();

        mAdapter = NotificationAdapter.create(getActivity());

        // This first request leaves caching on, so a stored response can be delivered without a
        // network call.
        DefaultNotificationRequest notificationRequest = DefaultNotificationRequest.newRequest(getActivity(), mListener);
        getLanretraService().request(notificationRequest);
    }

    @Override
    protected boolean onCreateOptionsMenuImpl(Menu menu, MenuInflater inflater) {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.notification_list, parent, false);

        // A tap on the root outside the list posts a back-pressed event.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LanretraEventBus.getInstance().post(new BackPressedWithoutPropagationToFragmentEvent());
            }
        });

        return rootView;
    }

    @Override
    protected void onInitActionBar(ActionBar actionBar) {
        super.onInitActionBar(actionBar);
        showActionbarUpIcon();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Position 0 is skipped and position − 1 indexes the stored list, so row positions are
        // treated as one ahead of the data index. Rows whose item id is 0 or less are ignored.
        if (id <= 0 || position <= 0) {
            return;
        }

        NotificationJson notification = LanretraInstanceData.getNotification(position - 1);
        if (notification != null) {
            handleNotification(notification);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so list updates are delivered between onStart and onStop.
        LanretraEventBus.getInstance().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        LanretraEventBus.getInstance().unregister(this);
    }

    @Subscribe
    public void onUpdateNotifications(UpdateNotificationListEvent mUpdateNotificationListEvent) {
        updateNotificationContents();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mListView = (PullToRefreshListView) view.findViewById(android.R.id.list);
        mListView.setAdapter(mAdapter);
        // Shows the refresh spinner until onRefreshComplete runs after a response.
        mListView.setRefreshing(true);
        mListView.setOnItemClickListener(this);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                DefaultNotificationRequest notificationRequest = DefaultNotificationRequest.newRequest(getActivity(), mListener);
                // Caching is off only for the call that queues this request, which keeps it from
                // being served from the cache entry that never expires. It is switched back on
                // right after.
                notificationRequest.setShouldCache(false);
                getLanretraService().request(notificationRequest);
                notificationRequest.setShouldCache(true);
            }
        });

        this.mEmptyView = (View) view.findViewById(R.id.notification_empty_text);
    }

    @Override
    public boolean sendGAView() {
        // Reports a screen view named "Notification" and returns true.
        LanretraGoogleAnalyticsHelper.sendView(getActivity(), "Notification", null);
        return true;
    }
}
