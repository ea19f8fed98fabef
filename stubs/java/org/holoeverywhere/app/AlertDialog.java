// Stand-in for HoloEverywhere's org.holoeverywhere.app.AlertDialog (not served by any registry).
package org.holoeverywhere.app;

import android.content.Context;
import android.view.View;

/**
 * The platform alert dialog, with a builder that hands back this type.
 */
public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context) {
        super(context);
    }

    /**
     * Keeps the title and content view and puts them on the dialog that create makes.
     */
    public static class Builder {
        private final Context mContext;
        private CharSequence mTitle;
        private View mView;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setTitle(int titleId) {
            mTitle = mContext.getText(titleId);
            return this;
        }

        public Builder setView(View view) {
            mView = view;
            return this;
        }

        public AlertDialog create() {
            AlertDialog dialog = new AlertDialog(mContext);
            dialog.setTitle(mTitle);
            if (mView != null) {
                dialog.setView(mView);
            }
            return dialog;
        }
    }
}
