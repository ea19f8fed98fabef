/*
 * Shows the followers of one collection in a paged list. onAttach looks up the collection from the
 * collection_id argument. onViewCreated either shows the empty message when the follower count
 * parses to zero, or sets up the adapter and asks for the first page. onScroll asks for the next
 * page once the last row comes into view. Each request carries mLastSequence, and each response
 * appends users and advances it; a page of fewer than ten users ends paging. mInFeeding and
 * mNoMoreContent are shared by the scroll listener and the response handler, and stop onScroll
 * from starting a request while one is marked in progress or after the end.
 */
package com.lanretra.application.collection.followers;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.android.volley.VolleyError;
import com.lanretra.android.R;
import com.lanretra.application.common.LanretraFragment;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.events.activity_events.ShowFragmentEvent;
import com.lanretra.application.events.activity_events.ShowUserEvent;
import com.lanretra.application.json.CollectionFollowersJson;
import com.lanretra.application.json.CollectionJson;
import com.lanretra.application.json.SimpleUserJson;
import com.lanretra.framework.FormatHelper;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.network.APIResponseHandler;

public class CollectionFollowersFragment extends LanretraFragment implements AbsListView.OnScrollListener {
    private CollectionJson mCollection;
    
    /**
     * Sequence cursor sent with each request; 0 means the first page, and it is replaced by the
     * sequence of each successful response.
     */
    private int mLastSequence = 0;

    private CollectionFollowersAdapter mAdapter;

    private boolean mNoMoreContent = false;

    /**
     * Set from the handler's onReady until its response or error arrives; onScroll requests
     * nothing while it is true.
     */
    private boolean mInFeeding = false;
    
    private void startFeed(int sequence) {
        getLanretraService().request(CollectionFollowersRequest.newRequest(getActivity(),
                mCollection.id, sequence, new APIResponseHandler<CollectionFollowersJson>() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        super.onErrorResponse(error);
                        mInFeeding = false;
                        
                        // After a failure the same sequence is retried two seconds later, and only
                        // if the fragment is still added to its activity.
                        sHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isAdded()) {
                                    startFeed(mLastSequence);
                                }
                            }
                        }, 2 * 1000);
                    }
        
                    @Override
                    public void onReady() {
                        super.onReady();
                        mInFeeding = true;
                    }
        
                    @Override
                    public void onResponse(final CollectionFollowersJson response) {
                        super.onResponse(response);
        
                        if (response.followers != null && response.followers.length > 0) {
                            // Change notifications are paused while the whole page is added, so
                            // the list refreshes once, at the notifyDataSetChanged that follows.
                            mAdapter.setNotifyOnChange(false);
                            for (SimpleUserJson follower : response.followers) {
                                mAdapter.add(follower);
                            }
        
                            mAdapter.notifyDataSetChanged();
                        }
        
                        // A null or short page, for example 7 users, counts as the last one; this
                        // also removes the adapter's loading row.
                        if (response.followers == null || response.followers.length < 10) {
                            mNoMoreContent = true;
                            mAdapter.setNoMoreContent(mNoMoreContent);
                        }
        
                        mLastSequence = response.sequence;
                        mInFeeding = false;
                    }
        }));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The collection_id argument selects the collection that the action bar title,
        // onViewCreated and every page request read.
        mCollection = LanretraProvider.getCollection(getArguments().getInt("collection_id"));
    }

    @Override
    protected boolean onCreateOptionsMenuImpl(Menu menu, MenuInflater inflater) {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.collection_follower, container, false);
    }
    
    @Override
    protected void onInitActionBar(ActionBar ab) {
        super.onInitActionBar(ab);
        ab.setDisplayShowTitleEnabled(true);
        showActionbarUpIcon();
        ab.setDisplayShowHomeEnabled(false);
        
        String followersCount = null;
        try {
            // A count that parses is formatted for display, and one that does not parse, including
            // a null count, is shown as it stands. The NullPointerException branch covers a null
            // mCollection and shows the word Collection instead.
            followersCount = FormatHelper.geFormattedNumberString(Integer.parseInt(mCollection.followers_count));
        } catch (NumberFormatException ex) {
            followersCount = mCollection.followers_count;
        } catch (NullPointerException ex) {
            followersCount = "Collection";
        }
        ab.setTitle(getStringWithoutException(R.string._s_followers, followersCount));
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        if (mAdapter == null || mNoMoreContent || mInFeeding) {
            return;
        }

        final int count = mAdapter.getCount();

        // Example: with 20 users plus the loading row, count is 21; when first visible index 12
        // plus 9 visible rows reaches 21, the next page is requested.
        if (count != 0 && firstVisibleItem + visibleItemCount >= count) {
            startFeed(mLastSequence);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final TextView descriptionTextView = (TextView) view.findViewById(R.id.description);

        try {
            // A count of zero shows the empty message and returns before the adapter exists, so no
            // request is made and onScroll stops at its null-adapter check. A count that does not
            // parse is treated like a nonzero one.
            final int followersCount = Integer.parseInt(mCollection.followers_count);
            if (followersCount == 0) {
                descriptionTextView.setText(getStringWithoutException(R.string.you_dont_have_any_followers_yet));
                return;
            }
        } catch(NumberFormatException ex) {
        }
        
        descriptionTextView.setVisibility(View.GONE);
        
        mAdapter = new CollectionFollowersAdapter(getActivity());
        
        final ListView listView = (ListView) view.findViewById(R.id.list);
        listView.setAdapter(mAdapter);
        
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Tapping a follower opens that user's profile, by posting a ShowUserEvent
                // asynchronously on the app event bus.
                final SimpleUserJson user = mAdapter.getItem(position);
                if (user != null) {
                    LanretraEventBus.getInstance().postAsync(new ShowUserEvent(user.username, ShowFragmentEvent.Type.ADD));
                }
            }
        });
        
        // This is the first page request; mLastSequence is still 0, so no sequence parameter is
        // sent.
        startFeed(mLastSequence);
    }
}
