package com.lanretra.application.card;

import android.graphics.Picture;
import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's web view has no browser engine: it draws no page and drops long presses. This one
 * has a drawn page to capture and hands a long press to the view's listener, as the engine does.
 */
@Implements(WebView.class)
public class DrawnWebView extends ShadowWebView {
    @RealObject
    private WebView mWebView;

    /** A picture of the page, which fills the frame the web view is in (this view measures 0). */
    @Implementation
    protected Picture capturePicture() {
        View frame = (View) mWebView.getParent();
        Picture picture = new Picture();
        // The view itself measures 0, so the picture takes the frame's size. Nothing is drawn into
        // it, but it still reports that width and height to whoever captures it.
        picture.beginRecording(frame.getWidth(), frame.getHeight());
        picture.endRecording();
        return picture;
    }

    @Implementation(methodName = "performLongClick")
    protected boolean handLongClickToListener() {
        // This runs View's own performLongClick, which calls the long-click listener, instead of
        // the shadow's handling that drops the press.
        return Shadow.directlyOn(mWebView, View.class, "performLongClick");
    }
}
