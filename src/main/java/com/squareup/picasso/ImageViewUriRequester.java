package com.squareup.picasso;

/**
 * An image view that can ask again for the image it was last given, e.g. after a failed draw.
 */
public interface ImageViewUriRequester {

    public void requestImage();

    public void setImageViewUriRequestee(ImageViewUriRequestee requestee);
}
