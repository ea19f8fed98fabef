package com.lanretra.framework.cloudinary;

/**
 * What the image host answers for an uploaded image.
 */
public class CloudinaryJson {
    public String public_id;
    public int width;
    public int height;
    public String format;
}
