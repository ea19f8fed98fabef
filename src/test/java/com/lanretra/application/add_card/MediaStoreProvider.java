/*
 * Stands in for the device's image store in tests by keeping a static list of rows, one for each
 * PNG written to the cache dir. addImage writes the file, appends its row and registers a stream
 * supplier for the new uri, so a content resolver reading that uri gets the file's bytes. query
 * answers the same rows through a MatrixCursor. The list outlives a test, so clear() has to run
 * between tests, and ids start again from 1 after it.
 */
package com.lanretra.application.add_card;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.content.Context;
import android.provider.MediaStore;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The phone's image store for tests: real PNG files on disk, listed under the MediaStore images
 * uri (content://media/external/images/media[/id]) with the columns the app reads; their bytes
 * are opened through the content resolver (Robolectric's registered input streams).
 */
public class MediaStoreProvider extends ContentProvider {
    /**
     * Column order here is the order of each row array in sImages; query matches the requested
     * columns against it by name.
     */
    private static final String[] COLUMNS = {MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DATA};
    private static final List<Object[]> sImages = new ArrayList<Object[]>();

    public static void clear() {
        sImages.clear();
    }

    /** Writes a width x height PNG into dir and lists it in bucket; answers its content uri. */
    public static Uri addImage(Context context, String bucket, int width, int height) throws IOException {
        // Ids are the list size plus one. The third image gets id 3, file image3.png and date
        // taken 3000, so later images count as newer. After clear() both the ids and the file
        // names start over.
        long id = sImages.size() + 1;
        final File file = new File(context.getCacheDir(), "image" + id + ".png");
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        sImages.add(new Object[]{id, bucket, 1000L * id, file.getAbsolutePath()});
        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        shadowOf(context.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        });
        return uri;
    }

    /**
     * Matches on the uri's trailing id and answers null when no row has it.
     */
    private static Object[] find(Uri uri) {
        long id = ContentUris.parseId(uri);
        for (Object[] image : sImages) {
            if ((Long) image[0] == id) return image;
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection == null ? COLUMNS : projection;
        MatrixCursor cursor = new MatrixCursor(columns);
        // Any uri other than the base images uri is taken as a single-image uri. One whose id
        // matches no row gives an empty cursor, because find answers null and no row is null.
        boolean one = !uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Newest first, as the app asks.
        for (int i = sImages.size() - 1; i >= 0; i--) {
            Object[] image = sImages.get(i);
            if (one && image != find(uri)) continue;
            Object[] row = new Object[columns.length];
            for (int c = 0; c < columns.length; c++) {
                for (int k = 0; k < COLUMNS.length; k++) {
                    // Requested columns that are not in COLUMNS stay null in the row; selection
                    // and sortOrder are ignored.
                    if (COLUMNS[k].equals(columns[c])) row[c] = image[k];
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "image/png";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes through the resolver are refused; rows come only from addImage.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
