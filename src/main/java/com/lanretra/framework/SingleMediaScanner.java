/*
 * Asks the media scanner to index one file and reports the resulting Uri through a listener. scan
 * connects; once the connection is up, the scan is requested, and on completion the listener is
 * called before the connection is dropped.
 */
package com.lanretra.framework;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;

import java.io.File;

public class SingleMediaScanner implements MediaScannerConnectionClient {

	public static interface MediaScanListener {
		
		/**
		 * 스캔 완료를 알립니다.
		 * @param path : 스캔하려고 요청했던 이미지 path
		 * @param uri : 스캔을 통해 생성된 Uri
		 */
		public void onScanCompleted(String path, Uri uri);
	}
	
	private MediaScannerConnection mMediaScannerConnection;
	private File mFile;
	private MediaScanListener mListener;
	
	public SingleMediaScanner(Context context, File targetImageFile, MediaScanListener listener) {
		mFile = targetImageFile;
		mListener = listener;
		// The application context is used so the connection does not hold on to a caller such as
		// an activity.
		mMediaScannerConnection = new MediaScannerConnection(context.getApplicationContext(), this);
	}
	
	public void onMediaScannerConnected() {
		// A null MIME type lets the scanner infer the type from the file extension.
		mMediaScannerConnection.scanFile(mFile.getAbsolutePath(), null);
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		
		if (mListener != null) {
			mListener.onScanCompleted(path, uri);
		}
		
		mMediaScannerConnection.disconnect();
	}

	public void scan() {
		mMediaScannerConnection.connect();
	}
}
