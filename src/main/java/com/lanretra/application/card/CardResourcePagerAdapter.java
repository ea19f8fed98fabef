/*
 * Pager adapter that builds one page per card resource, each showing the resource in a web view
 * sized to the screen width. Every page is inflated from card_show_image and passed through one
 * shared resource wrapper. init points the wrapper at that page; then the play-icon flag, frame
 * size and web view are set for it. Web views are held only through weak references, so zoomOut
 * can reset those still alive. The array starts empty and setResources does not notify, so callers
 * must call notifyDataSetChanged afterwards.
 */
package com.lanretra.application.card;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanretra.android.R;
import com.lanretra.application.json.ResourcesJson;
import com.lanretra.framework.CloudinaryUrl;
import com.lanretra.framework.ScreenHelper;
import com.lanretra.framework.ViewHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CardResourcePagerAdapter extends PagerAdapter {
    private ResourcesJson[] mResources;
    private final LayoutInflater mInflater;
    /**
     * Weak references let collected web views drop out; zoomOut skips cleared entries.
     */
    private final ArrayList<WeakReference<WebView>> mWebViewsRef = new ArrayList<WeakReference<WebView>>();
    private final int mScreenWidth;
    private final AbsCardResourceWrapper mResourceWrapper;
    private int mCardId;

    public CardResourcePagerAdapter(Context context, int cardId, AbsCardResourceWrapper resourceWrapper) {
        mCardId = cardId;
        mResources = new ResourcesJson[0];
        mInflater = LayoutInflater.from(context);
        mResourceWrapper = resourceWrapper;
        mScreenWidth = ScreenHelper.getWidth(context);
    }

    /**
     * A URL that CloudinaryUrl recognises is replaced by its original image URL; other URLs are
     * returned unchanged.
     */
    private String getImageUrl(ResourcesJson resources) {
        String imageUrl = resources.url;

        // If cloudinary url, get the original url
        CloudinaryUrl cloudinaryUrl = new CloudinaryUrl(imageUrl);
        if (cloudinaryUrl.isCloudinaryUrl()) {
            imageUrl = cloudinaryUrl.getOriginalImageUrl().toString();
        }
        return imageUrl;
    }

    private int getScaledHeight(int imageWidth, int imageHeight) {
        int scaledHeight;
        try {
            // Integer math that keeps the aspect ratio at screen width: a 480x360 source on a
            // 1080-wide screen gives 360*1080/480 = 810. A zero width throws ArithmeticException
            // and yields 0.
            scaledHeight = imageHeight * mScreenWidth / imageWidth;
        } catch (ArithmeticException e) {
            scaledHeight = 0;
        }
        return scaledHeight;
    }

    private void showResourceCountIfNeeded(int position, View rootView) {
        // A lone resource shows no counter.
        if (getCount() <= 1) {
            return;
        }
        TextView textView = (TextView) rootView.findViewById(R.id.card_image_number);
        textView.setVisibility(View.VISIBLE);
        // Position is zero-based, so the first of three pages reads "1/3".
        textView.setText(String.format("%d/%d", position + 1, getCount()));
        ViewHelper.updateShadowLayerOffsetByDP(textView, 1, 1, 1, R.color.grey_hex_33);
    }

    /**
     * The play icon and frame are set before setWebView, so they are in place when the web view is
     * set up.
     */
    private WebView updateAndGetWebview(int newWidth, int newHeight, String url, boolean showPlayIcon) {
        mResourceWrapper.setShowPlayIcon(showPlayIcon);
        mResourceWrapper.setWebViewFrame(newWidth, newHeight);
        return mResourceWrapper.setWebView(url, newWidth, newHeight);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }

    @Override
    public int getCount() {
        return mResources.length;
    }

    @SuppressLint("NewApi")
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated without a parent; container.addView below attaches it.
        View rootView = mInflater.inflate(R.layout.card_show_image, null);
        WebView webview = null;

        // Collect the resource view wrapper data
        mResourceWrapper.init(mCardId, rootView, mResources[position]);
        showResourceCountIfNeeded(position, rootView);

        switch (mResources[position].getType()) {
            case 1001:
                ResourcesJson imageResource = mResources[position];
                final String imageUrl = getImageUrl(imageResource);
                // Type 1001 loads the resource URL and takes its height from the resource's own
                // width and height.
                webview = updateAndGetWebview(mScreenWidth, getScaledHeight(imageResource.width, imageResource.height), imageUrl, false);

                // Use a software layer for GIF images on LG devices
                if ("lge".equals(android.os.Build.BRAND.toLowerCase())
                        && imageUrl.endsWith(".gif")) {
                    ViewCompat.setLayerType(webview, ViewCompat.LAYER_TYPE_SOFTWARE, null);
                }
                break;
            case 1002:
                // Type 1002 loads the thumbnail with a play icon and always uses a 480 by 360
                // ratio, which is 810 pixels high on a 1080-wide screen.
                webview = updateAndGetWebview(mScreenWidth, getScaledHeight(480,
                        360), mResources[position].thumbnail_url, true);
                break;
        }
        container.addView(rootView, 0);
        // Other types get no web view; the page is still added, empty.
        if(webview != null) {
            mWebViewsRef.add(new WeakReference<WebView>(webview)); // Webview has much overhead, so let JVM clean these web views.
        }

        // The root view is the page key, which is why isViewFromObject compares by identity.
        return rootView;
    }

    @Override
    public boolean isViewFromObject(View v, Object arg1) {
        if(v == arg1) {
            return true;
        } else {
            return false;
        }
    }

    public void setResources(ResourcesJson[] resources) {
        mResources = resources;
    }

    public void zoomOut() {
        for (WeakReference<WebView> webviewRef : mWebViewsRef) {
            final WebView webview = webviewRef.get();
            if (webview == null) {
                continue;
            }
            // WebView.zoomOut returns false once it cannot zoom out further, so each live web view
            // ends at its minimum scale.
            while (webview.zoomOut()) {
            }
        }
    }

}
