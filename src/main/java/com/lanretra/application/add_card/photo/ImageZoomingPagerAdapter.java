/*
 * Pages through a list of image URIs as full-screen zoomable photos, each with a select toggle.
 * Each page is inflated on the main thread, and its bitmap is then decoded on BackgroundHandler. A
 * bounds-only pass sizes the decode against the screen width, the real decode reads from a
 * reopened stream, and the EXIF rotation is applied. The bitmap reaches the main thread through
 * the static sHandler with a weak reference to its page, so a page dropped in the meantime is not
 * kept alive and its bitmap is recycled. The select toggles read the shared selected-resource list
 * for their first state and report taps by position to an OnItemSelectListener.
 */
package com.lanretra.application.add_card.photo;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.lanretra.android.R;
import com.lanretra.application.data.Resource;
import com.lanretra.framework.BackgroundHandler;
import com.lanretra.framework.ExifInterfaceHelper;
import com.lanretra.framework.ScreenHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;

public class ImageZoomingPagerAdapter extends PagerAdapter implements OnClickListener {
    public static final String KEY_BITMAP = "bitmap";
    public static final int MESSAGE_BITMAP = 1;

    /**
     * Static and bound to the main looper so background decodes can hand their bitmaps to the UI
     * thread; being static, it holds no reference to an adapter.
     */
    private static Handler sHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MESSAGE_BITMAP) {
                WeakReference<View> viewWeakRef = (WeakReference<View>) msg.obj;
                View view = viewWeakRef.get();
                Bitmap bitmap = msg.getData().getParcelable(KEY_BITMAP);
                // The page was collected before the decode finished, so nothing will show this
                // bitmap and it is recycled at once.
                if (view == null) {
                    bitmap.recycle();
                    return;
                }
                PhotoView photoView = (PhotoView) view.findViewById(R.id.zooming_photo);
                ViewCompat.setLayerType(photoView, ViewCompat.LAYER_TYPE_SOFTWARE, null);
                photoView.setImageBitmap(bitmap);
            }
        }
    };

    /**
     * Indexed by pager position; getCount is its size.
     */
    private List<Uri> mItems;
    private Context mContext;
    /**
     * Only read here, to find the first state of each select toggle.
     */
    private List<Resource> mSelectedResources;
    private ImageZoomingPagerAdapter.OnItemSelectListener mOnItemSelectListener;

    public ImageZoomingPagerAdapter(Context c, ArrayList<Uri> list, List<Resource> selectedResources) {
        mContext = c;
        mItems = list;
        mSelectedResources = selectedResources;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself, so the view is its own key.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.image_zooming_layout, container, false);
        final Uri imageUri = mItems.get(position);
        // Weak references keep the queued work from holding the page or URI; if either is gone
        // when it runs, it returns without decoding.
        final WeakReference<View> viewWeakRef = new WeakReference<View>(view);
        final WeakReference<Uri> uriWeakReference = new WeakReference<Uri>(imageUri);
        BackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                View view = viewWeakRef.get();
                Uri imageUri = uriWeakReference.get();
                if (view == null || imageUri == null) {
                    return;
                }
                InputStream in = null;
                // A FileNotFoundException from either open is swallowed, and the page simply stays
                // without an image.
                try {
                    ContentResolver cr = mContext.getContentResolver();
                    in = cr.openInputStream(imageUri);
                    // The orientation is read before sizing because a quarter turn changes which
                    // measure is compared with the screen width.
                    int orientation = ExifInterfaceHelper.getOrientation(mContext, imageUri);
                    BitmapFactory.Options options = makeBitmapFactoryOptions(in, orientation);
                    closeInputStream(in);

                    // the first stream was consumed reading the bounds, so open it again to decode
                    in = cr.openInputStream(imageUri);
                    Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
                    // A failed decode returns quietly, leaving the page blank.
                    if (bitmap == null) {
                        return;
                    }
                    bitmap = rotateBitmapIfNeeded(orientation, bitmap);
                    sendBitmapMessage(bitmap, viewWeakRef);
                } catch (FileNotFoundException e) {
                } finally {
                    // Closes whichever stream in holds at that point, including when an open or
                    // the decode throws.
                    closeInputStream(in);
                }
            }
        });
        View select = view.findViewById(R.id.zooming_select);
        // The position is stored as a tag so onClick can report which page was toggled. The
        // selected state is set only once, when the page is created.
        select.setTag(position);
        select.setOnClickListener(this);
        select.setSelected(isSelected(imageUri));

        container.addView(view);

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View root = (View) object;
        // The shown bitmap is recycled as the page leaves, before the view is removed.
        clearImageView((PhotoView) root.findViewById(R.id.zooming_photo));
        container.removeView(root);
    }

    private void closeInputStream(InputStream closeable) {
        // Null is allowed because the finally block may run before any stream was opened; an
        // IOException on close is ignored.
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
        }
    }

    /**
     * Example: real 4320×3240 against a target of 1080×810 gives ceil(3240/810) = 4 and
     * ceil(4320/1080) = 4, so inSampleSize is 4. The smaller of the two ratios is taken.
     */
    private void calculateInSampleSize(int height, int width, int realHeight, int realWidth, BitmapFactory.Options options) {
        int inSampleSize = 1;
        if (realWidth > width || realHeight > height) {
            int imageRatio = (int) Math.ceil((float) realWidth / width);
            int realRatio = (int) Math.ceil((float) realHeight / height);

            inSampleSize = Math.min(realRatio, imageRatio);
        }

        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
    }

    private boolean isRotated(int orientation) {
        // Only quarter turns count as rotated; 180 keeps the width and height.
        return orientation == 90 || orientation == 270;
    }

    private Bitmap rotateBitmapIfNeeded(int orientation, Bitmap bitmap) {
        // 90, 180 and 270 are turned with a filtered matrix; any other value returns the bitmap
        // unchanged.
        if (isRotated(orientation) || orientation == 180) {
            Bitmap oldBitmap = bitmap;
            Matrix matrix = new Matrix();
            matrix.preRotate(orientation);
            bitmap = Bitmap.createBitmap(oldBitmap, 0, 0,
                    oldBitmap.getWidth(), oldBitmap.getHeight(), matrix, true);
            // createBitmap may return the same instance, and recycling it then would destroy the
            // result.
            if (bitmap != oldBitmap) {
                oldBitmap.recycle();
            }
        }
        return bitmap;
    }

    private BitmapFactory.Options makeBitmapFactoryOptions(InputStream in, int orientation) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels, but it
        // consumes the stream.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeStream(in, null, options);

        int realHeight;
        int realWidth;
        // For quarter turns the raw measures are kept; otherwise the two are taken swapped.
        if (isRotated(orientation)) {
            realHeight = options.outHeight;
            realWidth = options.outWidth;
        } else {
            realHeight = options.outWidth;
            realWidth = options.outHeight;
        }
        int screenWidth = ScreenHelper.getWidth(mContext);
        // Example: screen width 1080 and realHeight 4320 give a ratio of 0.25, so the targets
        // become 1080 and realWidth × 0.25.
        if (realHeight > screenWidth) {
            float ratio = (float) screenWidth / realHeight;
            calculateInSampleSize((int) (realHeight * ratio),
                    (int) (realWidth * ratio), realHeight, realWidth, options);
            return options;
        } else {
            // Fits the screen width, so it is decoded at full size with the default inSampleSize
            // of 1.
            options.inJustDecodeBounds = false;
            return options;
        }
    }

    private void clearImageView(PhotoView imageView) {
        // Only bitmaps held by a BitmapDrawable are recycled; the drawable is cleared in every
        // case.
        Drawable drawable = imageView.getDrawable();
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap != null) {
                bitmap.recycle();
            }
        }

        imageView.setImageDrawable(null);
    }

    private void sendBitmapMessage(Bitmap bitmap, WeakReference<View> viewWeakRef) {
        // The bitmap rides in the data bundle and the weak page reference in obj, and both are
        // handled by sHandler on the main thread.
        Message message = new Message();
        message.what = MESSAGE_BITMAP;
        Bundle data = new Bundle();
        data.putParcelable(KEY_BITMAP, bitmap);
        message.setData(data);
        message.obj = viewWeakRef;
        sHandler.sendMessage(message);
    }

    private boolean isSelected(Uri uri) {
        return findSelectedResourceFromItem(uri) != null;
    }

    private Resource findSelectedResourceFromItem(Uri item) {
        for (Resource resource : mSelectedResources) {
            // Either URI of a resource may match the pager item; the first match is returned.
            if (resource.getThumbnailUri().equals(item) || resource.getSourceUri().equals(item)) {
                return resource;
            }
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.zooming_select:
                // Flips the button's own state at once; this adapter leaves the list alone and
                // only reports the position.
                v.setSelected(!v.isSelected());
                int position = (Integer) v.getTag();
                if (mOnItemSelectListener != null) {
                    mOnItemSelectListener.onItemSelected(position);
                }
                break;
        }
    }

    public void setOnItemSelectListener(OnItemSelectListener listener) {
        mOnItemSelectListener = listener;
    }

    public interface OnItemSelectListener {
        void onItemSelected(int position);
    }
}
