/*
 * Configures the resource wrapper for an expanded view. The page allows pinch zoom up to twice the
 * initial scale, sits on black, and centres the image vertically in a block at least as tall as
 * the full screen.
 */
package com.lanretra.application.card;

import android.graphics.Color;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.lanretra.application.json.ResourcesJson;
import com.lanretra.framework.ScreenHelper;

import java.util.Locale;

public class CardResourceExpandingWrapper extends AbsCardResourceWrapper {

    public CardResourceExpandingWrapper(FragmentManager fragmentManager, View.OnClickListener clickListener) {
        super(fragmentManager, clickListener);
    }

    @Override
    protected String getHtmlMeta() {
        return "<meta name=\"viewport\" content=\"width=device-width, target-densitydpi=device-dpi, " +
                "initial-scale=1.0, maximum-scale=2.0, user-scalable=1\" />";
    }

    @Override
    protected String getHtmlStyle() {
        // The block height is the larger of the full screen height and the image height. With a
        // 1920 screen and an 800 image, the image gets margin-top -400px and the div is 1920px; a
        // 2400 image makes the div 2400px.
        int DPMinimumHeight = ScreenHelper.getFullHeight(getView().getContext());
        final int webViewHeight = getImageHeight();
        if (webViewHeight > DPMinimumHeight) {
            DPMinimumHeight = webViewHeight;
        }
        // "%%" emits a literal percent sign, and Locale.US keeps the digits in the CSS ASCII.
        return String.format(Locale.US, "<style>img {position:relative; top:50%%; margin-top:-%dpx; }" +
                "div {height:%dpx; }</style>",
                webViewHeight / 2, DPMinimumHeight);
    }

    @Override
    protected int getWebViewBackgroundColor() {
        return Color.BLACK;
    }

    @Override
    public void init(int cardId, View rootView, ResourcesJson resourceJson) {
        super.init(cardId, rootView, resourceJson);
        setZoomEnabled(true);
    }

    /**
     * Does nothing, so the adapter's frame-size request does not resize the image layout in this
     * mode.
     */
    @Override
    public void setWebViewFrame(int webViewWidth, int webViewHeight) {

    }
}
