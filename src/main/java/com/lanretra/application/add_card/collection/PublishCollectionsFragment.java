package com.lanretra.application.add_card.collection;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import com.actionbarsherlock.app.ActionBar;
import com.squareup.otto.Subscribe;
import com.lanretra.android.R;
import com.lanretra.application.clip.AddNewCollectionEvent;
import com.lanretra.application.collection.AbsCollectionGridFragment;
import com.lanretra.application.events.activity_events.BackPressedWithoutPropagationToFragmentEvent;
import com.lanretra.application.events.add_card.PublishCollectionSelectEvent;
import com.lanretra.application.events.add_card.ShowOnCoverEvent;
import com.lanretra.application.events.collection.CollectionCreated;
import com.lanretra.framework.LanretraEventBus;

/**
 * The user's collections, to choose those a new card goes in, and whether it shows on the cover
 * page. Each change goes back to the writing form at once, as a PublishCollectionSelectEvent or a
 * ShowOnCoverEvent; done only closes the screen.
 */
public class PublishCollectionsFragment extends AbsCollectionGridFragment {
    /**
     * Empty by default, so the loops work without arguments.
     */
    private long[] mSelectedCollectionIds = new long[0];
    private boolean mShowOnCover;
    private String mViewName;
    // Cover changes are reported only once the grid shows the form's choices.
    private boolean mIsReady = false;

    private final Object mCollectionCreatedHandler = new Object() {
        // The grid checks a collection made here (AbsCollectionGridFragment); the form is told.
        @Subscribe
        public void onCollectionCreated(CollectionCreated event) {
            // A new collection always counts as selected.
            LanretraEventBus.getInstance().post(new PublishCollectionSelectEvent(event.collection, true));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            long[] ids = args.getLongArray("collection_id");
            // Without an id array, nothing is preselected.
            if (ids != null) mSelectedCollectionIds = ids;
            mShowOnCover = args.getBoolean("show_on_cover");
            mViewName = args.getString("view_name");
        }
    }

    @Override
    protected long[] getPreSelectedCollectionIdArray() {
        return mSelectedCollectionIds;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter only draws the marks; the grid's own checked state is what the counts read.
        for (long id : mSelectedCollectionIds) {
            int position = mAdapter.getPositionFromId(id);
            if (position >= 0) mGrid.setItemChecked(position, true);
        }
        // The field is written directly, not through setIsShowOnCoverPage, so loading the form's
        // choice posts no ShowOnCoverEvent.
        mIsShowOnCoverPage = mShowOnCover;
        updateShowOnCoverPage();
        // Set last, once the grid shows the form's choices.
        mIsReady = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started. A collection made while stopped is not reported to the
        // form.
        LanretraEventBus.getInstance().register(mCollectionCreatedHandler);
    }

    @Override
    public void onStop() {
        super.onStop();
        LanretraEventBus.getInstance().unregister(mCollectionCreatedHandler);
    }

    @Override
    public boolean isDrawerEnabled() {
        return false;
    }

    @Override
    protected void setIsShowOnCoverPage(boolean isShowOnCoverPage) {
        // Compared before super changes the field.
        boolean changed = isShowOnCoverPage != mIsShowOnCoverPage;
        super.setIsShowOnCoverPage(isShowOnCoverPage);
        if (changed && mIsReady) {
            LanretraEventBus.getInstance().post(new ShowOnCoverEvent(isShowOnCoverPage));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the add-new-collection cell.
        if (position == 0) {
            LanretraEventBus.getInstance().post(new AddNewCollectionEvent());
            return;
        }
        // The grid toggles the check before onItemClick, so this is the new state.
        boolean selected = mGrid.isItemChecked(position);
        LanretraEventBus.getInstance().post(new PublishCollectionSelectEvent(mAdapter.getItem(position), selected));
        // As when clipping, the first collection chosen also puts the card on the cover page.
        if (selected && getClippedCount() == 1) {
            setIsShowOnCoverPage(true);
        }
        updateCheckedState();
        updateShowOnCoverPage();
    }

    @Override
    protected void onInitActionBar(ActionBar actionBar) {
        super.onInitActionBar(actionBar);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setTitle(getStringWithoutException(R.string.select_collections));
        View customView = LayoutInflater.from(getActivity()).inflate(R.layout.action_bar_done, null);
        customView.findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each choice was already sent when it was made, so done only leaves.
                LanretraEventBus.getInstance().post(new BackPressedWithoutPropagationToFragmentEvent());
            }
        });
        actionBar.setCustomView(customView, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
        showActionbarUpIcon();
    }

    @Override
    public boolean sendGAView() {
        sendGAView(mViewName, "Select_Collection");
        return true;
    }
}
