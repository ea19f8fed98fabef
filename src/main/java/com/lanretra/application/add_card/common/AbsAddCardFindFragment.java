/*
 * Searches from an address typed in a field, with the subclass deciding what a valid address is,
 * how to search and what to hand over. onCreateView wires one layout's field and search button to
 * this fragment. afterTextChanged enables the button only while isValidUrl accepts the trimmed
 * text, and calls onTextClear when the field empties. onInitActionBar puts a done view in the
 * action bar, and onClick tells it apart from the search button by id. Subclasses call
 * updateActionBar whenever shouldShowDoneButton may have changed its answer.
 */
package com.lanretra.application.add_card.common;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.lanretra.android.R;
import com.lanretra.application.common.LanretraFragment;
import com.lanretra.application.events.activity_events.BackPressedWithoutPropagationToFragmentEvent;
import com.lanretra.framework.KeyboardHelper;
import com.lanretra.framework.LanretraEventBus;

/**
 * A screen that finds something for a card from an address typed in its field (R.id
 * .add_card_find_edit, searched with R.id.add_card_find_button or the keyboard's search key).
 * Done hands the find to the writing form (done()) and closes the screen; it shows only while
 * shouldShowDoneButton().
 */
public abstract class AbsAddCardFindFragment extends LanretraFragment implements View.OnClickListener, TextWatcher, TextView.OnEditorActionListener {
    /**
     * Protected so subclasses can fill it in; AddLinkFragment writes its starting address here
     * after onCreateView.
     */
    protected EditText mFindEdit;
    private View mFindButton;

    protected abstract void doFind(String inputString);

    protected abstract void done();

    protected abstract String getActionbarTitle();

    protected abstract int getLayoutResource();

    protected abstract boolean isValidUrl(String url);

    protected abstract void onTextClear();

    protected abstract boolean shouldShowDoneButton();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(getLayoutResource(), container, false);
        // The layout from getLayoutResource must contain both add_card_find_edit and
        // add_card_find_button, or the listener calls below fail.
        mFindEdit = (EditText) rootView.findViewById(R.id.add_card_find_edit);
        mFindButton = rootView.findViewById(R.id.add_card_find_button);
        // The text listener is registered here, so text a subclass sets after this call also runs
        // afterTextChanged and can enable the search button.
        mFindEdit.addTextChangedListener(this);
        mFindEdit.setOnEditorActionListener(this);
        mFindButton.setOnClickListener(this);
        // The button starts disabled and is only enabled by afterTextChanged, once the text passes
        // isValidUrl.
        mFindButton.setEnabled(false);
        return rootView;
    }

    /**
     * The keyboard is hidden before the search starts, and doFind receives the text without its
     * surrounding spaces.
     */
    private void find() {
        KeyboardHelper.hide(getActivity(), mFindEdit);
        doFind(mFindEdit.getText().toString().trim());
    }

    @Override
    public void onClick(View v) {
        // This one listener serves both the search button and the done view inflated in
        // onInitActionBar, so the view id decides which action runs.
        switch (v.getId()) {
            case R.id.add_card_find_button:
                find();
                break;
            case R.id.done:
                done();
                // done() runs first so the result is posted before the back-press event closes the
                // screen.
                LanretraEventBus.getInstance().post(new BackPressedWithoutPropagationToFragmentEvent());
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The keyboard's search key only searches when the text is valid; otherwise false leaves
        // the action unhandled.
        if (actionId == EditorInfo.IME_ACTION_SEARCH && isValidUrl(v.getText().toString().trim())) {
            find();
            return true;
        }
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Trimming means text made only of spaces keeps the button disabled.
        mFindButton.setEnabled(isValidUrl(s.toString().trim()));
        // This uses the untrimmed length, so only a truly empty field clears the result; a field
        // holding only spaces keeps it.
        if (s.length() == 0) {
            onTextClear();
            // Refreshed after onTextClear so the done button follows shouldShowDoneButton's new
            // answer.
            updateActionBar(getSherlockActivity().getSupportActionBar());
        }
    }

    @Override
    public boolean isDrawerEnabled() {
        return false;
    }

    @Override
    protected boolean onCreateOptionsMenuImpl(Menu menu, MenuInflater inflater) {
        // Adds no menu items of its own.
        return true;
    }

    @Override
    protected void onInitActionBar(ActionBar actionBar) {
        super.onInitActionBar(actionBar);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        // Inflated without a parent because setCustomView below attaches it to the action bar.
        View doneView = LayoutInflater.from(getActivity()).inflate(R.layout.action_bar_done, null);
        doneView.findViewById(R.id.done).setOnClickListener(this);
        actionBar.setCustomView(doneView, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
        showActionbarUpIcon();
        // Sets the title and the done button's first visibility; later changes come from the calls
        // in afterTextChanged and in subclasses.
        updateActionBar(actionBar);
    }

    /**
     * The title, and the done button while there is something to hand over.
     */
    protected void updateActionBar(ActionBar actionBar) {
        actionBar.setTitle(getActionbarTitle());
        actionBar.setDisplayShowCustomEnabled(shouldShowDoneButton());
    }
}
