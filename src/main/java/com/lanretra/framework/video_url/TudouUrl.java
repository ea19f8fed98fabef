/*
 * Recognises Tudou page URLs and extracts the video id from the path segment after view, listplay
 * or albumplay. The thumbnail is found on a background thread by requesting the player URL for
 * that id. The thumbnail address is taken from the redirect target, and the result is reported
 * back on the main thread.
 */
package com.lanretra.framework.video_url;

import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TudouUrl extends VideoUrl {

    @Override
    public String getProvider() {
        return "tudou";
    }

    @Override
    protected String getValidationCheckExpression() {
        return "(https?://)?(www\\.)?tudou\\.com/.*(view|listplay|albumplay)/.*";
    }

    @Override
    protected void loadThumbnail() {
        final String requestUrl = "http://www.tudou.com/v/" + getId();
        new Thread() {
            public void run() {
                HttpURLConnection connection = null;
                try {
                    try {
                        connection = (HttpURLConnection) new URL(requestUrl).openConnection();
                        // Redirects must not be followed so that the redirect response itself,
                        // with its Location header, is what the connection returns.
                        connection.setInstanceFollowRedirects(false);
                        String location = connection.getHeaderField("Location");
                        // The thumbnail address travels as the `snap_pic` query parameter of the
                        // redirect target; an empty value counts as failure.
                        String thumbnail = Uri.parse(new URL(location).toString()).getQueryParameter("snap_pic");
                        if (TextUtils.isEmpty(thumbnail)) {
                            raiseThumbnailLoadFailOnUIThread();
                        } else {
                            raiseThumbnailLoadCompleteOnUIThread(thumbnail);
                        }
                    } catch (MalformedURLException e) {
                        raiseThumbnailLoadFailOnUIThread();
                    } catch (IOException e) {
                        raiseThumbnailLoadFailOnUIThread();
                    }
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }.start();
    }

    @Override
    protected String parseVideoId() {
        Pattern pi = Pattern.compile(".*tudou\\.com/.*(view|listplay/?.*|albumplay/?.*)/((\\w|-)*)/?.*");
        Matcher m = pi.matcher(mUrl);
        String result = null;
        if (m.matches()) {
            result = m.group(2);
        }

        if (result != null) {
            result = result.replaceAll("\\.html", "");
        }
        return result;
    }
}
