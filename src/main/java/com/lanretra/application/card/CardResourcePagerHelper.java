/*
 * Drives the card's resource ViewPager. It creates the pager adapter with an inline
 * CardResourceWrapper and feeds it the stored card's resources on update. It then resizes the
 * pager to the aspect ratio of whichever page is current. Touch and scroll handlers stop parent
 * views from intercepting swipes. mResources and mCurrentPosition are shared between update and
 * the page listener, which resize from them.
 */
package com.lanretra.application.card;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lanretra.android.R;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.json.CardJson;
import com.lanretra.application.json.ResourcesJson;
import com.lanretra.framework.ScreenHelper;

public class CardResourcePagerHelper {
    private ResourcesJson[] mResources;
    private ViewPager mResourceViewPager;
    private CardResourcePagerAdapter mResourceAdapter;
    private final int mScreenWidth;
    private int mCurrentPosition;
    private final Context mContext;
    private final int mCardId;

    public CardResourcePagerHelper(FragmentManager fragmentManager, View parent, int cardId, OnClickListener clickListener) {
        mResources = new ResourcesJson[0];

        mContext = parent.getContext();
        mResourceViewPager = (ViewPager)parent.findViewById(R.id.card_show_pager);

        mResourceAdapter = new CardResourcePagerAdapter(mContext, cardId, new CardResourceWrapper(fragmentManager, clickListener));

        mResourceViewPager.setAdapter(mResourceAdapter);

        mResourceViewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Asks ancestors not to intercept this gesture; returning false still lets the
                // pager handle the touch itself.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        mResourceViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Renews the same request on each scroll step of the pager.
                mResourceViewPager.getParent().requestDisallowInterceptTouchEvent(true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Do Nothing
            }

            @Override
            public void onPageSelected(int position) {
                // Stores the page before resizing, since updateViewPagerSize reads
                // mCurrentPosition.
                mCurrentPosition = position;
                updateViewPagerSize();
            }
        });

        mScreenWidth = ScreenHelper.getWidth(mContext);
        mCardId = cardId;
    }

    private int getScaledHeight(int imageWidth, int imageHeight) {
        // Float math: a 480x360 source on a 1080-wide screen gives 0.75 * 1080 = 810. A zero width
        // gives infinity, which casts to Integer.MAX_VALUE, or NaN when the height is also zero,
        // which casts to 0.
        return (int) ((float) imageHeight / imageWidth * mScreenWidth);
    }

    private void updateViewPagerSize() {
        int position = mCurrentPosition;
        // If resource was not updated, just return.
        if (mResources.length <= position) {
            return;
        }

        switch (mResources[position].getType()) {
            case 1001:
                int scaledHeight = getScaledHeight(mResources[position].width, mResources[position].height);
                // Type 1001 takes the screen width and the resource's own ratio.
                ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(mScreenWidth, scaledHeight);
                mResourceViewPager.setLayoutParams(params);
                break;

            case 1002:
                scaledHeight = getScaledHeight(480,
                        360);
                // Type 1002 fills the parent's width with a fixed 480 by 360 ratio; other types
                // keep the current size.
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, scaledHeight);
                mResourceViewPager.setLayoutParams(params);
                break;

            default:
                break;
        }
    }

    public int getCurrentItem() {
        return mResourceViewPager.getCurrentItem();
    }

    // Get top position for showing fullscreen
    int getTopPosition() {
        // When the pager is shorter than the full screen, the result is half its height, minus its
        // visible top, minus half the screen, plus the action bar height. An 810-high pager fully
        // visible on a 1920 screen with a 168 bar gives 405 - 0 - 960 + 168 = -387. Taller pagers
        // return 0.
        int screenHeight = ScreenHelper.getFullHeight(mContext);

        if (mResourceViewPager.getHeight() < screenHeight) {
            Context c = mResourceViewPager.getContext();
            Rect rect = new Rect();
            mResourceViewPager.getLocalVisibleRect(rect);
            return mResourceViewPager.getHeight() / 2 - rect.top - ScreenHelper.getFullHeight(c) / 2 + ScreenHelper.getABHeight(c);
        } else {
            return 0;
        }
    }

    public void setCurrentItem(int position) {
        mResourceViewPager.setCurrentItem(position);
    }

    void update() {
        CardJson card = LanretraProvider.getCard(mCardId);

        try {
            // A null card throws here, and the catch skips the whole update.
            final ResourcesJson[] resources = card.resources;
            mResources = resources;
            mResourceAdapter.setResources(resources);

            // Resizing is skipped for an empty list, but notifyDataSetChanged still runs so the
            // pager drops old pages.
            if (resources != null && resources.length > 0) {
                updateViewPagerSize();
            }
            mResourceAdapter.notifyDataSetChanged();

        } catch (NullPointerException e) {
            // Do nothing
        }
    }
}
