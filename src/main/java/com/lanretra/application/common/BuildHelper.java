/*
 * Holds the app-store links for this build in one static Market instance. initialize reads them
 * from the market/market.properties asset and also sets LanretraLog.DEBUG and LanretraLog.TEST
 * from it; if the asset cannot be read, it uses built-in defaults. getInstance throws
 * IllegalStateException until initialize has run. The show methods open the store link and, when
 * no activity handles it, fall back to the mobile web URL.
 */
package com.lanretra.application.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;

import com.lanretra.framework.LanretraLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class BuildHelper {
    /**
     * Fixed set of store links; getRateUri returns the same URI as getMarketUri.
     */
    public static class Market {
        private String mMarketUri;
        private String mMobileUrl;
        private String mShareUri;
        private String mInstallerId;

        public String getInstallerId() {
            return mInstallerId;
        }

        Market(String marketUri, String mobileUrl, String shareUri, String mInstallerId) {
            mMarketUri = marketUri;
            mMobileUrl = mobileUrl;
            mShareUri = shareUri;
            this.mInstallerId = mInstallerId;
        }

        public String getMarketUri() {
            return mMarketUri;
        }

        public String getMobileUrl() {
            return mMobileUrl;
        }

        public String getRateUri() {
            return mMarketUri;
        }

        public String getShareUri() {
            return mShareUri;
        }

        /**
         * 특정 마켓 URI 에서만 YoutubeAPI 를 쓰지 않도록 true 를 반환한다.
         */
        public boolean shouldNotUseYoutubeAPI() {
            // Compares against one fixed market URI; any other value, including the default,
            // returns false.
            if (mMarketUri.equals("http://tsto.re/0000412996")) {
                return true;
            }

            return false;
        }

        public void showAppPage(Activity activity) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(getMarketUri()));
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                intent.setData(Uri.parse(getMobileUrl()));
                activity.startActivity(intent);
            }
        }

        public void showRatePage(Activity activity) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(getRateUri()));
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                intent.setData(Uri.parse(getMobileUrl()));
                activity.startActivity(intent);
            }
        }
    }

    private static Market sMarket;

    public static Market getInstance() {
        if (sMarket == null) {
            throw new IllegalStateException("MarketHelper was not initialized");
        }

        return sMarket;
    }

    public static void initialize(Context context) {
        String marketUri;
        String mobileUrl;
        String marketShareUri;
        String marketInstallerId;

        try {
            Properties properties = new Properties();
            AssetManager assetManager = context.getAssets();
            InputStream inputStream = assetManager.open("market/market.properties");
            properties.load(inputStream);
            // A key that is absent from the file gives null here; there is no per-key fallback to
            // the defaults.
            marketUri = properties.getProperty("market_uri");
            mobileUrl = properties.getProperty("market_mobile_url");
            marketShareUri = properties.getProperty("market_share_uri");
            marketInstallerId = properties.getProperty("market_installer_id");
            // Only the exact string true turns debug logging on; any other value, or no value,
            // turns it off.
            if ("true".equals(properties.getProperty("debug"))) {
                LanretraLog.DEBUG = true;
            } else {
                LanretraLog.DEBUG = false;
            }
            // skip_test works in reverse: true turns TEST off, and anything else turns it on.
            if ("true".equals(properties.getProperty("skip_test"))) {
                LanretraLog.TEST = false;
            } else {
                LanretraLog.TEST = true;
            }
            inputStream.close();
        } catch (IOException exception) {
            // These defaults apply when the asset cannot be opened or read; in this case TEST
            // keeps whatever value it already had.
            marketUri = "market://details?id=com.lanretra.android";
            mobileUrl = "https://play.google.com/store/apps/details?id=com.lanretra.android";
            marketShareUri = "market://details?id=com.lanretra.android";
            marketInstallerId = "com.android.vending";
            LanretraLog.DEBUG = false;
        }

        // Replaces any earlier instance, so calling initialize again reloads the settings.
        sMarket = new Market(marketUri, mobileUrl, marketShareUri, marketInstallerId);
    }
}
