/*
 * Shows the user's home collections in the shared home grid: the base class supplies the layout,
 * scrolling and adapter, while this class names the views, the texts and where the data is stored.
 * A COLLECTION UpdateHomeEvent queues a HomeCollectionListRequest. Its handler stores the array in
 * HomeInstanceData and rebuilds the grid from there, because getInstanceValues reads the same
 * store. Clicks on item cells and on the trailing cover become navigation events on the bus.
 */
package com.lanretra.application.home.collection;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.lanretra.android.R;
import com.lanretra.application.events.activity_events.ShowCollectionEvent;
import com.lanretra.application.events.activity_events.ShowDiscoverCollectionsEvent;
import com.lanretra.application.events.activity_events.ShowFragmentEvent;
import com.lanretra.application.events.home.UpdateHomeEvent;
import com.lanretra.application.home.common.AbsHomeGridFragment;
import com.lanretra.application.home.helper.HomeInstanceData;
import com.lanretra.application.json.HomeCollectionJson;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.network.APIResponseHandler;

import org.holoeverywhere.widget.GridView;

public class HomeCollectionsFragment extends AbsHomeGridFragment<HomeCollectionJson> {
	private final APIResponseHandler<HomeCollectionJson[]> mResponseHandler = new APIResponseHandler<HomeCollectionJson[]>() {
		@Override
		public void onResponse(HomeCollectionJson[] response) {
			// The response can arrive after the fragment is detached, and then it is dropped
			// without being stored.
			if(isAdded()) {
				HomeInstanceData.setHomeCollections(response);
				updateGridViewDatas();
				// updateGridViewDatas only reveals the grid for a non-empty list, so an empty one
				// is shown here to replace the loading view.
				if(response.length==0) showGridView();
			}
		}
	};

	@Override
	protected View getHeaderView(View parentView) {
		return parentView.findViewById(R.id.home_collection_header);
	}

	@Override
	protected GridView getGridView(View parentView) {
		return (GridView)parentView.findViewById(R.id.home_collection_grid);
	}

	@Override
	protected TextView getJoinedTextView(View parentView) {
		return (TextView)parentView.findViewById(R.id.home_collection_following_collections);
	}

	@Override
	protected View getLoadingView(View parentView) {
		return parentView.findViewById(R.id.home_collection_loading);
	}

	@Override
	protected HomeCollectionJson[] getInstanceValues() {
		return HomeInstanceData.getHomeCollections();
	}

	@Override
	protected String getGridViewLastButtonText() {
		return getStringWithoutException(R.string.discover_more_collections);
	}

	@Override
	protected int getJoinedTextViewFormatResId() {
		return R.string.main_collection_header_following_collections_format;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout must contain every id the getters above look up, because the base class
		// resolves them in onViewCreated.
		return inflater.inflate(R.layout.home_collection_grid, container, false);
	}

	@Override
	public void onClick(View v) {
		// HomeGridAdapter tags each item cell with its item's id; views without that tag fall
		// through to the view-id switch.
		Object ogGridId = v.getTag(R.id.grid_id);
		if (ogGridId != null) {
			int gridId = (Integer) ogGridId;
			LanretraEventBus.getInstance().post(new ShowCollectionEvent(gridId, ShowFragmentEvent.Type.ADD));
			return;
		}
		switch(v.getId()) {
		case R.id.last_cover:
			LanretraEventBus.getInstance().post(new ShowDiscoverCollectionsEvent());
			break;
		default: break;
		}
	}

	@Subscribe
	public void onUpdateCollectionList(UpdateHomeEvent event) {
		// Every UpdateHomeEvent is delivered here, but only the COLLECTION type triggers a reload,
		// and only while the fragment is attached.
		if (UpdateHomeEvent.Type.COLLECTION.equals(event.type) && isAdded()) {
			getLanretraService().requestToHomeQueue(HomeCollectionListRequest.newRequest(getActivity(), mResponseHandler));
		}
	}
}
