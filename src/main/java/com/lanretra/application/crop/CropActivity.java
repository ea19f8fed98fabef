/*
 * Lets the user crop the image at the launching intent's data Uri and returns the result as JPEG
 * bytes. onCreate builds the crop view, wires the cancel, rotate and crop buttons, and applies a
 * fixed aspect ratio from the extras. onStart decodes the image with a sample size chosen against
 * the screen size and shows it. On crop, getCroppedImage sizes the output from the outputX,
 * outputY, scale and scaleUpIfNeeded extras, capped at MAX_PIXEL_COUNT, and the listener returns
 * it under KEY_DATA with RESULT_OK. A missing Uri or a decode IOException ends the activity with
 * RESULT_CANCELED.
 */
package com.lanretra.application.crop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.FloatMath;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.edmodo.cropper.CropImageView;
import com.lanretra.android.R;
import com.lanretra.framework.BitmapHelper;
import com.lanretra.framework.ScreenHelper;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

// Crop extra : Uri mUri
// set extra data for activity result delivered to caller
//   byte[] : byte array from Bitmap
public class CropActivity extends FragmentActivity {

	private static final String TAG = "CropActivity";

	// data extra on activity result
	public static final String KEY_DATA = "data";

	public static final String KEY_ASPECT_X = "aspectX";
	public static final String KEY_ASPECT_Y = "aspectY";
	public static final String KEY_OUTPUT_X = "outputX";
	public static final String KEY_OUTPUT_Y = "outputY";
	public static final String KEY_SCALE = "scale";
	public static final String KEY_SCALE_UP_IF_NEEDED = "scaleUpIfNeeded";

	/**
	 * Pixel cap for the output bitmap; for example outputX 4000 and outputY 2500 give 10,000,000
	 * pixels, which getCroppedImage scales by sqrt(0.5), about 0.707, to 2828x1768.
	 */
	private static final int MAX_PIXEL_COUNT = 5 * 1000 * 1000;

	private CropImageView mCropView;

	private Uri mUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// no title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Without a data Uri there is nothing to crop, so the caller's own intent is returned as
		// cancelled before any layout is set.
		mUri = getIntent().getData();
		if (mUri == null) {
			setResult(RESULT_CANCELED, getIntent());
			finish();
			return;
		}

		setContentView(R.layout.crop_activity);
		FrameLayout container = (FrameLayout) findViewById(R.id.crop_container);

		mCropView = new CropImageView(this);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		container.addView(mCropView, params);
		
		findViewById(R.id.crop_cancel).setOnClickListener(mOnClickListener);
		findViewById(R.id.crop_rotate).setOnClickListener(mOnClickListener);
		findViewById(R.id.crop_crop).setOnClickListener(mOnClickListener);

		// Must run after mCropView is created, because it configures that view.
		setCropParameters();
	}

	@Override
	protected void onStart() {
		super.onStart();

		BitmapFactory.Options options = new BitmapFactory.Options();
		// Recomputed on every onStart, so the image is decoded again each time the activity
		// becomes visible.
		options.inSampleSize = getImageSampleSize();

		try {
			Bitmap bitmap = BitmapHelper.getCorrectlyOrientedImage(this, mUri, options);
			mCropView.setImageBitmap(bitmap);
		} catch (IOException e) {
			setResult(RESULT_CANCELED, getIntent());
			finish();
		}
	}

	private OnClickListener mOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.crop_cancel:

				// Cancelling hands the source Uri back as the result data.
				Intent cancelIntent = new Intent();
				cancelIntent.setData(mUri);
				setResult(RESULT_CANCELED, cancelIntent);
				finish();
				return;

			case R.id.crop_rotate:

				mCropView.rotateImage(90);
				break;

			case R.id.crop_crop:

				Bitmap bitmap = getCroppedImage();

				Intent intent = new Intent();

				// Set bitmap as byte array to data extra
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				// The whole compressed image travels inside the result intent as a byte array.
				bitmap.compress(CompressFormat.JPEG, 80, byteArrayOutputStream);
				intent.putExtra(KEY_DATA, byteArrayOutputStream.toByteArray());

				setResult(RESULT_OK, intent);
				finish();
				
				break;
				
			}
		}
	};

	/**
	 * Get output bitmap with calculate final size by outputX and outputY
	 */
	private Bitmap getCroppedImage() {
		// Extras may be null; the null checks below then keep the crop at its own size.
		Bundle extras = getIntent().getExtras();

		Bitmap origin = mCropView.getCroppedImage();

		int originWidth = origin.getWidth();
		int originHeight = origin.getHeight();
		int outputWidth = originWidth;
		int outputHeight = originHeight;

		if (extras != null) {
			outputWidth = extras.getInt(KEY_OUTPUT_X, outputWidth);
			outputHeight = extras.getInt(KEY_OUTPUT_Y, outputHeight);
		}

		// calculating the maximum output size to avoid OutOfMemoryError
		if (outputWidth * outputHeight > MAX_PIXEL_COUNT) {
			float ratio = FloatMath.sqrt(((float) MAX_PIXEL_COUNT)
					/ ((float) outputWidth) / ((float) outputHeight));
			Log.w(TAG, "scale down the cropped image: " + ratio);
			outputWidth = Math.round(ratio * outputWidth);
			outputHeight = Math.round(ratio * outputHeight);
		}

		// scale defaults to true and scaleUpIfNeeded to false, so by default each dimension larger
		// than the crop is clamped on its own. For example, a 300x200 crop with outputX 600 and
		// outputY 100 gives 300x100.
		if (extras == null || extras.getBoolean(KEY_SCALE, true)) {
			float widthRatio = (float) outputWidth / (float) originWidth;
			float heightRatio = (float) outputHeight / (float) originHeight;

			if (extras == null
					|| !extras.getBoolean(KEY_SCALE_UP_IF_NEEDED, false)) {
				if (widthRatio > 1) {
					outputWidth = originWidth;
				}
				if (heightRatio > 1) {
					outputHeight = originHeight;
				}
			}
		}

		// Filtered scaling to the final size; when the size equals the crop's, the crop is resized
		// to the same dimensions.
		Bitmap output = Bitmap.createScaledBitmap(origin,
				outputWidth, outputHeight, true);

		return output;
	}

	/**
	 * Calculate expected sliced scale when load activity
	 * 
	 * @return sampleSize
	 */
	private int getImageSampleSize() {
		try {
			Options options = BitmapHelper.getBoundsDecodedOptions(this, mUri);
			int screenWidth = ScreenHelper.getWidth(this);
			int screenHeight = ScreenHelper.getHeight(this);

			// The larger of the two image-to-screen ratios is used. For example, a 4000x3000 image
			// on a 1080x1920 screen gives max(3.70, 1.56) = 3.70, which truncates to 3. Images
			// smaller than the screen give 0, which BitmapFactory treats as 1.
			float targetScale = Math.max(
					(float) options.outWidth / (float) screenWidth,
					(float) options.outHeight / (float) screenHeight);

			return (int) targetScale;

		} catch (FileNotFoundException e) {
			// If the bounds cannot be read, the image is decoded at full size.
			return 1;
		}
	}

	/**
	 * Set mask view aspect ratio by caller's aspectX and aspectY parameters
	 */
	private void setCropParameters() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			int aspectX = extras.getInt(KEY_ASPECT_X, 0);
			int aspectY = extras.getInt(KEY_ASPECT_Y, 0);

			// Both values must be nonzero; otherwise the crop box keeps a free aspect ratio.
			if (aspectX != 0 && aspectY != 0) {
				mCropView.setFixedAspectRatio(true);
				mCropView.setAspectRatio(aspectX, aspectY);
			}
		}
	}
}
