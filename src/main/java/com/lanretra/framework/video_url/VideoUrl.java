/*
 * Base type for provider-specific video page URLs. Subclasses supply a validation regex, an id
 * parser and a thumbnail loader. `setUrl` normalises the address, `getId` parses and caches the id
 * only for a valid URL, and `loadThumbnail(listener)` stores the listener before it starts the
 * subclass loader. Loaders report through the `raise*` methods directly, or through the
 * `OnUIThread` variants, which post to the main looper when the work runs on a background thread.
 */
package com.lanretra.framework.video_url;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class VideoUrl {
    /**
     * Bound to the main looper, so posted callbacks reach listeners on the UI thread whichever
     * thread posts them.
     */
    private static Handler sHandler = new Handler(Looper.getMainLooper());
    protected String mId;
    protected String mUrl;
    private ThumbnailLoadListener mThumbnailLoadListener;

    public VideoUrl() {
    }

    public VideoUrl(String url) {
        setUrl(url);
    }

    /**
     * The id is parsed once and cached in `mId`; an invalid URL gives null without calling
     * `parseVideoId`.
     */
    public String getId() {
        if (mId == null && isValid()) {
            mId = parseVideoId();
        }
        return mId;
    }

    public abstract String getProvider();

    public String getUrl() {
        return mUrl;
    }

    protected abstract String getValidationCheckExpression();

    /**
     * The pattern is compiled on every call and must match the entire normalised URL, ignoring
     * case.
     */
    protected boolean isValid() {
        Pattern p = Pattern.compile(getValidationCheckExpression(), Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(mUrl);
        return m.matches();
    }

    protected abstract void loadThumbnail();

    /**
     * `onLoadStart` fires synchronously on the caller's thread before the subclass starts loading,
     * so it always precedes the completion or failure callback.
     */
    public void loadThumbnail(ThumbnailLoadListener listener) {
        mThumbnailLoadListener = listener;
        raiseThumbnailLoadStart();
        loadThumbnail();
    }

    protected abstract String parseVideoId();

    protected void raiseThumbnailLoadComplete(String url) {
        if (mThumbnailLoadListener != null) {
            mThumbnailLoadListener.onLoadComplete(url);
        }
    }

    /**
     * For loaders that finish off the main thread, such as the Tudou background thread.
     */
    protected void raiseThumbnailLoadCompleteOnUIThread(final String url) {
        sHandler.post(new Runnable() {
            public void run() {
                raiseThumbnailLoadComplete(url);
            }
        });
    }

    protected void raiseThumbnailLoadFail() {
        if (mThumbnailLoadListener != null) {
            mThumbnailLoadListener.onLoadFail();
        }
    }

    protected void raiseThumbnailLoadFailOnUIThread() {
        sHandler.post(new Runnable() {
            public void run() {
                raiseThumbnailLoadFail();
            }
        });
    }

    protected void raiseThumbnailLoadStart() {
        if (mThumbnailLoadListener != null) {
            mThumbnailLoadListener.onLoadStart();
        }
    }

    protected void raiseThumbnailLoadStartOnUIThread() {
        sHandler.post(new Runnable() {
            public void run() {
                raiseThumbnailLoadStart();
            }
        });
    }

    public void reset() {
        mUrl = null;
        mId = null;
        mThumbnailLoadListener = null;
    }

    public void setThumbnailLoadListener(ThumbnailLoadListener thumbnailLoadListener) {
        mThumbnailLoadListener = thumbnailLoadListener;
    }

    public void setUrl(String mUrl) {
        if (TextUtils.isEmpty(mUrl)) {
            // No address: nothing matches, neither an earlier URL nor a null one.
            this.mUrl = "";
            return;
        }

        // A new URL drops any ID cached from an earlier URL.
        mId = null;
        this.mUrl = mUrl;

        Pattern p = Pattern.compile("^(https?://).*");
        Matcher m = p.matcher(mUrl);
        if (!m.matches()) {
            this.mUrl = "http://" + mUrl;
        }
    }

    public static interface ThumbnailLoadListener {
        void onLoadComplete(String thumbnailUrl);

        void onLoadFail();

        void onLoadStart();
    }

}
