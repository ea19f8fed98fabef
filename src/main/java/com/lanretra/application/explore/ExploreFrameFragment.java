package com.lanretra.application.explore;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.ActionBar;
import com.lanretra.android.R;
import com.lanretra.application.common.LanretraFragment;
import com.lanretra.custom_view.PagerSlidingTabStrip;

/**
 * One keyword of the explore section, from the "keyword_id" and "keyword_title" arguments: its
 * interests and its collections in two tabs.
 */
public class ExploreFrameFragment extends LanretraFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.explore_frame, container, false);
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
        // Tab titles keep their own letter case.
        tabs.setAllCaps(false);
        ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
        // Child fragment manager, because the pages are nested in this fragment.
        // FragmentPagerAdapter reuses a page once made and calls getItem only for a position it
        // has not made yet.
        pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public int getCount() {
                // Fixed at two pages: 0 is interests and 1 is collections. getPageTitle and
                // getItem must keep this same order.
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getStringWithoutException(position == 0 ? R.string.interests : R.string.collections);
            }

            @Override
            public Fragment getItem(int position) {
                Fragment fragment = position == 0 ? new ExploreInterestsFragment() : new ExploreCollectionsFragment();
                // Both pages read the keyword from the frame's own arguments.
                fragment.setArguments(getArguments());
                return fragment;
            }
        });
        tabs.setViewPager(pager);
        return view;
    }

    @Override
    protected void onInitActionBar(ActionBar actionBar) {
        super.onInitActionBar(actionBar);
        actionBar.setDisplayShowTitleEnabled(true);
        // A missing "keyword_title" argument leaves the title null.
        actionBar.setTitle(getArguments().getString("keyword_title"));
    }
}
