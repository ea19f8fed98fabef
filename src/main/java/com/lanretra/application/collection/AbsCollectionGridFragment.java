/*
 * Base fragment for a multiple-choice grid in which the user picks which of the signed-in user's
 * collections to clip into; subclasses supply the ids that start checked. onCreateView builds the
 * grid and the "show on cover page" toggle. onActivityCreated then fills the adapter with a
 * leading "add new collection" cell and the user's collections, and syncs the toggle. Between
 * onStart and onStop, a bus subscriber appends each newly created collection, checks it and
 * scrolls to it. The toggle is enabled only while at least one real collection is checked.
 */
package com.lanretra.application.collection;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.squareup.otto.Subscribe;
import com.lanretra.android.R;
import com.lanretra.application.common.LanretraFragment;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.events.collection.CollectionCreated;
import com.lanretra.application.helper.LanretraGoogleAnalyticsHelper;
import com.lanretra.application.json.AuthJson;
import com.lanretra.application.json.CardJson;
import com.lanretra.framework.LanretraEventBus;

import org.holoeverywhere.widget.GridView;
import org.holoeverywhere.widget.ListAdapterWrapper;

abstract public class AbsCollectionGridFragment extends LanretraFragment implements AdapterView.OnItemClickListener {

    protected CollectionClipGridAdapter mAdapter = null;
    protected GridView mGrid = null;
    protected TextView mShowOnCoverPage = null;
    protected boolean mIsShowOnCoverPage = false;

    /**
     * Kept as a field so that the same object registered in onStart is unregistered in onStop. The
     * grid returns its adapter inside a ListAdapterWrapper, so the cast unwraps it to reach the
     * collection adapter.
     */
    private Object mCollectionCreateEventHandler = new Object(){
        @Subscribe
        public void onCollectionCreated(CollectionCreated event) {
            final CollectionClipGridAdapter adapter = (CollectionClipGridAdapter) ((ListAdapterWrapper) mGrid.getAdapter()).getWrappedAdapter();
            adapter.add(event.collection);

            final int position = adapter.getPosition(event.collection);
            mGrid.setItemChecked(position, true);
            LanretraGoogleAnalyticsHelper.sendEvent(
                    LanretraGoogleAnalyticsHelper.EventCategory.AndroidUserAction,
                    LanretraGoogleAnalyticsHelper.EventAction.ButtonPressOneTime,
                    LanretraGoogleAnalyticsHelper.EventName.CardNewClip);
            // A count of one means the collection just checked is the only real one checked, so
            // the cover-page option is switched on for it automatically.
            if (getClippedCount() == 1) {
                setIsShowOnCoverPage(true);
                updateShowOnCoverPage();
            }

            // The Runnable uses the position captured above, so it scrolls to where the new
            // collection was added, one second later.
            sHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
                    mGrid.smoothScrollToPosition(position);
				}
            }, 1000);
        }
    };

    /**
     * The adapter reports id -1 for the "add new collection" cell at position 0, so a -1 among the
     * checked ids means that cell is checked, not a real collection.
     */
    private boolean isContainedFakeCollection(long[] idArray) {
        for (long value : idArray) {
            if (value == -1) {
                return true;
            }
        }
        return false;
    }

    protected void fillAdapter(CollectionClipGridAdapter adapter) {
        if (adapter == null) {
            return;
        }

        adapter.clear();

        AuthJson user = LanretraInstanceData.getCurrentUser(getActivity());
        // The first item is the "add new collection" cell.
        adapter.add(new CardJson.FakeSimpleCollection());
        for (CardJson.SimpleCollection collection : user.collections) {
            adapter.add(collection);
        }

        // This sets only the adapter's own checked list, which draws the check marks in each cell;
        // the grid's checked state is left as it is.
        adapter.setCheckedItems(getPreSelectedCollectionIdArray());
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns 0 before onCreateView has created the grid. For example, checked ids {-1, 12, 40}
     * give 3 - 1 = 2.
     */
    protected int getClippedCount() {
        if (mGrid == null) {
            return 0;
        }

        long[] idArray = mGrid.getCheckedItemIds();
        int result = idArray.length;
        if (isContainedFakeCollection(idArray)) {
            result = result - 1;
        }

        return result;
    }

    @Override
    public int getContainerViewId() {
        return R.id.content;
    }

    abstract protected long[] getPreSelectedCollectionIdArray();
    protected boolean isShowOnCoverPage() {
        return mIsShowOnCoverPage;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mAdapter = new CollectionClipGridAdapter(getActivity());
        fillAdapter(mAdapter);

        mGrid.setAdapter(mAdapter);
        mGrid.setOnItemClickListener(this);
        
        // Must run after onCreateView has set mShowOnCoverPage; onActivityCreated comes after view
        // creation in the fragment lifecycle.
        updateShowOnCoverPage();
    }

    @Override
    protected boolean onCreateOptionsMenuImpl(Menu menu, MenuInflater inflater) {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.clip_collections, container, false);
        mGrid = (GridView) v.findViewById(R.id.home_collection_grid);
        // Multiple choice lets several collections be checked at once; getCheckedItemIds depends
        // on the adapter reporting stable ids.
        mGrid.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
        
        mShowOnCoverPage = (TextView) v.findViewById(R.id.show_on_coverpage);
        mShowOnCoverPage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setIsShowOnCoverPage(!mIsShowOnCoverPage);
				mShowOnCoverPage.setSelected(mIsShowOnCoverPage);
				
				if (mIsShowOnCoverPage) {
					mShowOnCoverPage.setText(R.string.show_on_cover_page_too);
				} else {
					mShowOnCoverPage.setText(R.string.tap_to_show_on_cover_page_too);
				}
			}
        });
        
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        LanretraEventBus.getInstance().register(mCollectionCreateEventHandler);
    }

    @Override
    public void onStop() {
        super.onStop();
        LanretraEventBus.getInstance().unregister(mCollectionCreateEventHandler);
    }

    protected void setIsShowOnCoverPage(boolean isShowOnCoverPage) {
        mIsShowOnCoverPage = isShowOnCoverPage;
    }

    /**
     * Copies the grid's checked ids into the adapter so the cells redraw their check marks; the -1
     * of the add cell is copied too if that cell is checked.
     */
    protected void updateCheckedState() {
        long[] idArray = mGrid.getCheckedItemIds();
        mAdapter.setCheckedItems(idArray);
        mAdapter.notifyDataSetChanged();
    }
    
    /**
     * When nothing real is checked, the flag is forced off, so a stale true is not shown on a
     * disabled toggle.
     */
    protected void updateShowOnCoverPage() {
        boolean enabled = (getClippedCount() > 0);
        
        mShowOnCoverPage.setEnabled(enabled);
        
        if (enabled) {
        	mShowOnCoverPage.setBackgroundColor(Color.WHITE);
        } else {
            setIsShowOnCoverPage(false);
            mShowOnCoverPage.setBackgroundColor(getResources().getColor(R.color.grey_hex_f0));
        }
        
        mShowOnCoverPage.setSelected(mIsShowOnCoverPage);
        if (mIsShowOnCoverPage) {
            mShowOnCoverPage.setText(R.string.show_on_cover_page_too);
        } else {
            mShowOnCoverPage.setText(R.string.tap_to_show_on_cover_page_too);
        }
    }
}
