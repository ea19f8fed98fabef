/*
 * Shows a grid of interests for one keyword and loads it page by page through a feeder whose
 * requests target that keyword. onAttach reads the keyword id and title from the fragment
 * arguments. It runs before onActivityCreated, which builds the feeder with that id, so the id is
 * already set when the feeder needs it. Scrolling to the end of the grid asks the base class for
 * the next page. Each finished load and each handled click is posted on the shared event bus with
 * a count.
 */
package com.lanretra.application.explore;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.lanretra.android.R;
import com.lanretra.application.common.IScrollable;
import com.lanretra.application.common.interest.AbstractInterestsGridFragment;
import com.lanretra.application.common.interest.InterestsGridFeeder;
import com.lanretra.application.data_provider.LanretraPreference;
import com.lanretra.application.events.interest.InterestJoinedEvent;
import com.lanretra.application.events.interest.InterestLoadedEvent;
import com.lanretra.framework.DipPixelHelper;
import com.lanretra.framework.ViewHelper;
import com.lanretra.framework.LanretraEventBus;

public class ExploreInterestsFragment extends AbstractInterestsGridFragment implements IScrollable {

    /**
     * Filled from the fragment arguments in onAttach and exposed through the getters.
     */
    private String mKeywordTitle;
    private int    mKeywordId;

    public int getKeywordId() {
        return mKeywordId;
    }

    public String getKeywordTitle() {
        return mKeywordTitle;
    }

    @Override
    protected boolean shouldHaveOptionsMenu() {
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The keyword id becomes the feed key that ExploreInterestsRequest puts into its URL path;
        // the language code passed here is read once, when the feeder is created.
        setInterestFeeder(new InterestsGridFeeder(new ExploreInterestsRequest.Builder(getActivity()), mKeywordId, LanretraPreference.getDefaultLanguageCode(getActivity())));

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Bundle.getInt returns 0 when the key is absent, so an argument bundle without keyword_id
        // leaves the id at 0.
        mKeywordId = getArguments().getInt("keyword_id");
        mKeywordTitle = getArguments().getString("keyword_title");
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // The joined count is read after the base click handler has run, so the posted value
        // reflects any change that handler made.
        LanretraEventBus.getInstance().post(new InterestJoinedEvent(mAdapter.getJoinedCount()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = super.onCreateView(inflater, container, savedInstanceState);
        View content = ret.findViewById(R.id.content);
        if (content != null) {
            // Only the top padding changes, to minus 5 dp converted to pixels, which pulls the
            // content upward; the left, right and bottom padding keep their current values.
            content.setPadding(
                    content.getPaddingLeft(),
                    -DipPixelHelper.getPixel(getActivity(), 5.0f),
                    content.getPaddingRight(),
                    content.getPaddingBottom()
            );
        }

        return ret;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);
        LanretraEventBus.getInstance().post(new InterestLoadedEvent(data.getCount()));
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mAdapter != null) {
            int adapterCount = mAdapter.getCount();
            if (adapterCount != 0) {
                // Asks for the next page once the last visible cell reaches the end: with 20
                // items, first visible 14 and 6 visible, 14 + 6 = 20 triggers a fetch. An empty
                // adapter skips this check entirely.
                if (firstVisibleItem + visibleItemCount >= adapterCount) {
                    startFeedIfPossible();
                }
            }
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        registerPendingGA(-1,null);
        notifyGAReady();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mGrid.setOnScrollListener(this);
        ViewHelper.setOverscrollDisabled(mGrid);
    }

    @Override
    public void scrollToTop() {
        // The delayed setSelection(0) forces the final position after the smooth scroll has had
        // 400 ms to run, and isAdded skips it if the fragment has been detached in the meantime.
        mGrid.smoothScrollToPosition(0);
        mGrid.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    mGrid.setSelection(0);
                }
            }
        }, 400);
    }
}
