/*
 * Builds a detached layout showing which collections a card belongs to: a count heading above a
 * horizontal list of collection covers, which the caller attaches via getCollectionLayout.
 * update() feeds the adapter from the card model in LanretraProvider, and a cover tap opens that
 * collection through the event bus. The helper also listens to scrolling of the surrounding card
 * ListView. After redrawAllImages, it refreshes the cover images once more when the user scrolls
 * to within three items of the list's end.
 */
package com.lanretra.application.card;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanretra.android.R;
import com.lanretra.application.common.adapters.CollectionCoverAdapter;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.events.activity_events.ShowCollectionEvent;
import com.lanretra.application.events.activity_events.ShowFragmentEvent;
import com.lanretra.application.json.CardJson;
import com.lanretra.custom_view.HorizontalListView;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.LanretraViewTager;

public class CardCollectionHelper implements View.OnClickListener, AbsListView.OnScrollListener {

    private final int mCardId;
    private final ListView mCardView;
    private View mCardShowCollectionLayout;
    private CollectionCoverAdapter mCollectionListAdapter;

    private final Context mContext;
    private TextView mCollectionsCountView;
    /**
     * One past the last visible position from the previous onScroll call (first visible plus
     * visible count).
     */
    private int mLastVisibleItem = 0;
    /**
     * Armed by redrawAllImages and cleared by the first onScroll that reaches the end region.
     */
    private boolean mNeedToUpdateCollectionImages = false;

    public CardCollectionHelper(ListView listView, int cardId) {
        mContext = listView.getContext();
        mCardId = cardId;
        mCardView = listView;

        // Takes over the list's scroll listener, replacing any listener set before.
        listView.setOnScrollListener(this);

        // Inflated without a parent, so the view stays detached until the caller adds it
        // somewhere.
        mCardShowCollectionLayout = LayoutInflater.from(mContext).inflate(R.layout.card_show_collection_layout, null);

        HorizontalListView card_collections = (HorizontalListView) LanretraViewTager.findViewByIdInTag(mCardShowCollectionLayout,
                R.id.card_collections);

        mCollectionListAdapter = new CollectionCoverAdapter(mContext, this);
        card_collections.setAdapter(mCollectionListAdapter);
        mCollectionsCountView = (TextView) LanretraViewTager.findViewByIdInTag(mCardShowCollectionLayout, R.id.card_collection_header);
    }

    private void updateCollectionsCountView() {
        CardJson model = LanretraProvider.getCard(mCardId);

        // Called only from update's try block, so a null model throws there and is caught.
        int count = model.collections_count;

        // Zero and one both use the single-collection text; a count of 4 gives the formatted text
        // with 4.
        if(count <= 1){
            mCollectionsCountView.setText(mContext.getString(R.string.this_card_is_in_one_collection));
        } else {
            mCollectionsCountView.setText(mContext.getString(R.string.this_card_is_in_d_collections, count));
        }
    }

    public void clearAllImages() {
        mCollectionListAdapter.clearAllImages();
    }

    public int getBottom() {
        return mCardShowCollectionLayout.getBottom();
    }

    public View getCollectionLayout() {
        return mCardShowCollectionLayout;
    }

    public View getDivider() {
        return mCardShowCollectionLayout.findViewById(R.id.card_comment_list_divider);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.cover:
            LanretraEventBus.getInstance().post(new ShowCollectionEvent((Integer) v.getTag(R.id.collection_id), ShowFragmentEvent.Type.ADD));
            break;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mCardView == null || mCardView.getAdapter() == null) {
            return;
        }

        // The item total is recomputed from the list's adapter plus the header and footer counts,
        // rather than taken from totalItemCount.
        int dynamicTotalItemCount = mCardView.getAdapter().getCount() + mCardView.getHeaderViewsCount() + mCardView.getFooterViewsCount();

        int currentLastVisibleItem = firstVisibleItem + visibleItemCount;

        // Fires only when scrolling crosses into the last three positions. With a total of 12 the
        // threshold is 9, so moving from a last-visible value of 8 to first 5 plus 4 visible (9)
        // refreshes once; further scrolling there does not.
        if (mNeedToUpdateCollectionImages && mLastVisibleItem < dynamicTotalItemCount - 3 && currentLastVisibleItem >= dynamicTotalItemCount - 3) {
            mNeedToUpdateCollectionImages = false;
            mCollectionListAdapter.notifyDataSetChanged();
        }

        mLastVisibleItem = currentLastVisibleItem;

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Refreshes the covers now and arms a second refresh for when the user scrolls near the list's
     * end.
     */
    public void redrawAllImages() {
        mCollectionListAdapter.notifyDataSetChanged();
        mNeedToUpdateCollectionImages = true;
    }

    public void update() {
        final CardJson model = LanretraProvider.getCard(mCardId);
        try {

            CardJson.SimpleCollection[] collections = model.collections;
            // A card with no collections array still gets one default SimpleCollection, so the
            // list shows a single entry.
            if (collections == null) {
                mCollectionListAdapter.setItems(new CardJson.SimpleCollection[] {
                    new CardJson.SimpleCollection()
                });
            } else {
                mCollectionListAdapter.setItems(collections);
            }
            updateCollectionsCountView();
        } catch (NullPointerException e) {
            return;
        }
    }
}
