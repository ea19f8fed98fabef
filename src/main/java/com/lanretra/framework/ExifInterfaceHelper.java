/*
 * Reads a content URI's EXIF orientation tag through the content resolver and turns it into a
 * clockwise rotation in degrees, closing the stream it opened whether or not reading succeeds.
 */
package com.lanretra.framework;

import android.content.Context;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class ExifInterfaceHelper {

    /**
     * Degrees (0, 90, 180 or 270) the image must turn clockwise to stand upright, from its EXIF
     * orientation; 0 when it has none or cannot be read.
     */
    public static int getOrientation(Context context, Uri uri) {
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            ExifInterface exif = new ExifInterface(in);
            // A missing tag falls back to ORIENTATION_NORMAL and so to 0; flipped and transposed
            // orientations also reach default and give 0, so mirroring is never reported.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        } finally {
            // in is still null when openInputStream threw, so the close is guarded; a failing
            // close is ignored because the degrees are already decided.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
