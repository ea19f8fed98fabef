package com.squareup.picasso;

import android.net.Uri;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The app's image request. A target that can ask for its image again (an ImageViewUriRequester)
 * gets this request as its requestee, and the request lives as long as that view does.
 */
public class VingleRequestBuilder extends RequestCreator implements ImageViewUriRequestee {

    private static final Map<ImageView, VingleRequestBuilder> sRequests = new WeakHashMap<ImageView, VingleRequestBuilder>();

    public VingleRequestBuilder(Picasso picasso, Uri uri, int resourceId) {
        super(picasso, uri, resourceId);
    }

    @Override
    public void into(ImageView target, Callback callback) {
        if (target instanceof ImageViewUriRequester) {
            sRequests.put(target, this);
            ((ImageViewUriRequester) target).setImageViewUriRequestee(this);
        }
        super.into(target, callback);
    }

    @Override
    public void onRequest(ImageView target) {
        into(target, null);
    }
}
