/*
 * Wraps the given adapter in InfinitePagerAdapter, which multiplies the page count and maps every
 * virtual position to position modulo the real count before calling the real adapter. The pager
 * opens at the middle of the virtual range so both directions have room. The wrapper's count
 * changes only inside the real adapter's change observer, which also moves the current item when
 * wrapping switches on or off.
 */
package com.lanretra.custom_view.viewpager.gallery_like.infinite;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * ViewPager that wraps its adapter around: past the last page comes the first again, before the
 * first the last. Its positions (getCurrentItem, the page change callbacks) are virtual; position %
 * count gives the adapter's page. Wrapping needs at least three pages, because the pages on both
 * sides of the current one must be different pages; with fewer the pager behaves as a plain one.
 */
public class InfiniteViewPager extends ViewPager {
    /**
     * Virtual rounds of the adapter's pages. Enough for hundreds of swipes either way from the
     * start, while page offsets in pixels stay well inside int range.
     */
    private static final int ROUNDS = 1000;

    public InfiniteViewPager(Context context) {
        super(context);
    }

    public InfiniteViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the adapter's first page, in the middle of the virtual range.
     */
    @Override
    public void setAdapter(PagerAdapter adapter) {
        if (adapter == null) {
            // null clears the pager and wraps nothing.
            super.setAdapter(null);
            return;
        }
        // The pager holds only the wrapper, so getAdapter returns the wrapper, not the given
        // adapter.
        InfinitePagerAdapter infiniteAdapter = new InfinitePagerAdapter(adapter);
        super.setAdapter(infiniteAdapter);
        // With 5 pages the start is 5 * 500 = 2500, and 2500 % 5 = 0 is the first page.
        setCurrentItem(infiniteAdapter.getStartPosition(), false);
    }

    private class InfinitePagerAdapter extends PagerAdapter {
        private final PagerAdapter mAdapter;
        /**
         * Kept between the adapter's change notifications, as ViewPager requires of a count.
         */
        private int mCount;

        InfinitePagerAdapter(PagerAdapter adapter) {
            mAdapter = adapter;
            mCount = virtualCount();
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    // The old state is read before mCount changes, because the count has to change
                    // before notifyDataSetChanged and the move needs both states.
                    boolean wasWrapping = isWrapping();
                    int oldCount = mCount;
                    int oldItem = getCurrentItem();
                    mCount = virtualCount();
                    notifyDataSetChanged();
                    if (!wasWrapping && isWrapping()) {
                        // When wrapping switches on, the current page index is moved into the
                        // middle: with 4 pages and item 1, item 2001 shows the same page.
                        setCurrentItem(getStartPosition() + getCurrentItem(), false);
                    } else if (wasWrapping && !isWrapping()) {
                        // When wrapping switches off, the old virtual item becomes a real index:
                        // with 4 pages before, item 2001 gives 2001 % 4 = 1.
                        setCurrentItem(oldItem % (oldCount / ROUNDS), false);
                    }
                }
            });
        }

        private int virtualCount() {
            int count = mAdapter.getCount();
            // 3 or more pages wrap: 4 pages give 4000 virtual positions; 0 to 2 pages stay as they
            // are.
            return count >= 3 ? count * ROUNDS : count;
        }

        private boolean isWrapping() {
            // True exactly when the count is multiplied; with no pages 0 > 0 is false.
            return mCount > mAdapter.getCount();
        }

        int getStartPosition() {
            return isWrapping() ? mAdapter.getCount() * (ROUNDS / 2) : 0;
        }

        private int toAdapterPosition(int position) {
            // Needs a nonzero real count, which holds whenever ViewPager asks for a page that
            // exists.
            return position % mAdapter.getCount();
        }

        @Override
        public int getCount() {
            return mCount;
        }

        @Override
        public void startUpdate(ViewGroup container) {
            mAdapter.startUpdate(container);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return mAdapter.instantiateItem(container, toAdapterPosition(position));
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            mAdapter.destroyItem(container, toAdapterPosition(position), object);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            mAdapter.setPrimaryItem(container, toAdapterPosition(position), object);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            mAdapter.finishUpdate(container);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return mAdapter.isViewFromObject(view, object);
        }

        @Override
        public int getItemPosition(Object object) {
            return mAdapter.getItemPosition(object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mAdapter.getPageTitle(toAdapterPosition(position));
        }

        @Override
        public float getPageWidth(int position) {
            return mAdapter.getPageWidth(toAdapterPosition(position));
        }

        @Override
        public Parcelable saveState() {
            // Only the real adapter's state is saved; the wrapper keeps none of its own.
            return mAdapter.saveState();
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            mAdapter.restoreState(state, loader);
        }
    }
}
