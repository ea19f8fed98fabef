/*
 * Downloads an image from a URL into the app-named folder under the public Pictures directory and
 * reports progress through notifications. saveImage first picks an unused file name, then runs
 * ImageDownloadTask: onPreExecute, doInBackground on a worker thread, throttled onProgressUpdate
 * calls, and onPostExecute. After a successful write, a media scan runs, and its callback in
 * MediaScanCompleteListener posts the final notification with a preview. Every notification for
 * one download shares an id derived from the file path, so each one replaces the previous one.
 */
package com.lanretra.application.card;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;

import com.squareup.okhttp.OkHttpClient;
import com.lanretra.android.R;
import com.lanretra.application.LanretraApplication;
import com.lanretra.application.events.activity_events.ShowNotificationEvent;
import com.lanretra.framework.BitmapHelper;
import com.lanretra.framework.SingleMediaScanner;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.network.LanretraVolley;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SaveImageHelper {
    private final String DEFAULT_FILE_NAME = "Lanretra";
    private String mCardTitle;
    private String mDownloadUrl;

    public SaveImageHelper(String cardTitle, String downloadUrl) {
        mCardTitle = cardTitle;
        mDownloadUrl = downloadUrl;
    }

    private Context getContext() {
        return LanretraApplication.getContext();
    }

    /**
     * Builds the target path from the card title (or DEFAULT_FILE_NAME when the title is null)
     * plus the URL's extension. Example: title "My Card!" and URL ".../pic.jpg" give
     * "My_Card_.jpg". If that file exists, the name becomes "My_Card_ (1).jpg", then "(2)", and so
     * on. The file is only chosen here, not created.
     */
    private File getNewFileToSavePhoto() {
        // The boolean from mkdirs is ignored, because it is also false when the directory already
        // exists.
        makeDirectory(getLanretraFilePath());

        String fileName = (mCardTitle != null) ? mCardTitle : DEFAULT_FILE_NAME;
        fileName = removeSpecialCharacters(fileName);
        String lastSegment = Uri.parse(mDownloadUrl).getLastPathSegment();
        // The extension keeps its leading dot. A last segment with no dot, or a URL with no path,
        // gives an empty extension.
        int dotIndex = (lastSegment != null) ? lastSegment.lastIndexOf(".") : -1;
        String fileExt = (dotIndex >= 0) ? lastSegment.substring(dotIndex) : "";
        File file = new File(getLanretraFilePath() + fileName + fileExt);

        int num = 1;
        while (file.exists()) {
            file = new File(getLanretraFilePath() + fileName + " (" + num + ")" + fileExt);
            num++;
        }
        return file;
    }

    private String getLanretraFilePath() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator
                + getContext().getString(R.string.app_name) + File.separator;
    }

    private boolean makeDirectory(String path) {
        return new File(path).mkdirs();
    }

    private String removeSpecialCharacters(String str) {
        // Trims the string, then collapses each run of punctuation or whitespace into one
        // underscore, so "a -- b" becomes "a_b".
        return str.trim().replaceAll("(\\p{Punct}|\\s)+","_");
    }

    private void showDownloadingNotification(int notiId, int progress) {
        showNotification(notiId, getContext().getString(R.string.downloading),
                getContext().getString(R.string.downloading_message), null, null, progress, false);
    }

    private void showFailNotification(int notiId) {
        showNotification(notiId, getContext().getString(R.string.fail_to_download),
                getContext().getString(R.string.fail_to_download_image), null, null, 0, true);
    }

    /**
     * Builds the notification and posts it asynchronously on the event bus as a
     * ShowNotificationEvent rather than displaying it directly. Passing autoCancel also decides
     * whether the notice can be swiped away: in-progress notices are ongoing, while failure and
     * completion notices are not.
     */
    private void showNotification(int notiId, String title, String message, Bitmap bigImage, Intent intentToOpen, int progress, boolean autoCancel) {
        NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(getContext());

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            notiBuilder.setSmallIcon(R.drawable.ad_status_bar_icon);
            notiBuilder.setLargeIcon(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.lanretra_app_icon));
        } else {
            notiBuilder.setSmallIcon(R.drawable.ad_status_bar_ver2);
        }

        notiBuilder.setContentTitle(title);
        notiBuilder.setContentText(message);
        notiBuilder.setTicker(message);
        notiBuilder.setAutoCancel(autoCancel);
        notiBuilder.setOngoing(autoCancel != true);

        if (intentToOpen == null) {
            // With no target given, an empty Intent is used so a PendingIntent can still be
            // attached.
            intentToOpen = new Intent();
        }

        // Using notiId as the request code keeps each download's PendingIntent separate.
        // FLAG_UPDATE_CURRENT lets the completion intent replace the empty one set during
        // downloading.
        PendingIntent contentIntent = PendingIntent.getActivity(getContext(), notiId,
                intentToOpen, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        notiBuilder.setContentIntent(contentIntent);
        // A progress of 0 means no bar. The failure and completion notices pass 0, and
        // onPreExecute passes 1 so the bar appears immediately.
        if(progress > 0) {
            notiBuilder.setProgress(100, progress, false);
        }

        if(bigImage != null) {
            notiBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(bigImage)
                    .setBigContentTitle(title)
                    .setSummaryText(message));
        }

        ShowNotificationEvent event = new ShowNotificationEvent(notiId, notiBuilder.build());
        LanretraEventBus.getInstance().postAsync(event);
    }

    public void saveImage() {
        new ImageDownloadTask(getNewFileToSavePhoto(), mDownloadUrl).execute();
    }

    private class ImageDownloadTask extends AsyncTask<Void, Integer, Boolean> {

        private File mFile;
        private SingleMediaScanner mMediaScanner;
        private String mDownloadUrl;
        private int mNotiId;
        private int mLastProgress;

        ImageDownloadTask(File imageFile, String downloadUrl) {
            super();
            mFile = imageFile;
            mDownloadUrl = downloadUrl;
            // The same path yields the same id, so progress, failure and completion notices all
            // overwrite one notification entry.
            mNotiId = imageFile.getPath().hashCode();
            // The listener reads strings and display metrics when it is constructed, on the thread
            // that calls saveImage.
            mMediaScanner = new SingleMediaScanner(getContext(), imageFile, new MediaScanCompleteListener(mNotiId));
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                OkHttpClient client = LanretraVolley.getClient();
                if (client == null) {
                    client = new OkHttpClient();
                }
                InputStream in = null;
                FileOutputStream out = null;
                try {
                    URL fileUrl = new URL(mDownloadUrl);
                    HttpURLConnection connection = client.open(fileUrl);
                    in = connection.getInputStream();
                    out = new FileOutputStream(mFile);
                    int imageSize = connection.getContentLength();
                    int read = 0;
                    byte[] buffer = new byte[1024];
                    int bytesRead = -1;
                    // Copies the stream in 1 KB chunks. Progress is the percentage of
                    // Content-Length read so far. Example: with a length of 51200, after 5120
                    // bytes the percentage is 512000/51200 = 10.
                    while ((bytesRead = in.read(buffer)) != -1) {
                        out.write(buffer, 0, bytesRead);
                        read += bytesRead;
                        int progress = (read * 100)/imageSize;
                        publishProgress(progress);
                    }
                } finally {
                    if (out != null) {
                        out.close();
                    }
                    if (in != null) {
                        in.close();
                    }
                }
                return true;
            } catch (IOException e) {
                // reported as a failed download in onPostExecute
            }
            return false;
        }

        @Override
        protected void onCancelled() {
            showFailNotification(mNotiId);
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            // On success, the completion notification is not shown here; it comes only after the
            // media scan finishes and calls onScanCompleted.
            if (isSuccess) {
                mMediaScanner.scan();
            } else {
                showFailNotification(mNotiId);
            }
        }

        @Override
        protected void onPreExecute() {
            showDownloadingNotification(mNotiId, 1);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            final int progress_step = 9;
            int cur_progress = progress[0];
            // Throttles notification updates to steps of at least 9 points above the last shown
            // value. mLastProgress starts at 0, so 5 is skipped, 9 is shown, 17 is skipped, and 18
            // is shown.
            if (cur_progress >= progress_step + mLastProgress) {
                showDownloadingNotification(mNotiId, cur_progress);
                mLastProgress = cur_progress;
            }
        }
    }

    /**
     * Turns the scan result into the completion notice. It loads the saved file as a bitmap
     * bounded by the screen size for the big-picture style. Tapping the notice sends ACTION_VIEW
     * for the URI the scanner returned.
     */
    private class MediaScanCompleteListener implements SingleMediaScanner.MediaScanListener {
        private int mNotificationId;
        private String mNotificationTitle;
        private String mNotificationMessage;
        private int mDeviceWidth;
        private int mDeviceHeight;

        MediaScanCompleteListener(int notiId) {
            mNotificationId = notiId;
            mNotificationTitle = getContext().getString(R.string.download_complete);
            mNotificationMessage = getContext().getString(R.string.download_complete_message);
            DisplayMetrics mDisplayMetrics = getContext().getResources().getDisplayMetrics();
            mDeviceWidth = mDisplayMetrics.widthPixels;
            mDeviceHeight = mDisplayMetrics.heightPixels;
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            // The path and URI come from the scanner callback, not from the task's own file.
            Bitmap bigImage = BitmapHelper.getBitmap(path, mDeviceWidth, mDeviceHeight);
            showNotification(mNotificationId, mNotificationTitle, mNotificationMessage, bigImage, new Intent(Intent.ACTION_VIEW, uri), 0, true);
        }
    }
}
