package com.squareup.picasso;

import android.widget.ImageView;

/**
 * Loads an image view's image again when the view asks for it.
 */
public interface ImageViewUriRequestee {

    public void onRequest(ImageView target);
}
