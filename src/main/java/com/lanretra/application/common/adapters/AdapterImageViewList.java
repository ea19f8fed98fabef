/*
 * Keeps weak references to the image views that list adapters inflate and, on request, resets each
 * one still alive to the grey placeholder through LanretraPicasso on the main thread. References
 * whose view has already been collected are dropped during the same pass. Adapters add each image
 * view once when they inflate it, and call clearAllImages later to blank them all.
 */
package com.lanretra.application.common.adapters;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.lanretra.android.R;
import com.lanretra.framework.picasso.LanretraPicasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class AdapterImageViewList {
    private static final String TAG = "AdapterImageViewList";

    /**
     * Shared by every instance and bound to the main looper, so the reload runs on the UI thread
     * whichever thread calls clearAllImages.
     */
    private static Handler sHandler = new Handler(Looper.getMainLooper());
    private static Random sRandom = new Random();
    /**
     * Weak references keep this list from holding views alive after their list rows are discarded.
     */
    private List<WeakReference<ImageView>> mImageViewWeakReferences;


    public AdapterImageViewList() {
        mImageViewWeakReferences = new ArrayList<WeakReference<ImageView>>();
    }

    public void addImageView(ImageView imageView) {
        mImageViewWeakReferences.add(new WeakReference<ImageView>(imageView));
    }

    public void clearAllImages(final Context context) {
        List<WeakReference<ImageView>> deletedList = new ArrayList<WeakReference<ImageView>>();

        // Dead entries are gathered first and removed after the loop, because removing from the
        // list inside the for-each would throw ConcurrentModificationException.
        for (WeakReference<ImageView> imageViewWeakReference : mImageViewWeakReferences) {
            final ImageView imageView = imageViewWeakReference.get();
            if (imageView == null) {
                deletedList.add(imageViewWeakReference);
            } else {
                // Spread the reloads over a short random delay
                sHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The runnable holds the view strongly until it runs, so a view alive now
                        // is still there when the load is posted.
                        LanretraPicasso.with(context).load(null, R.drawable.grey_hex_f0_drawable).placeholder(R.drawable.grey_hex_f0_drawable).into(imageView);
                    }
                }, sRandom.nextInt(100));
            }
        }

        for (WeakReference<ImageView> deletedWeakReference : deletedList) {
            mImageViewWeakReferences.remove(deletedWeakReference);
        }
    }
}
