/*
 * Dispatches a URL to the first of its provider `VideoUrl` instances whose pattern accepts it.
 * Each query calls `setUrl` on every instance it tries, so those instances keep that URL as state
 * afterwards.
 */
package com.lanretra.framework.video_url;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VideoUrlHelper {

    private List<VideoUrl> mVideoUrls;

    public VideoUrlHelper(VideoUrl... videoUrls) {
        mVideoUrls = new ArrayList<VideoUrl>();
        Collections.addAll(mVideoUrls, videoUrls);
    }

    /**
     * Order of the constructor arguments sets precedence: the first valid match wins, and null
     * means no provider accepted the URL.
     */
    public String getProvider(String url) {
        for (VideoUrl videoUrl : mVideoUrls) {
            videoUrl.setUrl(url);
            if (videoUrl.isValid()) {
                return videoUrl.getProvider();
            }
        }
        return null;
    }

    public boolean isValidUrl(String url) {
        for (VideoUrl videoUrl : mVideoUrls) {
            videoUrl.setUrl(url);
            if (videoUrl.isValid()) {
                return true;
            }
        }
        return false;
    }

    public boolean loadThumbnailUrl(String videoPageUrl, VideoUrl.ThumbnailLoadListener thumbnailLoadListener) {
        for (VideoUrl videoUrl : mVideoUrls) {
            videoUrl.setUrl(videoPageUrl);
            if (videoUrl.isValid()) {
                videoUrl.loadThumbnail(thumbnailLoadListener);
                return true;
            }
        }
        return false;
    }

    public void reset() {
        for (VideoUrl videoUrl : mVideoUrls) {
            videoUrl.reset();
        }
    }
}
