/*
 * Wraps one lazily built Picasso instance that uses the app's bitmap memory cache. It downloads
 * through the OkHttp client shared by `LanretraVolley` when that client is still available. Each
 * `load` overload turns its input into a `VingleRequestBuilder`. The null, blank and zero cases
 * are routed to a builder with no source or to the resource-id path.
 */
package com.lanretra.framework.picasso;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.VingleRequestBuilder;
import com.lanretra.framework.cache.LanretraBitmapCache;
import com.lanretra.framework.network.LanretraVolley;

import java.io.File;

public class LanretraPicasso {

    private static LanretraPicasso sLanretraPicasso;

    private final Picasso mPicasso;

    private LanretraPicasso(Context context) {
        mPicasso = new Picasso.Builder(context).memoryCache(LanretraBitmapCache.getInstance(context))
                                               .downloader(getOkHttpDownloader(context))
                                               .build();
    }

    /**
     * The client comes from a soft reference, so it may be null after `init` was skipped or the
     * reference was cleared; then Picasso gets a downloader built from the context instead.
     */
    private static OkHttpDownloader getOkHttpDownloader(Context context) {
        OkHttpClient client = LanretraVolley.getClient();
        if (client != null) {
            return new OkHttpDownloader(client);
        } else {
            return new OkHttpDownloader(context);
        }
    }

    /**
     * Only the first call's context is used to build the instance; later contexts are ignored.
     */
    public static LanretraPicasso with(Context context) {
        if (sLanretraPicasso == null) {
            sLanretraPicasso = new LanretraPicasso(context);
        }

        return sLanretraPicasso;
    }

    public void cancel(ImageView imageView) {
        mPicasso.cancelRequest(imageView);
    }

    /**
     * Zero is rejected because a builder with resource id 0 and a null URI is what the null-input
     * overloads use to mean "no image".
     */
    public VingleRequestBuilder load(int resourceId) {
        if (resourceId == 0) {
            throw new IllegalArgumentException("Resource ID must not be zero.");
        } else {
            return new VingleRequestBuilder(mPicasso, null, resourceId);
        }
    }

    public VingleRequestBuilder load(Uri uri) {
        return new VingleRequestBuilder(mPicasso, uri, 0);
    }

    public VingleRequestBuilder load(File file) {
        if (file == null) {
            return new VingleRequestBuilder(mPicasso, null, 0);
        } else {
            return load(Uri.fromFile(file));
        }
    }

    public VingleRequestBuilder load(String path, int resourceId) {
        if (path == null) {
            return new VingleRequestBuilder(mPicasso, null, 0);
        }

        if (path.trim().length() == 0) {
            return load(resourceId);
        } else {
            return load(Uri.parse(path));
        }
    }
}
