/*
 * Builds styled Android dialog fragments whose title, divider lines and extra string values travel
 * in the fragment's argument Bundle. Builder collects settings, and build() creates the fragment
 * through an overridable factory, fills its arguments through createBundle, and lets onBuild copy
 * anything not kept in the Bundle straight onto the fragment. When the dialog is shown,
 * onCreateDialog sets the layout from getDialogLayout, sizes it to the screen and inserts any
 * subclass content view. It then applies the arguments to the title, the dividers and the buttons
 * in that order before calling the onDialogCreated hook.
 */
package com.lanretra.application.common.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanretra.android.R;
import com.lanretra.framework.DipPixelHelper;
import com.lanretra.framework.ScreenHelper;

import java.util.HashMap;
import java.util.Map;

public class LanretraDialogFragment extends DialogFragment {
    /**
     * Callback for dialog buttons; it receives the fragment whose button was pressed.
     */
    public static interface OnClickListener {
        public void onClick(final LanretraDialogFragment dialog);
    }

    public static class Builder {
        /**
         * Created on the first appendExtraData call, so it stays null when no extra data is added,
         * and createBundle then skips it.
         */
        private Map<String, String> mExtraDatas;
        private boolean mIsBottomHrVisible = false;
        private boolean mIsTopHrVisible = false;
        private String mTitle;

        /**
         * A repeated key keeps only its last value. Extra keys share the argument Bundle with
         * TITLE_ARG and the divider keys and are written after them, so an extra key of "title"
         * replaces the title.
         */
        public LanretraDialogFragment.Builder appendExtraData(final String key, final String value) {
            if (mExtraDatas == null) {
                mExtraDatas = new HashMap<String, String>();
            }
            mExtraDatas.put(key, value);
            return this;
        }

        public LanretraDialogFragment.Builder bottomHrVisible(final boolean isVisible) {
            mIsBottomHrVisible = isVisible;
            return this;
        }

        @SuppressWarnings("unchecked")
        public final <T extends LanretraDialogFragment> T build() {
            final LanretraDialogFragment dialogFragment = createLanretraDialogFragment();
            final Bundle bundle = createBundle();
            dialogFragment.setArguments(bundle);
            onBuild(dialogFragment);
            return (T) dialogFragment;
        }

        /**
         * Subclass builders call super first and then add their own keys to the returned Bundle.
         */
        protected Bundle createBundle() {
            final Bundle bundle = new Bundle();
            bundle.putString(TITLE_ARG, mTitle);
            bundle.putBoolean(TOP_HR_VISIBLE_ARG, mIsTopHrVisible);
            bundle.putBoolean(BOTTOM_HR_VISIBLE_ARG, mIsBottomHrVisible);
            if (mExtraDatas != null) {
                for (final String key : mExtraDatas.keySet()) {
                    final String data = mExtraDatas.get(key);
                    bundle.putString(key, data);
                }
            }
            return bundle;
        }

        protected LanretraDialogFragment createLanretraDialogFragment() {
            return new LanretraDialogFragment();
        }

        /**
         * Hook for values that are not put in the Bundle; subclass builders use it to hand click
         * listeners to the fragment.
         */
        protected void onBuild(final LanretraDialogFragment fragment) {
        }

        public LanretraDialogFragment.Builder title(final String title) {
            mTitle = title;
            return this;
        }

        public LanretraDialogFragment.Builder topHrVisible(final boolean isVisible) {
            mIsTopHrVisible = isVisible;
            return this;
        }
    }

    public static final String BOTTOM_HR_VISIBLE_ARG = "bottom_hr_visible";
    public static final String TITLE_ARG = "title";
    public static final String TOP_HR_VISIBLE_ARG = "top_hr_visible";

    /**
     * A layout without a bottom divider is skipped, and a missing argument reads as false, which
     * hides the divider.
     */
    private void initBottomHr(final View dialogView, final Bundle bundle) {
        final View bottomHr = dialogView.findViewById(R.id.bottom_hr);
        if (bottomHr == null) {
            return;
        }
        final int visibility = (bundle.getBoolean(LanretraDialogFragment.BOTTOM_HR_VISIBLE_ARG) == true) ? View.VISIBLE
                : View.GONE;
        bottomHr.setVisibility(visibility);
    }

    /**
     * A null or empty title hides the TextView instead of showing blank space.
     */
    private void initTitle(final View dialogView, final Bundle bundle) {
        final TextView titleView = (TextView) dialogView.findViewById(R.id.title);
        if (titleView == null) {
            return;
        }
        final String title = bundle.getString(TITLE_ARG);
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        } else {
            titleView.setVisibility(View.GONE);
        }
    }

    private void initTopHr(final View dialogView, final Bundle bundle) {
        final View topHr = dialogView.findViewById(R.id.top_hr);
        if (topHr == null) {
            return;
        }
        final int visibility = (bundle.getBoolean(LanretraDialogFragment.TOP_HR_VISIBLE_ARG) == true) ? View.VISIBLE
                : View.GONE;
        topHr.setVisibility(visibility);
    }

    /**
     * Returns null by default, so no extra content is inserted.
     */
    protected View getContentView(final View dialogView) {
        return null;
    }

    /**
     * The base default is the two-button layout; subclasses that need another layout override
     * this.
     */
    protected int getDialogLayout() {
        return R.layout.lanretra_two_button_dialog;
    }

    /**
     * Does nothing here, so a plain LanretraDialogFragment wires no buttons.
     */
    protected void initButtons(final View dialogView, final Bundle bundle) {
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.Holo_AlertDialog_Light);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // The window title is turned off because the layout carries its own title view, and the
        // transparent window background leaves only the layout's own drawing visible.
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(getDialogLayout());
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The layout must contain a view with id fragment, as it is used without a null check. Its
        // width is the screen width less the pixels DipPixelHelper gives for 40; if that is 120 on
        // a 1080-pixel screen, the dialog is 960 pixels wide.
        final View dialogView = dialog.findViewById(R.id.fragment);
        final int width = ScreenHelper.getWidth(getActivity()) - DipPixelHelper.getPixel(getActivity(), 40);
        dialogView.setLayoutParams(new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT));
        final FrameLayout contentWrapper = (FrameLayout) dialogView.findViewById(R.id.content_wrapper);
        // Content is inserted only when the layout has the wrapper and the subclass supplies a
        // view.
        final View contentView = getContentView(dialogView);
        if (contentWrapper != null && contentView != null) {
            contentWrapper.addView(contentView);
        }

        // These arguments are what Builder.createBundle wrote; buttons are set up after the title
        // and dividers, and onDialogCreated then gets the finished dialog.
        final Bundle bundle = getArguments();
        initTitle(dialogView, bundle);
        initTopHr(dialogView, bundle);
        initBottomHr(dialogView, bundle);
        initButtons(dialogView, bundle);

        onDialogCreated(dialog);
        return dialog;
    }

    protected void onDialogCreated(final Dialog dialog) {
    }
}
