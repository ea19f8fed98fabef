/*
 * Drives a search box built on BubbleEditText: text typed after the bubbles becomes the query, the
 * subclass builds a request for it that is handed to the Requester, and a tapped result is stored
 * in mSelectedList and shown as a bubble. Requests go through the Handler at most once per 500 ms
 * burst, or at once on the IME search action. The selected list is pruned to items whose
 * getStringFromItem text still matches a bubble. init must run first, since it sets the context,
 * handler, views and adapter the other methods use.
 */
package com.lanretra.application.common;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.lanretra.android.R;
import com.lanretra.custom_view.BubbleEditText;
import com.lanretra.framework.KeyboardHelper;

import java.util.ArrayList;
import java.util.List;

public abstract class SearchFormHelper<T> implements
        BubbleEditText.OnClickableSpanClickListener {

    protected ArrayAdapter mAdapter;

    private InputBubbleCountChangeListener mBubbleListCountChangeListener;

    private Context mContext;

    /**
     * True while a delayed request is scheduled or running; while set, afterTextChanged schedules
     * nothing new, so the request fires 500 ms after the first keystroke of a burst and reads the
     * query current at that moment. E.g. typing "a" at 0 ms and "b" at 200 ms sends one request
     * for "ab" at 500 ms.
     */
    private boolean mInDelayedRequest = false;

    private Handler mHandler;
    private final Runnable mDelayedRequestRunnable = new Runnable() {
        public void run() {
            // Cleared first so the next keystroke can schedule another run; an empty query clears
            // the results and sends nothing.
            mInDelayedRequest = false;

            if (mSearchQuery.length() == 0) {
                clearAdapterData();
                return;
            }

            Request request = makeSearchRequest(mContext, mSearchQuery, mIsFindingImmediately);
            raiseOnRequest(request);

            // Reset after the request is handed on, so later delayed requests pass immediately as
            // false.
            mIsFindingImmediately = false;
        }
    };

    protected BubbleEditText mInputView;

    private boolean mIsFindingImmediately = false;

    private ListView mListView;

    private Requester mRequester;

    private View mRootView;

    protected String mSearchQuery;

    private SearchResultsVisibilityChangedListener mSearchResultsVisibilityChangedListener;

    protected List<T> mSelectedList = new ArrayList<T>();

    public SearchFormHelper() {
        mSearchQuery = "";
    }

    /**
     * Cancels any pending delayed run and executes the runnable synchronously on the caller's
     * thread, with immediately set to true.
     */
    private void findImmediately() {
        mIsFindingImmediately = true;

        mInDelayedRequest = true;
        mHandler.removeCallbacks(mDelayedRequestRunnable);
        mDelayedRequestRunnable.run();
    }

    private void findWithDelay() {
        mInDelayedRequest = true;
        mHandler.removeCallbacks(mDelayedRequestRunnable);
        mHandler.postDelayed(mDelayedRequestRunnable, 500);
    }

    /**
     * Removes only the first selected item whose string equals itemString; no match leaves the
     * list unchanged.
     */
    private void removeUnselectedItemFromSelected(final String itemString) {
        T target = null;
        for (T t : mSelectedList) {
            if (itemString.equals(getStringFromItem(t))) {
                target = t;
                break;
            }
        }
        if (target != null) {
            mSelectedList.remove(target);
        }
    }

    /**
     * Keeps only items whose string appears among the bubbles, e.g. selected A and B with bubbles
     * ["A"] leaves A. Removals are collected first because removing inside the for-each over
     * mSelectedList would throw ConcurrentModificationException. An empty bubble array clears the
     * whole list.
     */
    private void removeUnselectedItemsFromSelected(final String[] bubbledList) {
        if (bubbledList.length <= 0) {
            mSelectedList.clear();
        } else {
            List<T> removeCandidateList = new ArrayList<T>();
            for (T t : mSelectedList) {
                String tString = getStringFromItem(t);

                boolean alreadyContained = false;
                for (String bubbledString : bubbledList) {
                    if (bubbledString.equals(tString)) {
                        alreadyContained = true;
                        break;
                    }
                }

                if (!alreadyContained) {
                    removeCandidateList.add(t);
                }
            }

            for (T t : removeCandidateList) {
                mSelectedList.remove(t);
            }
        }
    }

    /**
     * Does nothing until init has created the adapter; the listener hears that results are hidden
     * before the rows are cleared.
     */
    protected void clearAdapterData() {
        if (mAdapter != null) {
            raiseOnSearchResultVisibilityChanged(false);
            mAdapter.clear();
            mAdapter.notifyDataSetChanged();
        }
    }

    protected Context getContext() {
        return mContext;
    }

    protected abstract String getInputHint(Context context);

    /**
     * Prunes against the current bubbles, then returns the field itself, so callers see and can
     * alter the live list.
     */
    public List<T> getSelectedList() {
        removeUnselectedItemsFromSelected(mInputView.getBubbleList());
        return mSelectedList;
    }

    protected abstract String getStringFromItem(final T item);

    public void init(Context context, Handler handler, View rootView) {
        mRootView = rootView;
        mContext = context;
        mHandler = handler;

        mInputView = (BubbleEditText) mRootView.findViewById(R.id.search_from_top_input);
        mInputView.setHint(getInputHint(context));
        mInputView.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(final Editable editable) {
                // Bubble sync is posted rather than run inline, so it reads the bubble list on a
                // later pass of the handler's queue.
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        String[] bubbledList = mInputView.getBubbleList();
                        raiseOnBubbleListCountChanged(bubbledList);
                        removeUnselectedItemsFromSelected(bubbledList);

                    }
                });
                // Only the text outside bubbles forms the query, trimmed of surrounding
                // whitespace.
                mSearchQuery = mInputView.getUnBubbledText().trim();

                if (mSearchQuery.length() == 0) {
                    clearAdapterData();
                }

                // An empty query still schedules a run, which then clears results again and sends
                // no request.
                if (!mInDelayedRequest) {
                    findWithDelay();
                }
            }

            @Override
            public void beforeTextChanged(final CharSequence arg0, final int arg1,
                    final int arg2, final int arg3) {
            }

            @Override
            public void onTextChanged(final CharSequence arg0, final int arg1, final int arg2,
                    final int arg3) {
            }
        });
        mInputView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                // Only the search action is consumed; returning false for others leaves their
                // default handling in place.
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEARCH:
                        findImmediately();
                        return true;

                    default:
                        return false;
                }

            }
        });
        mInputView.setOnClickableSpanClickListener(this);

        mRootView.findViewById(R.id.search_form_top).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showKeyboard();
            }
        });

        mAdapter = makeAdapter(context);
        mListView = (ListView) rootView.findViewById(R.id.search_form_result_list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                Object o = parent.getItemAtPosition(position);

                // contains uses equals, so tapping an item already selected does nothing. The
                // unchecked cast relies on the adapter from makeAdapter holding T items.
                if (!mSelectedList.contains(o)) {
                    @SuppressWarnings("unchecked")
                    T t = (T) o;
                    mSelectedList.add(t);
                    mInputView.makeBubble(getStringFromItem(t), R.layout.message_search_user_tag);
                    // The query is reset and results hidden once the choice has become a bubble.
                    mSearchQuery = "";
                    clearAdapterData();
                    raiseOnBubbleListCountChanged(mInputView.getBubbleList());
                }
            }
        });
        mListView.setAdapter(mAdapter);
    }

    protected abstract ArrayAdapter makeAdapter(Context context);

    protected abstract Request makeSearchRequest(final Context context, final String query, boolean immediately);

    /**
     * The string parameter is the clicked bubble's text; the matching selected item is dropped and
     * the new bubble count reported.
     */
    @Override
    public void onClickableSpanClicked(final String view) {
        removeUnselectedItemFromSelected(view);
        String[] bubbledList = mInputView.getBubbleList();
        raiseOnBubbleListCountChanged(bubbledList);
    }

    /**
     * Each raise method skips silently when no listener is set.
     */
    protected void raiseOnBubbleListCountChanged(final String[] bubbledList) {
        if (mBubbleListCountChangeListener != null) {
            mBubbleListCountChangeListener.onInputBubbleCountChanged(bubbledList.length);
        }
    }

    protected void raiseOnRequest(final Request request) {
        if (mRequester != null) {
            mRequester.onRequest(request);
        }
    }

    protected void raiseOnSearchResultVisibilityChanged(boolean visible) {
        if (mSearchResultsVisibilityChangedListener != null) {
            mSearchResultsVisibilityChangedListener.onSearchResultsVisibilityChanged(visible);
        }
    }

    /**
     * Detaches the root view only when its parent is a ViewGroup; with no parent, instanceof is
     * false and nothing happens.
     */
    public void removeFromParent() {
        ViewParent parent = mRootView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(mRootView);
        }
    }

    public void setBubbleListCountChangeListener(final InputBubbleCountChangeListener listener) {
        mBubbleListCountChangeListener = listener;
    }

    public void setRequester(Requester requester) {
        mRequester = requester;
    }

    public void setSearchResultVisibilityChangeListener(SearchResultsVisibilityChangedListener listener) {
        mSearchResultsVisibilityChangedListener = listener;
    }

    public void showKeyboard() {
        KeyboardHelper.show(mContext, mInputView);
    }

    public interface InputBubbleCountChangeListener {
        public void onInputBubbleCountChanged(final int count);
    }

    public interface Requester {

        public void onRequest(final Request request);
    }

    public interface SearchResultsVisibilityChangedListener {

        public void onSearchResultsVisibilityChanged(boolean visiblity);
    }
}
