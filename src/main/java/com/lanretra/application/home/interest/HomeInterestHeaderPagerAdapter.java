/*
 * Pager adapter that shows one card per interest header, converting each server header into page
 * data up front. Inflated page views are cached by position: instantiateItem reuses or inflates a
 * view and fills it, and destroyItem drops it. setItems swaps in new data and refills the cached
 * views in place. Tapping a card's mask posts an event to open that interest, then a click event
 * with its position.
 */
package com.lanretra.application.home.interest;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanretra.android.R;
import com.lanretra.application.events.activity_events.ShowInterestEvent;
import com.lanretra.application.json.HomeInterestHeaderJson;
import com.lanretra.custom_view.LanretraTextView;
import com.lanretra.framework.DipPixelHelper;
import com.lanretra.framework.ViewHelper;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.LanretraViewTager;
import com.lanretra.framework.picasso.LanretraPicasso;

import java.util.List;

public class HomeInterestHeaderPagerAdapter extends PagerAdapter{
    private static final String TAG = "HomeInterestHeaderPagerAdapter";

    private Context mContext;
    private HomeInterestHeaderPageData[] mItems;
    private final LayoutInflater mInflater;
    private final int mOneDpInPixel;
    private final int mTwoDpInPixel;

    /**
     * Position-to-view cache of pages attached to the pager; an entry lives from instantiateItem
     * until destroyItem.
     */
    private SparseArray<View> mViewSparseArray;

    public HomeInterestHeaderPagerAdapter(Context context, HomeInterestHeaderJson[] homeIterestHeaderJsons) {
        super();
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mOneDpInPixel = DipPixelHelper.getPixel(context, 1);
        mTwoDpInPixel = DipPixelHelper.getPixel(context, 2);

        this.mViewSparseArray = new SparseArray<View>();
        setItemsFromHomeInterestHeaderJsons(homeIterestHeaderJsons);
    }

    /**
     * Builds a new array rather than reusing the old one, so getCount follows the new length at
     * once.
     */
    private void setItemsFromHomeInterestHeaderJsons(HomeInterestHeaderJson[] homeIterestHeaderJsons) {
        mItems = new HomeInterestHeaderPageData[homeIterestHeaderJsons.length];
        for (int i = 0; i < homeIterestHeaderJsons.length; i++) {
            mItems[i] = new HomeInterestHeaderPageData(mContext, homeIterestHeaderJsons[i]);
        }
    }

    /**
     * Walks the new data's positions and refills only pages that are cached; positions with no
     * live view are filled later by instantiateItem. It must run after mItems is replaced, since
     * updateViewInfo reads from it.
     */
    private void updateAllViews(HomeInterestHeaderJson[] homeIterestHeaderJsons) {
        for (int i = 0; i < homeIterestHeaderJsons.length; i++) {
            final View view = this.mViewSparseArray.get(i);
            if (view != null) {
                updateViewInfo(view, i);
            }
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        // Removing the cache entry makes the next instantiateItem for this position inflate a
        // fresh view.
        mViewSparseArray.remove(position);
    }

    public void clearAllImages() {
    }

    @Override
    public int getCount() {
        return mItems.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A view still cached for this position is reused and only refilled, not added to the
        // container again.
        View view = mViewSparseArray.get(position);

        if (view == null) {
            view = mInflater.inflate(R.layout.main_interest_header_card, container, false);
            container.addView(view);
            mViewSparseArray.put(position, view);
        }
        updateViewInfo(view, position);

        return view;
    }

    /**
     * Returning POSITION_NONE makes the pager destroy and recreate every page on
     * notifyDataSetChanged, instead of keeping stale pages.
     */
    @Override
    public int getItemPosition(Object object) {
        return PagerAdapter.POSITION_NONE;
    }

    /**
     * Called on every instantiate and data refresh, so the click listener is replaced each time
     * and captures the current item and position.
     */
    private void updateViewInfo(View view, final int position) {
        final HomeInterestHeaderPageData item = mItems[position];

        View mask = LanretraViewTager.findViewByIdInTag(view, R.id.round_mask);
        mask.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LanretraEventBus.getInstance().post(new ShowInterestEvent(item.party.id, null));
                LanretraEventBus.getInstance().post(new HomeInterestHeaderClickEvent(position));
            }
        });

        updateImage(view, item);
        updateTitle(view, item);
        updateCardTitles(view, item);
    }

    private void updateCardTitles(View view, HomeInterestHeaderPageData item) {
        // Indices 0 to 2 are always present, because HomeInterestHeaderPageData pads its titles to
        // at least three; any further titles are not shown.
        List<String> cardTitles = item.cardTitles;

        LanretraTextView titleOne = (LanretraTextView) LanretraViewTager.findViewByIdInTag(view, R.id.card_title_1);
        titleOne.setText(cardTitles.get(0));
        titleOne.setMaxLines(1);
        ViewHelper.updateShadowLayerOffsetByPixel(titleOne, 1, 0, mTwoDpInPixel, R.color.transparent_black_percent_40);

        LanretraTextView titleTwo = (LanretraTextView) LanretraViewTager.findViewByIdInTag(view, R.id.card_title_2);
        titleTwo.setText(cardTitles.get(1));
        titleTwo.setMaxLines(1);
        ViewHelper.updateShadowLayerOffsetByPixel(titleTwo, 1, 0, mTwoDpInPixel, R.color.transparent_black_percent_40);

        LanretraTextView titleThree = (LanretraTextView) LanretraViewTager.findViewByIdInTag(view, R.id.card_title_3);
        titleThree.setText(cardTitles.get(2));
        titleThree.setMaxLines(1);
        ViewHelper.updateShadowLayerOffsetByPixel(titleThree, 1, 0, mTwoDpInPixel, R.color.transparent_black_percent_40);
    }

    private void updateTitle(View view, HomeInterestHeaderPageData item) {
        TextView title = (TextView) LanretraViewTager.findViewByIdInTag(view, R.id.title);
        title.setText(item.party.title_in_language);
        // The title gets the two-dp shadow value and the updated-count line the one-dp value, both
        // precomputed in the constructor.
        ViewHelper.updateShadowLayerOffsetByPixel(title, 1, 0, mTwoDpInPixel, R.color.transparent_black_percent_60);

        TextView card_count = (TextView) LanretraViewTager.findViewByIdInTag(view, R.id.updated_card);
        card_count.setText(item.updatedCardsCount);
        ViewHelper.updateShadowLayerOffsetByPixel(card_count, 1, 0, mOneDpInPixel, R.color.transparent_black_percent_40);
    }

    private void updateImage(View view, HomeInterestHeaderPageData item) {
        ImageView image = (ImageView) LanretraViewTager.findViewByIdInTag(view, R.id.mirrored_image);
        // Loads the precomputed blurred URL into the page's image view with fading turned off.
        LanretraPicasso.with(view.getContext())
                .load(item.blurredImageUrl, R.drawable.grey_hex_cc_drawable)
                .noFade()
                .into(image);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key object, so identity is enough
        // here.
        return view == object;
    }

    /**
     * Calls notifyDataSetChanged only when the item count changes, so the pager learns of the new
     * count.
     */
    public void setItems(HomeInterestHeaderJson[] homeInterestHeaderJsons) {
        // The count is read before the swap so that a change in length can be detected afterwards.
        final int oldCount = mItems.length;
        setItemsFromHomeInterestHeaderJsons(homeInterestHeaderJsons);
        updateAllViews(homeInterestHeaderJsons);
        if (oldCount != mItems.length) {
            notifyDataSetChanged();
        }
    }
}
