/*
 * Configures the resource wrapper for inline card display: a fixed, non-zoomable viewport, a
 * transparent background and no extra CSS. The image layout is resized to the frame the pager
 * adapter asks for.
 */
package com.lanretra.application.card;

import android.graphics.Color;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.lanretra.android.R;
import com.lanretra.application.json.ResourcesJson;
import com.lanretra.framework.LanretraViewTager;

public class CardResourceWrapper extends AbsCardResourceWrapper {

    public CardResourceWrapper(FragmentManager fragmentManager, View.OnClickListener clickListener) {
        super(fragmentManager, clickListener);
    }

    @Override
    protected String getHtmlMeta() {
        return "<meta name=\"viewport\" content=\"width=device-width, target-densitydpi=device-dpi, user-scalable=no\" />";
    }

    @Override
    protected String getHtmlStyle() {
        // No extra style
        return "";
    }

    @Override
    protected int getWebViewBackgroundColor() {
        return Color.TRANSPARENT;
    }


    @Override
    public void init(int cardId, View rootView, ResourcesJson resourceJson) {
        super.init(cardId, rootView, resourceJson);
        setZoomEnabled(false);
    }

    @Override
    public void setWebViewFrame(int webViewWidth, int webViewHeight) {
        View rootView = getView();
        // Returns without resizing when the wrapper has no root view.
        if (rootView == null) {
            return;
        }

        final FrameLayout imageLayout = (FrameLayout) LanretraViewTager.findViewByIdInTag(rootView, R.id.card_image_layout);
        // Replaces the layout params outright: for a 1080-wide screen and an 810-high resource,
        // the image layout becomes exactly 1080 by 810.
        imageLayout.setLayoutParams(new RelativeLayout.LayoutParams(webViewWidth, webViewHeight));
    }
}
