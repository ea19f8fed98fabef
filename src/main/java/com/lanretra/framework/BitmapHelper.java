/*
 * Static helpers for bitmaps: cropping to a square, decoding a file at a reduced sample size,
 * reading only an image's bounds, decoding a content URI turned upright, and drawing a placeholder
 * cover. The bounds reader and the upright decoder work on the same URI, so a caller can first
 * read the size to choose its options and then decode with them. The placeholder is a Drawable
 * that sizes its text to its bounds each time it draws.
 */
package com.lanretra.framework;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextPaint;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class BitmapHelper {

    /**
     * The largest centered square of the bitmap; the same bitmap when it is square already.
     */
    public static Bitmap centerCrop(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width == height) {
            return bitmap;
        }
        int size = Math.min(width, height);
        // A 400 by 300 bitmap gives size 300 and offsets 50 and 0.
        return Bitmap.createBitmap(bitmap, (width - size) / 2, (height - size) / 2, size, size);
    }

    /**
     * Decodes the file, halving its size while it stays at least width by height.
     */
    public static Bitmap getBitmap(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int sampleSize = 1;
        // 4000 by 3000 for 1000 by 700: sample 2 gives 2000 by 1500, 4 gives 1000 by 750, and 8
        // would give 500 wide, so 4 is kept and the result is 1000 by 750.
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inSampleSize = sampleSize;
        // Switched back to full decoding with the chosen sample size.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Reads only the image's size (outWidth, outHeight) and type, without decoding its pixels.
     */
    public static BitmapFactory.Options getBoundsDecodedOptions(Context context, Uri uri) throws FileNotFoundException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(in, null, options);
        // A failed close is ignored; the bounds have already been read by then.
        try {
            in.close();
        } catch (IOException e) {
        }
        return options;
    }

    /**
     * Decodes the image with the given options and turns it upright by its EXIF orientation.
     */
    public static Bitmap getCorrectlyOrientedImage(Context context, Uri uri, BitmapFactory.Options options) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        Bitmap bitmap;
        try {
            // finally closes the stream even if decoding throws.
            bitmap = BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
        // A stream that cannot be decoded yields null, which becomes an IOException naming the
        // URI.
        if (bitmap == null) {
            throw new IOException("Cannot decode " + uri);
        }

        int orientation = ExifInterfaceHelper.getOrientation(context, uri);
        if (orientation == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        // The orientation value is used as degrees for the rotation.
        matrix.postRotate(orientation);
        // filter true smooths pixels while rotating.
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // createBitmap may return the same bitmap; the source is recycled only when a new one was
        // made.
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    /**
     * Stands in for the cover of a collection whose cover image is not ready: the title on a
     * plain background, scaled to whatever size the view gives it.
     */
    public static Drawable getFakeCollectionDrawable(Context context, String title) {
        return new FakeCollectionDrawable(title);
    }

    private static class FakeCollectionDrawable extends Drawable {
        private final String mTitle;
        private final TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mBackgroundPaint = new Paint();

        FakeCollectionDrawable(String title) {
            // Newlines become spaces because the text is drawn as one line; a null title draws
            // nothing.
            mTitle = title != null ? title.replace("\n", " ").trim() : "";
            mTextPaint.setColor(Color.WHITE);
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            mBackgroundPaint.setColor(Color.rgb(0x66, 0x77, 0x88));
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            canvas.drawRect(bounds, mBackgroundPaint);
            // The text size is a tenth of the width, at least 1 pixel: 200 wide gives 20 pixels,
            // and the title is cut to 180 pixels.
            mTextPaint.setTextSize(Math.max(bounds.width() / 10f, 1f));
            CharSequence text = TextUtils.ellipsize(mTitle, mTextPaint, bounds.width() * 0.9f, TextUtils.TruncateAt.END);
            // Ascent is negative, so subtracting half of ascent plus descent centers the glyphs
            // vertically on the bounds.
            float y = bounds.exactCenterY() - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
            canvas.drawText(text, 0, text.length(), bounds.exactCenterX(), y, mTextPaint);
        }

        @Override
        public void setAlpha(int alpha) {
            // Alpha and the color filter apply to the text only; the background stays as it is.
            mTextPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            mTextPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // The background color is fully opaque and fills the bounds.
            return PixelFormat.OPAQUE;
        }
    }
}
