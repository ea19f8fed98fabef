/*
 * Shows one card image inside a WebView and handles touch, long press and the play icon around it.
 * init must come first: it binds the card id, keeps the card view through a WeakReference, and
 * stores the resource URL on the play icon. setWebView and getView then read that reference.
 * setWebView picks a full-size URL and a placeholder thumbnail, wraps the image in HTML built with
 * subclass markup, and loads it only while mIsWebViewLoaded is false. The WebViewClient sets that
 * flag on finish and clears it on error. Subclasses supply the HTML meta and style, the background
 * colour and the frame sizing.
 */
package com.lanretra.application.card;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Picture;
import android.graphics.Point;
import android.os.Build;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanretra.android.R;
import com.lanretra.application.common.dialog.SingleChoiceDialogFragment;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.events.activity_events.PlayVideoEvent;
import com.lanretra.application.json.CardJson;
import com.lanretra.application.json.ResourcesJson;
import com.lanretra.framework.CloudinaryUrl;
import com.lanretra.framework.DipPixelHelper;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.LanretraViewTager;
import com.lanretra.framework.picasso.LanretraPicasso;

import java.lang.ref.WeakReference;

public abstract class AbsCardResourceWrapper implements Cloneable {
    /**
     * Stays -1 until init, so LanretraProvider lookups made before then use -1.
     */
    private int mCardId = -1;
    /**
     * A weak reference, so this wrapper does not keep the card view alive. It is null until init
     * runs.
     */
    private WeakReference<View> mCardResourceViewRef = null;
    private FragmentManager mFragmentManager;
    private int mImageHeight;
    private int mImageWidth;
    /**
     * Once true, setWebView skips reloading the page. init and onReceivedError reset it.
     */
    private boolean mIsWebViewLoaded = false;
    private View.OnClickListener mResourceClickListener;
    private boolean mShouldShowPlayIcon = false;
    /**
     * Where the current touch went down. It is null when no press is being tracked.
     */
    private Point mTouchDownPoint;
    /**
     * Read only in initZoomEnability, so setZoomEnabled must be called before setWebView to take
     * effect.
     */
    private boolean mZoomEnabled;

    public AbsCardResourceWrapper(FragmentManager fragmentManager, View.OnClickListener resourceClickListener) {
        mFragmentManager = fragmentManager;
        mResourceClickListener = resourceClickListener;
    }

    /**
     * GIFs always use the original URL, so the full animation is loaded rather than a sized
     * variant.
     */
    private String getGifFixedUrl(CloudinaryUrl cloudinaryUrl) {
        return cloudinaryUrl.getOriginalImageUrl().toString();
    }
    /**
     * Builds a page that holds a single img element, sized in CSS pixels to the width and height
     * last passed to setWebView. The subclass's style and meta go into the head.
     */
    private String getHtml(final String image_url) {
        // The URL goes into an HTML attribute, so it is escaped first
        final String escapedUrl = image_url == null ? null : TextUtils.htmlEncode(image_url);
        final String body_tag = String.format(
                "<body style=\"margin:0; padding:0\" onLoad=\"javascript:preloader()\">"
                        + "<center><div><img id = \"image_view\" src=\"%s\" style=\"width: %dpx; height: %dpx\"/></div></center></body>",
                escapedUrl, getImageWidth(), getImageHeight());
        return "<html><head>" + getHtmlStyle() + getHtmlMeta() + "</head>" + body_tag + "</html>";
    }

    private String getNonGifFixedUrl(CloudinaryUrl cloudinaryUrl) {
        // A height of 5000 or more uses the original image; anything lower asks for a high-quality
        // version at the given size. For example, 480x5000 gives the original, while 480x1200
        // gives the sized URL.
        if(getImageHeight() > 4999) {
            return cloudinaryUrl.getOriginalImageUrl().toString();
        } else {
            return cloudinaryUrl.getHighQualityUrl(getImageWidth(), getImageHeight()).toString();
        }
    }

    @SuppressLint("NewApi")
    private void initZoomEnability(WebView webView) {
        // Zoom support and the built-in zoom gestures follow the same flag.
        webView.getSettings().setSupportZoom(mZoomEnabled);
        webView.getSettings().setBuiltInZoomControls(mZoomEnabled);
        // setDisplayZoomControls exists only from API 11, hence the version check and the NewApi
        // suppression. Hiding the controls keeps pinch zoom while dropping the on-screen buttons.
        if (Build.VERSION.SDK_INT >= 11) {
            webView.getSettings().setDisplayZoomControls(false);
        }
    }

    private void showImageDownloadDialog(Context context, final String image_url) {
        SingleChoiceDialogFragment.Builder builder = new SingleChoiceDialogFragment.Builder();

        // The dialog offers one item, so any selection means "save to device".
        final String[] items = {context.getString(R.string.save_to_device)};
        builder.items(items);

        builder.itemClickListener(new SingleChoiceDialogFragment.OnItemSelectListener() {
            @Override
            public void onItemSelected(Dialog dialog, int position) {
                dialog.dismiss();
                // The card's title is passed along when the card is found, and null otherwise.
                CardJson card = LanretraProvider.getCard(mCardId);
                new SaveImageHelper(card == null ? null : card.title, getDownloadUrl()).saveImage();
            }

            private String getDownloadUrl() {
                CloudinaryUrl cloudinaryUrl = new CloudinaryUrl(image_url);
                // CloudinaryUrl links are saved at original quality; any other link is saved as
                // given.
                if(cloudinaryUrl.isCloudinaryUrl()) {
                    return cloudinaryUrl.getOriginalImageUrl().toString();
                } else {
                    return image_url;
                }
            }
        });

        SingleChoiceDialogFragment dialog = builder.build();
        dialog.show(mFragmentManager, "image save dialog");
    }

    private void showPlayIconIfNeeded() {
        // Nothing to update before init or after the card view has been collected.
        if (mCardResourceViewRef == null)
            return;

        View cardView = mCardResourceViewRef.get();
        if (cardView == null) {
            return;
        }

        final View cardPlayIcon = LanretraViewTager.findViewByIdInTag(cardView, R.id.card_play_icon);

        if (mShouldShowPlayIcon) {
            cardPlayIcon.setVisibility(View.VISIBLE);
            cardPlayIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The card is looked up at click time. If it is gone, the click does nothing.
                    CardJson card = LanretraProvider.getCard(mCardId);
                    if (card != null) {
                        LanretraEventBus.getInstance().post(
                                new PlayVideoEvent(mCardId, card.title, (String) cardPlayIcon.getTag(R.id.image_url)));
                    }
                }
            });
        } else {
            cardPlayIcon.setVisibility(View.GONE);
        }
    }

    protected abstract String getHtmlMeta();

    protected abstract String getHtmlStyle();

    protected int getImageHeight() {
        return mImageHeight;
    }

    protected int getImageWidth() {
        return mImageWidth;
    }

    /**
     * Only valid after init; before that the reference is still null.
     */
    protected View getView() {
        return mCardResourceViewRef.get();
    }

    protected abstract int getWebViewBackgroundColor();

    public void init(int cardId, View view, ResourcesJson resourcesJson) {
        mCardId = cardId;
        mCardResourceViewRef = new WeakReference<View>(view);
        View cardPlayIcon = LanretraViewTager.findViewByIdInTag(view, R.id.card_play_icon);
        // The URL is stored on the icon so its click listener can read it later without holding
        // the resource object.
        cardPlayIcon.setTag(R.id.image_url, resourcesJson.url);

        // A new resource means the next setWebView call must load its page again.
        mIsWebViewLoaded = false;
    }

    public void setShowPlayIcon(boolean show) {
        mShouldShowPlayIcon = show;
        // Applies the change at once if the view exists. onPageFinished applies it again after
        // loading.
        showPlayIconIfNeeded();
    }

    /**
     * Returns null when the card view has already been collected. Width and height are stored
     * first, because the URL builders and getHtml read them.
     */
    public WebView setWebView(final String image_url, int width, int height) {
        View cardView = mCardResourceViewRef.get();
        if (cardView == null) {
            return null;
        }

        mImageWidth = width;
        mImageHeight = height;
        final LinearLayout loading = (LinearLayout) LanretraViewTager.findViewByIdInTag(cardView, R.id.card_loading);

        // A link that CloudinaryUrl does not recognise is loaded as is, gets no placeholder, and
        // leaves the loading indicator untouched.
        String finalUrl = image_url;
        String thumbnailUrl = null;
        CloudinaryUrl cloudinaryUrl = new CloudinaryUrl(image_url);
        if(cloudinaryUrl.isCloudinaryUrl()) {
            if(image_url.endsWith(".gif")) {
                finalUrl = getGifFixedUrl(cloudinaryUrl);
                thumbnailUrl = cloudinaryUrl.getMidQualityUrl(mImageWidth, mImageHeight).toString();
                // The ".gif" suffix is replaced so the placeholder is a still image. For example,
                // a URL ending in "a.gif" becomes one ending in "a.jpg".
                thumbnailUrl = thumbnailUrl.substring(0, thumbnailUrl.lastIndexOf(".gif"))+".jpg";
                // The indicator shows only for GIFs; onPageFinished hides it again.
                loading.setVisibility(View.VISIBLE);
            } else {
                finalUrl = getNonGifFixedUrl(cloudinaryUrl);
                thumbnailUrl = cloudinaryUrl.getLowQualityUrl(mImageWidth, mImageHeight).toString();
                loading.setVisibility(View.GONE);
            }
        }

        final ImageView webViewPlaceHolder = (ImageView) LanretraViewTager.findViewByIdInTag(cardView, R.id.card_image_webview_placeholder);
        // The low-resolution placeholder is used only below API 19. On those versions
        // onPageFinished later fades it out and fades the WebView in.
        if (thumbnailUrl != null && Build.VERSION.SDK_INT < 19) {
            LanretraPicasso.with(cardView.getContext()).load(thumbnailUrl, R.color.grey_hex_fa).fit().into(webViewPlaceHolder);
            webViewPlaceHolder.setVisibility(View.VISIBLE);
        } else {
            webViewPlaceHolder.setVisibility(View.GONE);
        }

        View card_image_layout = LanretraViewTager.findViewByIdInTag(cardView, R.id.card_image_layout);
        final WebView webView = (WebView) LanretraViewTager.findViewByIdInTag(card_image_layout, R.id.card_image_webview);
        card_image_layout.setBackgroundColor(getWebViewBackgroundColor());
        webView.setBackgroundColor(getWebViewBackgroundColor());
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        initZoomEnability(webView);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setAppCacheEnabled(true);

        // 50 * 1024 * 1024 = 52,428,800 bytes for the WebView app cache.
        webView.getSettings().setAppCacheMaxSize(50 * 1024 * 1024);
        webView.getSettings().setAppCachePath("");

        // JavaScript must be on for the body's onLoad handler in getHtml to run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        // The client holds the placeholder weakly so a pending callback does not keep it alive.
        final WeakReference<ImageView> webViewPlaceHolderWeakRef = new WeakReference<ImageView>(webViewPlaceHolder);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(final WebView view, String url) {
                super.onPageFinished(view, url);
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        Animation animation = new AlphaAnimation(1.0f, 0.0f);
                        // The indicator fades out over 250 ms after a 250 ms delay.
                        animation.setStartOffset(250);
                        animation.setDuration(250);
                        loading.startAnimation(animation);
                        loading.setVisibility(View.GONE);
                    }
                });
                // Marks this page as loaded so later setWebView calls skip the reload until init
                // or an error clears the flag.
                mIsWebViewLoaded = true;
                showPlayIconIfNeeded();

                if (Build.VERSION.SDK_INT < 19) {
                    ImageView webViewPlaceHolder = webViewPlaceHolderWeakRef.get();
                    if (webViewPlaceHolder != null) {
                        // Stops any placeholder load still in progress so it cannot reappear over
                        // the finished page.
                        LanretraPicasso.with(view.getContext()).cancel(webViewPlaceHolder);
                    }
                    // The placeholder fades out over 350 ms, starting 50 ms from now, while the
                    // WebView fades in over 300 ms.
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ImageView webViewPlaceHolder = webViewPlaceHolderWeakRef.get();
                            if(webViewPlaceHolder != null) {
                                Animation animation = new AlphaAnimation(1.0f, 0.0f);
                                animation.setDuration(350);
                                webViewPlaceHolder.startAnimation(animation);
                                webViewPlaceHolder.setVisibility(View.GONE);
                            }
                        }
                    }, 50);
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            Animation animation = new AlphaAnimation(0.0f, 1.0f);
                            animation.setDuration(300);
                            view.startAnimation(animation);
                            view.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Clearing the flag lets the next setWebView call try the load again.
                mIsWebViewLoaded = false;
                view.setVisibility(View.INVISIBLE);
            }
        });

        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(v instanceof WebView) {
                    Picture picture = ((WebView) v).capturePicture();
                    if (picture != null) {
                        // A capture with zero area means nothing has been drawn yet, so no save
                        // dialog is offered.
                        if (picture.getHeight() * picture.getWidth() > 0) {
                            showImageDownloadDialog(v.getContext(), image_url);
                        }
                    }
                }
                // Always consumes the long press, even when no dialog is shown.
                return true;
            }
        });

        // A view over the image takes the clicks. The touch listener below forwards every event to
        // the WebView so zoom and scrolling still work.
        View touchView = cardView.findViewById(R.id.card_image_touch_view);
        touchView.setOnClickListener(mResourceClickListener);
        touchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                webView.onTouchEvent(event);
                // ACTION_MASK strips the pointer index, so multi-touch events reduce to their base
                // action.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        mTouchDownPoint = new Point((int) event.getX(), (int) event.getY());
                        break;
                    case MotionEvent.ACTION_UP:
                        // A release far from the press point is a drag, not a click
                        if (mTouchDownPoint != null) {
                            float deltaX = mTouchDownPoint.x - event.getX();
                            float deltaY = mTouchDownPoint.y - event.getY();
                            mTouchDownPoint = null;
                            double distance = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
                            // For example, a press at (100,100) released at (130,140) has moved 50
                            // px. If 20 dp converts to 40 px, 50 > 40, so the event is consumed
                            // and no click fires. Returning false otherwise lets the view's normal
                            // handling run the click listener.
                            if (distance > DipPixelHelper.getPixel(view.getContext(), 20.0f)) {
                                return true;
                            }
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        mTouchDownPoint = null;
                        break;
                }
                return false;
            }
        });

        // Each wrapper loads its page only once, until init or onReceivedError resets the flag.
        if (!mIsWebViewLoaded) {
            webView.loadDataWithBaseURL(null, getHtml(finalUrl), "text/html", "utf-8", null);
        }

        return webView;
    }

    public abstract void setWebViewFrame(int width, int height);

    /**
     * Takes effect on the next setWebView call, which passes it to initZoomEnability.
     */
    public void setZoomEnabled(boolean zoomEnabled) {
        mZoomEnabled = zoomEnabled;
    }
}
