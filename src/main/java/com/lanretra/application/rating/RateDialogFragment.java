/*
 * Shows the rating prompt as a dialog that can only be closed with its three buttons, and stores
 * the user's choice. OK and cancel turn the prompt off for good and OK also opens the rate page,
 * while later leaves it on; each choice and each dialog creation sends an analytics event.
 */
package com.lanretra.application.rating;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import com.lanretra.android.R;
import com.lanretra.application.common.BuildHelper;
import com.lanretra.application.data_provider.LanretraPreference;
import com.lanretra.application.helper.LanretraGoogleAnalyticsHelper;
import com.lanretra.application.helper.LanretraGoogleAnalyticsHelper.EventAction;
import com.lanretra.application.helper.LanretraGoogleAnalyticsHelper.EventCategory;
import com.lanretra.application.helper.LanretraGoogleAnalyticsHelper.EventName;
import com.lanretra.framework.DipPixelHelper;
import com.lanretra.framework.ScreenHelper;

public class RateDialogFragment extends DialogFragment {
    final View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_ok:
                    LanretraPreference.setShowRateDialog(getActivity(), false);
                    sendEvent(EventName.RatingYes);
                    BuildHelper.getInstance().showRatePage(getActivity());
                    break;
                case R.id.btn_cancel:
                    LanretraPreference.setShowRateDialog(getActivity(), false);
                    sendEvent(EventName.RatingNo);
                    break;
                case R.id.btn_later:
                    // Storing true keeps RateAppHelper.show willing to prompt again on a later
                    // launch that passes its count and date checks.
                    LanretraPreference.setShowRateDialog(getActivity(), true);
                    sendEvent(EventName.RatingLater);
                    break;
            }
            // Every click that reaches this listener closes the dialog, including an id not
            // handled above.
            dismiss();
        }
    };

    private void sendEvent(EventName name) {
        LanretraGoogleAnalyticsHelper.sendEvent(EventCategory.AndroidUserAction, EventAction.ButtonPressOneTime, name);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Holo_AlertDialog_Light);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.rate);
        // A transparent window background means only the layout itself is drawn, with no default
        // dialog frame behind it.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Outside touches and the back key are both disabled, so a choice must be made with one of
        // the buttons.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        // Width is the screen width minus the pixel value DipPixelHelper gives for 40, e.g. a 1080
        // px screen and 120 px for 40 give a 960 px wide content area.
        int d = ScreenHelper.getWidth(getActivity()) - DipPixelHelper.getPixel(getActivity(), 40);

        dialog.findViewById(R.id.fragment).setLayoutParams(new FrameLayout.LayoutParams(d, FrameLayout.LayoutParams.WRAP_CONTENT));

        View btnOk = (dialog.findViewById(R.id.btn_ok));
        View btnLater = (dialog.findViewById(R.id.btn_later));
        View btnCancel = (dialog.findViewById(R.id.btn_cancel));

        btnOk.setOnClickListener(mListener);
        btnLater.setOnClickListener(mListener);
        btnCancel.setOnClickListener(mListener);

        // Sent on every onCreateDialog, which can run again when the fragment is recreated, so one
        // prompt may log more than one view.
        sendEvent(EventName.RatingView);
        return dialog;
    }
}
