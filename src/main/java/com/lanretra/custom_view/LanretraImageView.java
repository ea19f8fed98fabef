/*
 * An ImageView that can clip its drawing to a rounded rectangle inset by a padding attribute, and
 * that asks a weakly held requestee for its image again when drawing throws. init reads padding
 * and rounding from styled attributes and switches to a software layer when either is positive.
 * onMeasure rebuilds the clip path from the measured size, and onDraw applies that path before the
 * superclass draws.
 */
package com.lanretra.custom_view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.ImageViewUriRequestee;
import com.squareup.picasso.ImageViewUriRequester;
import com.lanretra.android.R;

import java.lang.ref.WeakReference;

public class LanretraImageView extends ImageView implements ImageViewUriRequester {
	private final static String TAG = LanretraImageView.class.getSimpleName();

	/**
	 * Held weakly so this view does not keep the requestee alive; it stays null until
	 * setImageViewUriRequestee is called.
	 */
	private WeakReference<ImageViewUriRequestee> mRequestee;
    private Path mPath;
	private int mPadding;
	private int mRounding;

	public LanretraImageView(Context context) {
		this(context, null);
	}

	public LanretraImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LanretraImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		init(context, attrs);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void init(Context context, AttributeSet attrs) {
		// Both values default to 0 pixels when the attribute is absent, which leaves needRounding
		// false and skips clipping entirely.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LanretraImageView, 0, 0);
		// index 0: padding, index 1: rounding
		mPadding = a.getDimensionPixelSize(0, 0);
		mRounding = a.getDimensionPixelSize(1, 0);
		a.recycle();

		mPath = new Path();

        // A software layer makes the clipPath in onDraw take effect on API levels where
        // hardware-accelerated canvases do not support path clipping; it is set only when clipping
        // will be used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && needRounding()) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
	}

	private boolean needRounding() {
		return mRounding > 0 || mPadding > 0;
	}

	@Override
    protected void onDraw(Canvas canvas) {
		if (needRounding()) {
			canvas.clipPath(mPath);
		}

        // An exception from the superclass draw is swallowed and turned into a new image request,
        // so the view asks for its image again instead of failing the frame.
        try {
            super.onDraw(canvas);
        } catch (Exception e) {
            requestImage();
        }
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		resetClipPath();
	}

	protected void resetClipPath() {
		mPath.reset();
		// Example: padding 8 and rounding 12 on a 100x60 view give the rect (8,8)-(92,52) with
		// corner radii of 12.
		mPath.addRoundRect(new RectF(mPadding, mPadding, getMeasuredWidth() - mPadding, getMeasuredHeight() - mPadding), mRounding, mRounding, Path.Direction.CW);
	}

	@Override
	public void requestImage() {
		// Either a missing reference or a collected referent makes this a no-op.
		if (null != mRequestee) {
			ImageViewUriRequestee requestee = mRequestee.get();
			if (null != requestee) {
				requestee.onRequest(this);
			}
		}
	}

	@Override
	public void setImageViewUriRequestee(ImageViewUriRequestee requestee) {
		mRequestee = new WeakReference<ImageViewUriRequestee>(requestee);
	}
}
