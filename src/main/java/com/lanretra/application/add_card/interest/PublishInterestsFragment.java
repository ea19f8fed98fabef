/*
 * Lets the user choose interests for a card. onCreate reads the chosen interests (as JSON), the
 * language code and the view name from the arguments. onActivityCreated runs a first search with
 * an empty keyword. Each search response replaces the found list, and updateList rebuilds the rows
 * with chosen interests first, then found ones not already chosen, and restores the check marks. A
 * row tap updates the chosen list and posts a copy of it. The done button only closes the screen.
 */
package com.lanretra.application.add_card.interest;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.lanretra.android.R;
import com.lanretra.application.common.LanretraFragment;
import com.lanretra.application.common.network.SearchInterestsRequest;
import com.lanretra.application.events.activity_events.BackPressedWithoutPropagationToFragmentEvent;
import com.lanretra.application.events.add_card.PublishInterestSelectEvent;
import com.lanretra.application.json.CardJson;
import com.lanretra.application.json.InterestJson;
import com.lanretra.custom_view.LanretraToast;
import com.lanretra.framework.KeyboardHelper;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.network.APIResponseHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Interests to tag a card with: the chosen ones first, then those found by the search field in the
 * card's language. Each tap sends the whole chosen list back as a PublishInterestSelectEvent.
 */
public class PublishInterestsFragment extends LanretraFragment implements AdapterView.OnItemClickListener {
    /**
     * Kept in the order picked; these rows always come first in the list.
     */
    private final ArrayList<CardJson.SimpleInterest> mSelectedInterests = new ArrayList<CardJson.SimpleInterest>();
    /**
     * Replaced as a whole by each search response.
     */
    private final List<CardJson.SimpleInterest> mFoundInterests = new ArrayList<CardJson.SimpleInterest>();
    private String mLanguageCode;
    private String mViewName;
    private ListView mListView;
    private EditText mSearchEdit;
    private ArrayAdapter<CardJson.SimpleInterest> mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // An empty list comes as "" (ShowPublishInterestsEvent).
            String interests = args.getString("interests");
            if (!TextUtils.isEmpty(interests)) {
                // The argument is a JSON array of SimpleInterest, parsed with Gson.
                mSelectedInterests.addAll(Arrays.asList(new Gson().fromJson(interests, CardJson.SimpleInterest[].class)));
            }
            mLanguageCode = args.getString("language_code");
            mViewName = args.getString("view_name");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.publish_interests, container, false);
        mSearchEdit = (EditText) view.findViewById(R.id.publish_interest_search_edit);
        mSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    KeyboardHelper.hide(getActivity(), mSearchEdit);
                    // The text is sent as typed, without trimming.
                    search(mSearchEdit.getText().toString());
                    return true;
                }
                return false;
            }
        });
        mListView = (ListView) view.findViewById(R.id.publish_interest_list);
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // The multiple-choice row layout provides the check box, and getView replaces the row text
        // with the interest's title.
        mAdapter = new ArrayAdapter<CardJson.SimpleInterest>(getActivity(), android.R.layout.simple_list_item_multiple_choice) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView = (TextView) super.getView(position, convertView, parent);
                textView.setText(getItem(position).getTitle());
                return textView;
            }
        };
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        // The found list is still empty here, so only the chosen interests appear until the first
        // search answers.
        updateList();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // An empty keyword fills the list before the user types; every search asks for page 1 in
        // the card's language.
        search("");
    }

    private void search(String keyword) {
        getLanretraService().request(SearchInterestsRequest.newRequest(getActivity(), keyword, 1, mLanguageCode,
                new APIResponseHandler<InterestJson[]>() {
                    @Override
                    public void onResponse(InterestJson[] response) {
                        // The answer can arrive after the fragment has left its activity; in that
                        // case it is dropped without touching the views.
                        if (!isAdded()) return;
                        // Only the found list is replaced, so interests chosen from earlier
                        // searches stay chosen and listed.
                        mFoundInterests.clear();
                        for (InterestJson interestJson : response) {
                            // Only the id and the title are copied from each result.
                            CardJson.SimpleInterest interest = new CardJson.SimpleInterest();
                            interest.id = interestJson.id;
                            interest.setTitle(interestJson.getTitle());
                            mFoundInterests.add(interest);
                        }
                        updateList();
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (!isAdded()) return;
                        // On failure the previous rows stay as they were.
                        LanretraToast.show(getActivity(), getStringWithoutException(R.string.fail_to_connect_a_server));
                    }
                }));
    }

    private void updateList() {
        mAdapter.clear();
        for (CardJson.SimpleInterest interest : mSelectedInterests) {
            mAdapter.add(interest);
        }
        for (CardJson.SimpleInterest interest : mFoundInterests) {
            // Duplicates are found through equals(), so an interest that is both chosen and found
            // appears once, among the chosen.
            if (!mSelectedInterests.contains(interest)) mAdapter.add(interest);
        }
        // Checks are set after the adapter is filled, since only then do the positions exist. For
        // example, chosen [A] and found [B, A] give rows A and B, with only A checked.
        for (int i = 0; i < mAdapter.getCount(); i++) {
            mListView.setItemChecked(i, mSelectedInterests.contains(mAdapter.getItem(i)));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CardJson.SimpleInterest interest = mAdapter.getItem(position);
        // ListView toggles the row's check before calling this listener, so isItemChecked already
        // gives the new state.
        if (mListView.isItemChecked(position)) {
            // The list is not rebuilt here, so a tapped row stays in place until the next search
            // answer.
            mSelectedInterests.add(interest);
        } else {
            mSelectedInterests.remove(interest);
        }
        // A copy is posted so receivers don't hold the list this fragment keeps changing.
        LanretraEventBus.getInstance().post(new PublishInterestSelectEvent(new ArrayList<CardJson.SimpleInterest>(mSelectedInterests)));
    }

    @Override
    public boolean isDrawerEnabled() {
        return false;
    }

    @Override
    protected boolean onCreateOptionsMenuImpl(Menu menu, MenuInflater inflater) {
        return true;
    }

    @Override
    protected void onInitActionBar(ActionBar actionBar) {
        super.onInitActionBar(actionBar);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setTitle(getStringWithoutException(R.string.interests));
        View customView = LayoutInflater.from(getActivity()).inflate(R.layout.action_bar_done, null);
        customView.findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The choices were already posted on each tap, so done only closes the screen.
                LanretraEventBus.getInstance().post(new BackPressedWithoutPropagationToFragmentEvent());
            }
        });
        actionBar.setCustomView(customView, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
        showActionbarUpIcon();
    }

    @Override
    public boolean sendGAView() {
        // The view name comes from the arguments and is null when none were given.
        sendGAView(mViewName, "Select_Interest");
        return true;
    }
}
