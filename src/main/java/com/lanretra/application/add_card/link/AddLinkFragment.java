/*
 * Adds a web page to a card. onCreate reads the arguments, and onCreateView fills in the address,
 * which runs the base text listener. onActivityCreated searches at once when asked to. doFind
 * sends a SiteInfoRequest, and showSiteInfo keeps the answer and fills the title, description and
 * image grid. The grid's adapter works directly on mSelectedResources, and the done button shows
 * while an answer is kept. Emptying the field drops the answer and the grid, but leaves the picked
 * resources.
 */
package com.lanretra.application.add_card.link;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.lanretra.android.R;
import com.lanretra.application.add_card.common.AbsAddCardFindFragment;
import com.lanretra.application.add_card.common.AbsGridResourceAdapter;
import com.lanretra.application.data.Resource;
import com.lanretra.application.events.activity_events.HideLoadingEvent;
import com.lanretra.application.events.activity_events.ShowLoadingEvent;
import com.lanretra.application.events.add_card.LinkSelectedFinishEvent;
import com.lanretra.application.helper.LanretraGoogleAnalyticsHelper;
import com.lanretra.application.json.SiteInfoJson;
import com.lanretra.custom_view.LanretraToast;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.network.APIResponseHandler;

import java.util.ArrayList;

/**
 * Adds a web page to a card: the page found for the typed address shows its title, description
 * and images, of which some can be picked as the card's pictures. Done sends the page and the
 * card's whole resource list back in a LinkSelectedFinishEvent. Arguments: "view_name",
 * "selected_url" (filled in), "do_find" (searched at once) and "selected_resources" (the card's
 * resources so far).
 */
public class AddLinkFragment extends AbsAddCardFindFragment {
    /**
     * The same count sets the grid's columns and the adapter's cell width.
     */
    private static final int NUM_COLUMNS = 3;

    /**
     * Starts with the card's existing resources, so the limit of 10 counts them and any that match
     * a page image show as checked.
     */
    private final ArrayList<Resource> mSelectedResources = new ArrayList<Resource>();
    private String mViewPrefix;
    private String mSelectedUrl;
    /**
     * Cleared once used, so this instance searches from the argument only once.
     */
    private boolean mDoFind;
    private SiteInfoJson mSiteInfo;
    private TextView mTitleText;
    private TextView mDescText;
    private GridView mImageGrid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mViewPrefix = args.getString("view_name");
            mSelectedUrl = args.getString("selected_url");
            mDoFind = args.getBoolean("do_find");
            ArrayList<Resource> selectedResources = args.getParcelableArrayList("selected_resources");
            if (selectedResources != null) mSelectedResources.addAll(selectedResources);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        mTitleText = (TextView) rootView.findViewById(R.id.add_link_title);
        mDescText = (TextView) rootView.findViewById(R.id.add_link_desc);
        mImageGrid = (GridView) rootView.findViewById(R.id.add_link_image_grid);
        mImageGrid.setNumColumns(NUM_COLUMNS);
        if (mSelectedUrl != null) {
            // Set after the base registered its text listener, so a valid address here enables the
            // search button.
            mFindEdit.setText(mSelectedUrl);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mDoFind && mSelectedUrl != null) {
            mDoFind = false;
            // This calls doFind directly, not through find(), so the keyboard stays open and
            // isValidUrl is not checked.
            doFind(mSelectedUrl);
        }
    }

    @Override
    protected void doFind(String inputString) {
        SiteInfoRequest request = SiteInfoRequest.newRequest(getActivity(), inputString, new APIResponseHandler<SiteInfoJson>() {
            @Override
            public void onReady() {
                LanretraEventBus.getInstance().post(new ShowLoadingEvent(getStringWithoutException(R.string.searching)));
            }

            @Override
            public void onResponse(SiteInfoJson response) {
                // The loading indicator is hidden before the isAdded check, so it goes away even
                // when the fragment has already left.
                LanretraEventBus.getInstance().post(new HideLoadingEvent());
                if (!isAdded()) return;
                showSiteInfo(response);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                LanretraEventBus.getInstance().post(new HideLoadingEvent());
                if (!isAdded()) return;
                // Every kind of error is reported as an invalid link.
                LanretraToast.show(getActivity(), getStringWithoutException(R.string.invalid_link));
            }
        });
        getLanretraService().request(request);
    }

    private void showSiteInfo(final SiteInfoJson siteInfo) {
        // Stored first because shouldShowDoneButton and done() read this field.
        mSiteInfo = siteInfo;
        mTitleText.setText(siteInfo.source_title);
        mDescText.setText(siteInfo.source_description);
        // A missing image list becomes an empty array, so the grid shows no cells.
        final String[] imageUrls = siteInfo.image_urls == null ? new String[0] : siteInfo.image_urls;
        // The page's pictures keep the page address as their web link, so removing the link from
        // the card removes them too.
        mImageGrid.setAdapter(new AbsGridResourceAdapter(getActivity(), NUM_COLUMNS, mSelectedResources) {
            @Override
            protected Resource getResource(int position) {
                Uri uri = Uri.parse(imageUrls[position]);
                // A new Resource is built on every call, so the adapter's contains and remove
                // match picks by equals(), not by identity.
                return new Resource(Resource.Type.IMAGE, uri, uri, Resource.PROVIDER_WEB, siteInfo.source_url);
            }

            @Override
            public int getCount() {
                return imageUrls.length;
            }
        });
        // The done button is shown now that mSiteInfo is set.
        updateActionBar(getSherlockActivity().getSupportActionBar());
    }

    @Override
    protected void done() {
        if (mSiteInfo != null) {
            // The shared list itself is posted, not a copy; without a page result nothing is
            // posted, but the base still closes the screen.
            LanretraEventBus.getInstance().post(new LinkSelectedFinishEvent(mSelectedResources, mSiteInfo));
        }
        sendGAEvent(LanretraGoogleAnalyticsHelper.EventCategory.AndroidWriteNewCard,
                LanretraGoogleAnalyticsHelper.EventAction.ButtonPressOneTime,
                LanretraGoogleAnalyticsHelper.EventName.LinkDoneButton);
    }

    @Override
    protected String getActionbarTitle() {
        return getString(R.string.link);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.add_card_link;
    }

    @Override
    protected boolean isValidUrl(String url) {
        // matches() requires the whole text to be an address, not just to contain one.
        return !TextUtils.isEmpty(url) && Patterns.WEB_URL.matcher(url).matches();
    }

    @Override
    protected void onTextClear() {
        // With the answer gone, the base's following updateActionBar call hides the done button.
        mSiteInfo = null;
        mTitleText.setText(null);
        mDescText.setText(null);
        // A null adapter empties the grid, while the picks remain in mSelectedResources.
        mImageGrid.setAdapter(null);
    }

    @Override
    protected boolean shouldShowDoneButton() {
        return mSiteInfo != null;
    }

    @Override
    public boolean sendGAView() {
        sendGAView(mViewPrefix, "Add_Link");
        return true;
    }
}
