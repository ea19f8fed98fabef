/*
 * Shows one web page in an embedded WebView with back, forward, refresh and share buttons, and
 * takes its address and analytics view name from the fragment arguments. onCreate reads the
 * arguments, and onCreateView builds the WebView, wires the buttons and starts loading. The two
 * client classes then keep the refresh spinner, the progress bar and the back/forward enabled
 * state in step with page loads. Links to .mp4 files, Play Store pages and non-http schemes go to
 * other activities instead of loading in the page. onDestroyView detaches and destroys the WebView
 * and reports how long the fragment was attached.
 */
package com.lanretra.application.card;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.lanretra.android.R;
import com.lanretra.application.common.LanretraFragment;
import com.lanretra.application.common.LanretraUrl;
import com.lanretra.application.helper.LanretraGoogleAnalyticsHelper;
import com.lanretra.custom_view.LanretraToast;
import com.lanretra.framework.ClipboardHelper;

import java.net.URISyntaxException;

public class LanretraWebViewFragment extends LanretraFragment implements OnClickListener {
    private String mUrl = null;
    /**
     * Analytics screen name; when it is empty, sendGAView sends nothing.
     */
    private String mViewName = null;
    private FrameLayout mView = null;
    private WebView mWebview = null;
    private ProgressBar mPbar = null;

    private TextView mMarketTv = null;
    private ImageButton mBackBtn = null;
    private ImageButton mFowardBtn = null;
    private ImageButton mRefreshBtn = null;
    private ProgressBar mRefreshPbar = null;
    /**
     * Wall-clock time of onAttach; onDestroyView subtracts it to get the attached duration sent to
     * analytics.
     */
    private long mHoverStartTime = 0;

    /**
     * Runs from both onCreate and sendGAView, so it returns early once mUrl is set and keeps the
     * first value with its added prefix. With no arguments the fields stay null, and onCreateView
     * then skips configuring and loading the WebView.
     */
    private void initDataFromArguments() {
        if (TextUtils.isEmpty(mUrl) == false) {
            return ;
        }

        Bundle bundle = getArguments();

        if (bundle == null) {
            return ;
        }

        mUrl = bundle.getString("url");

        if (mUrl.startsWith("http") == false) {
            mUrl = "http://" + mUrl;
        }
        mViewName = bundle.getString("view_name");

    }

    /**
     * Reacts to navigation in the WebView: swaps the refresh button with its spinner and sends
     * some links out of the page.
     */
    public class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // The WebView starts GONE in onCreateView and first becomes visible here, when a page
            // finishes.
            view.setVisibility(View.VISIBLE);

            // fade in the loaded page
            Animation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(200);
            view.startAnimation(anim);

            mRefreshPbar.setVisibility(View.INVISIBLE);
            mRefreshBtn.setVisibility(View.VISIBLE);

            // History changes with each load, so the back/forward buttons are re-evaluated on both
            // start and finish.
            updateActionView();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            mRefreshPbar.setVisibility(View.VISIBLE);
            mRefreshBtn.setVisibility(View.INVISIBLE);

            updateActionView();
        }


        /**
         * Opens a link whose last path segment ends in ".mp4" in an external viewer activity.
         * Returns false when there is no last segment, the name does not match, or no activity
         * accepts the intent, so the WebView then loads the link itself.
         */
        private boolean handleVideoUrl(Uri uri) {
            final String last_path_segment = uri.getLastPathSegment();

            if (last_path_segment == null) {
                return false;
            }

            if (last_path_segment.endsWith(".mp4")) {
                Intent videoIntent = new Intent(android.content.Intent.ACTION_VIEW);
                videoIntent.setDataAndType(uri, "video");

                try {
                    startActivity(videoIntent);
                    return true;
                } catch (ActivityNotFoundException e) {
                    return false;
                }
            }

            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView from loading the URL. The video check runs first,
            // so an .mp4 link that opens never reaches handleCustomUrl.
            final Uri uri = Uri.parse(url);

            if (handleVideoUrl(uri) == true ||
                handleCustomUrl(uri) == true) {
                return true;
            }

            return false;
        }

        /**
         * Maps the link through LanretraUrl to an app URI. http(s) URIs stay in the WebView unless
         * their host is play.google.com, in which case the original link, not the mapped one, goes
         * to an activity. "intent:" URIs are parsed into an Intent marked browsable with its
         * explicit component and selector cleared, so the system picks a target from the remaining
         * fields. Any other scheme becomes an ACTION_VIEW intent.
         */
        private boolean handleCustomUrl(Uri uri) {
            final LanretraUrl lanretraUrl = LanretraUrl.parse(uri);

            try {
                final Uri app_uri = lanretraUrl.getAppUri();
                final String schema = app_uri.getScheme();

                if (schema.startsWith("http")) {
                    if ("play.google.com".equals(app_uri.getHost())) {
                        final Intent i = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(i);
                        return true;
                    }

                    return false;
                }

                Intent intent = null;

                if (schema.equals("intent")) {
                    intent = Intent.parseUri(app_uri.toString(), Intent.URI_INTENT_SCHEME);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    // setSelector exists only from API 15.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        intent.setSelector(null);
                    }

                } else {
                    intent = new Intent(Intent.ACTION_VIEW, app_uri);
                }

                startActivity(intent);
                return true;
            } catch (final ActivityNotFoundException e) {

            } catch (IllegalStateException e) {

            } catch (URISyntaxException e) {

            }

            // Reached when one of the caught exceptions occurs, so the WebView loads the link
            // itself.
            return false;
        }
    }

    /**
     * Drives the thin page progress bar. It is shown while progress is below 100 and hidden at
     * 100; for example, 40 shows it at 40%, and 100 sets the value and then hides it.
     */
    public class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int progress) {
            if(progress < 100 && mPbar.getVisibility() == View.GONE) {
                mPbar.setVisibility(View.VISIBLE);
            }
            mPbar.setProgress(progress);
            if(progress == 100) {
                mPbar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Enables each history button only when the WebView can move in that direction. Called after
     * each load event and after every button click.
     */
    private void updateActionView() {
        if(mWebview.canGoBack()) {
            mBackBtn.setEnabled(true);
        }
        else {
            mBackBtn.setEnabled(false);
        }

        if(mWebview.canGoForward()) {
            mFowardBtn.setEnabled(true);
        }
        else {
            mFowardBtn.setEnabled(false);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Opens the timing window that onDestroyView closes.
        mHoverStartTime = System.currentTimeMillis();
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.open_in_browser:
                // Uses mUrl, the starting address, not the page currently shown.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
                startActivity(intent);
                return true;
            case R.id.copy_link:
                // Copies the starting address as well, then confirms with a toast.
                ClipboardHelper.clipData(getActivity(), mUrl);
                LanretraToast.show(getActivity(), getStringWithoutException(R.string.saved));
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    protected boolean onCreateOptionsMenuImpl(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.default_menu, menu);
        return true;
    }

    @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.web_view, container, false);
        mPbar = (ProgressBar) rootView.findViewById(R.id.web_view_progress);
        mView = (FrameLayout) rootView.findViewById(R.id.web_view);
        mView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // The WebView is created in code and added to mView below, which lets onDestroyView remove
        // it and destroy it.
        mWebview = new WebView(getActivity());
        // Stays hidden until the first onPageFinished fades it in.
        mWebview.setVisibility(View.GONE);
        mWebview.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Initialize active and disable buttons
        mMarketTv = (TextView) rootView.findViewById(R.id.web_view_market_tv);
        mBackBtn = (ImageButton) rootView.findViewById(R.id.web_view_btn_back);
        mFowardBtn = (ImageButton) rootView.findViewById(R.id.web_view_btn_forward);
        mRefreshBtn = (ImageButton) rootView.findViewById(R.id.web_view_btn_refresh);
        mRefreshPbar = (ProgressBar) rootView.findViewById(R.id.loading);
        ImageButton shareBtn = (ImageButton) rootView.findViewById(R.id.web_view_btn_share);

        mBackBtn.setOnClickListener(this);
        mFowardBtn.setOnClickListener(this);
        mRefreshBtn.setOnClickListener(this);
        shareBtn.setOnClickListener(this);

        // Set webview
        if(mUrl != null) {
            // Without a URL the WebView gets no clients or settings and loads nothing, though it
            // is still added to mView and stays hidden.
            mWebview.setWebViewClient(new MyWebViewClient());
            mWebview.setWebChromeClient(new MyWebChromeClient());
            mWebview.getSettings().setPluginState(PluginState.ON);
            mWebview.getSettings().setUseWideViewPort(true);
            mWebview.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
            mWebview.getSettings().setBuiltInZoomControls(true);
            mWebview.getSettings().setSupportZoom(true);
            mWebview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            mWebview.getSettings().setRenderPriority(RenderPriority.HIGH);
            mWebview.getSettings().setAllowFileAccess(true);
            mWebview.getSettings().setDomStorageEnabled(true);
            mWebview.getSettings().setJavaScriptEnabled(true);
            mWebview.getSettings().setAppCacheEnabled(true);

            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                // Hides the on-screen zoom buttons and keeps pinch zoom; this setter exists only
                // from API 11.
                mWebview.getSettings().setDisplayZoomControls(false);
            }
            mWebview.loadUrl(mUrl);
        }


        mView.addView(mWebview);

        // Disables back and forward for the empty history before any page loads.
        updateActionView();

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read here so that mUrl is set before onCreateView checks it.
        initDataFromArguments();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        android.view.MenuInflater inflater = getActivity().getMenuInflater();
        // Fills the share menu opened by onShareUrl; onContextItemSelected handles its items.
        inflater.inflate(R.menu.share_url_menu, menu);
    }

    @Override
    public void onDestroyView() {
        if (mView != null) {
            // The WebView is detached from mView first, then its children are cleared and it is
            // destroyed; the null checks cover the case where onCreateView never set these fields.
            mView.removeView(mWebview);
        }

        if (mWebview != null) {
            mWebview.removeAllViews();
            mWebview.destroy();
        }

        // Milliseconds since onAttach: attached at 10,000 and destroyed at 25,000 sends 15,000.
        LanretraGoogleAnalyticsHelper.sendTimingWebViewHover(System.currentTimeMillis() - mHoverStartTime);

        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.web_view_btn_back:
                if(mWebview != null && mWebview.canGoBack()) {
                    mWebview.goBack();
                }

                break;
            case R.id.web_view_btn_forward:
                if(mWebview != null && mWebview.canGoForward()) {
                    mWebview.goForward();
                }

                break;
            case R.id.web_view_btn_refresh:

                if(mWebview != null) {
                    mWebview.reload();
                }

                break;
            case R.id.web_view_btn_share:

                onShareUrl();
                break;

            default:
                break;
        }
        // Refreshes back/forward after any click; for reload and navigation the client callbacks
        // refresh the buttons again when loading starts and finishes.
        updateActionView();
    }

    @Override
    protected void onInitActionBar(ActionBar actionBar) {
        super.onInitActionBar(actionBar);
        showActionbarUpIcon();
    }

    /**
     * Registers the container for a context menu and opens it at once, so the share menu appears
     * on a tap rather than a long press.
     */
    public void onShareUrl() {
        registerForContextMenu(mView);
        getActivity().openContextMenu(mView);
    }

    /**
     * Calls initDataFromArguments itself so the fields are filled whenever it runs. Sends
     * "Card_Show" with the view name and "Web_View_" plus the URL, and returns true even when
     * nothing is sent.
     */
    @Override
    public boolean sendGAView() {
        initDataFromArguments();
        if(TextUtils.isEmpty(mViewName) == false) {
            sendGAView("Card_Show", mViewName, "Web_View_" + mUrl);
        }
        return true;
    }
}
