package com.lanretra.framework.cache;

import android.content.Context;
import android.os.StatFs;

import java.io.File;

/**
 * Disk cache directories under the app's cache dir and how big they may grow.
 */
public class CacheHelper {

    private static final long MIN_DISK_CACHE_SIZE = 5 * 1024 * 1024;
    private static final long MAX_DISK_CACHE_SIZE = 50 * 1024 * 1024;

    public static File createCacheDir(Context context, String name) {
        File cache = new File(context.getCacheDir(), name);
        if (!cache.exists()) {
            cache.mkdirs();
        }
        return cache;
    }

    /**
     * Two percent of the space of the file system holding dir, kept between 5 and 50 MB.
     */
    public static long calculateDiskCacheSize(File dir) {
        long size = MIN_DISK_CACHE_SIZE;
        try {
            StatFs statFs = new StatFs(dir.getAbsolutePath());
            long available = (long) statFs.getBlockCount() * statFs.getBlockSize();
            size = available / 50;
        } catch (IllegalArgumentException e) {
            // The directory could not be read; the minimum size is used.
        }
        return Math.max(Math.min(size, MAX_DISK_CACHE_SIZE), MIN_DISK_CACHE_SIZE);
    }
}
