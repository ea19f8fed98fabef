/*
 * Shows an interest's history screen: a header of new member and card counts, the timeline list,
 * and a footer. onCreate reads the arguments, onCreateView builds the list with its header and
 * footer, and onViewCreated attaches an empty adapter and sends one request. The response handler
 * shows a loading indicator when the request starts, and fills the adapter and header on success.
 * On failure, it hides the indicator and leaves the screen.
 */
package com.lanretra.application.interest.history;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.android.volley.VolleyError;
import com.lanretra.android.R;
import com.lanretra.application.common.LanretraFragment;
import com.lanretra.application.events.activity_events.BackPressedWithPropagationToFragmentEvent;
import com.lanretra.application.events.activity_events.HideLoadingEvent;
import com.lanretra.application.events.activity_events.ShowLoadingEvent;
import com.lanretra.application.json.InterestHistoryJson;
import com.lanretra.custom_view.LanretraToast;
import com.lanretra.framework.StringHelper;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.network.APIResponseHandler;

import java.util.ArrayList;
import java.util.List;

public class InterestHistoryFragment extends LanretraFragment {
    private int mInterestId;
    private String mInterestTitle;
    private String mLanguageCode;

    private View mHeader;
    private InterestHistoryAdapter mAdapter;
    private ListView mListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments give -1 for the id and null for the title and the language code.
        mInterestId = getArguments().getInt("party_id", -1);
        mInterestTitle = getArguments().getString("party_title");
        mLanguageCode = getArguments().getString("language_code");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.interest_history, container, false);
        mListView = (ListView) root.findViewById(R.id.interest_history_list);

        // The header and footer are added here, before setAdapter runs in onViewCreated, because
        // older ListView versions reject addHeaderView once an adapter is set.
        mHeader = inflater.inflate(R.layout.interest_history_header, null);
        // Null sets only the two section titles, so the header reads correctly before the counts
        // arrive.
        updateHeaderView(null);
        // Passing false keeps the header and footer from being selectable list items.
        mListView.addHeaderView(mHeader, null, false);

        View footer = inflater.inflate(R.layout.interest_history_footer,null);
        mListView.addFooterView(footer, null, false);

        return root;
    }

    @Override
    protected void onInitActionBar(ActionBar actionBar) {
        super.onInitActionBar(actionBar);
        actionBar.setDisplayShowTitleEnabled(true);
        showActionbarUpIcon();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setTitle(getStringWithoutException(R.string.interest_history));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mAdapter = new InterestHistoryAdapter(getActivity(), new ArrayList<IInterestHistory>());
        mListView.setAdapter(mAdapter);

        getLanretraService().request(InterestHistoryRequest.newRequest(view.getContext(), mInterestId, mLanguageCode, new APIResponseHandler<InterestHistoryJson>() {

            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                LanretraEventBus.getInstance().postAsync(new HideLoadingEvent());
                // The response may arrive after the fragment is detached, when getActivity would
                // be null, so the navigation and the toast are skipped then. The loading indicator
                // is hidden either way.
                if(isAdded()) {
                    LanretraEventBus.getInstance().postAsync(new BackPressedWithPropagationToFragmentEvent());
                    LanretraToast.show(getActivity(), getStringWithoutException(R.string.fail_to_connect_a_server));
                }
            }

            @Override
            public void onReady() {
                super.onReady();
                LanretraEventBus.getInstance().postAsync(new ShowLoadingEvent(getStringWithoutException(R.string.loading)));
            }

            @Override
            public void onResponse(InterestHistoryJson interestHistoryJson) {
                super.onResponse(interestHistoryJson);
                // Builds the rows using the title from the arguments, which labels the creation
                // entry. Then it replaces the adapter contents and fills in the header counts.
                InterestHistoryFactory factory = new InterestHistoryFactory(mInterestTitle);
                List<IInterestHistory> interestHistoryList = factory.createInterestHistoryFrom(interestHistoryJson);
                mAdapter.setItems(interestHistoryList);
                updateHeaderView(interestHistoryJson);
                LanretraEventBus.getInstance().postAsync(new HideLoadingEvent());
            }
        }));
    }

    private void updateHeaderView(InterestHistoryJson interestHistoryJson) {
        View headerMembers = mHeader.findViewById(R.id.interest_history_header_members);
        ((TextView)headerMembers.findViewById(R.id.interest_history_header_title)).setText("New Members");
        // Count texts are set only when data is given. Otherwise, whatever the layout holds stays.
        if(interestHistoryJson!=null){
            ((TextView)headerMembers.findViewById(R.id.interest_history_header_yesterday_num)).setText(interestHistoryJson.getYesterdayMemberCount());
            ((TextView)headerMembers.findViewById(R.id.interest_history_header_week_num)).setText(interestHistoryJson.getWeekMemberCount());
        }

        View headerCards = mHeader.findViewById(R.id.interest_history_header_cards);
        ((TextView)headerCards.findViewById(R.id.interest_history_header_title)).setText("New Cards");
        if(interestHistoryJson!=null){
            ((TextView)headerCards.findViewById(R.id.interest_history_header_yesterday_num)).setText(interestHistoryJson.getYesterdayCardCount());
            ((TextView)headerCards.findViewById(R.id.interest_history_header_week_num)).setText(interestHistoryJson.getWeekCardCount());
        }
    }

    @Override
    public boolean sendGAView() {
        // Sends a screen view whose label joins, with "_", the upper-cased language code, the
        // interest id and the title. For example, "en", 42 and a title give "EN", "42" and that
        // title.
        sendGAView("Interest", "History", StringHelper.join("_", mLanguageCode.toUpperCase(), String.valueOf(mInterestId), mInterestTitle));
        return true;
    }
}
