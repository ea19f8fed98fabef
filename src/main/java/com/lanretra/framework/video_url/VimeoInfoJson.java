/*
 * Holds the large thumbnail URL parsed from each JSON array element.
 */
package com.lanretra.framework.video_url;

public class VimeoInfoJson {
    public String thumbnail_large;
}
