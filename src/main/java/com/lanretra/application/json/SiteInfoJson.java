/*
 * Metadata about a linked web page that can be passed through an Android Parcel. It carries the
 * URL, host, title, description and media URL arrays. writeToParcel and the Parcel constructor
 * must handle the six fields in the same order, because a Parcel is read back sequentially.
 * CREATOR rebuilds instances through that constructor.
 */
package com.lanretra.application.json;

import android.os.Parcel;
import android.os.Parcelable;

public class SiteInfoJson implements Parcelable {

  public String source_url;
  public String source_host;
  public String source_title;
  public String source_description;
  public String[] image_urls;
  public String[] video_urls;

  public SiteInfoJson() {
  }

  /**
   * Reads back the fields in the exact order writeToParcel wrote them. Changing either order
   * without the other would shift values into the wrong fields.
   */
  public SiteInfoJson(Parcel in) {
    source_url = in.readString();
    source_host = in.readString();
    source_title = in.readString();
    source_description = in.readString();
    image_urls = in.createStringArray();
    video_urls = in.createStringArray();
  }

  /**
   * Leaves source_host and both URL arrays null.
   */
  public SiteInfoJson(String url, String title, String content) {
    this.source_url = url;
    this.source_title = title;
    this.source_description = content;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * True only when all six fields are null. Empty strings or empty arrays count as content.
   */
  public boolean isEmpty() {
    return source_url == null && source_host == null && source_title == null
        && source_description == null && image_urls == null && video_urls == null;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(source_url);
    out.writeString(source_host);
    out.writeString(source_title);
    out.writeString(source_description);
    out.writeStringArray(image_urls);
    out.writeStringArray(video_urls);
  }

  public static final Parcelable.Creator CREATOR = new Parcelable.Creator<SiteInfoJson>() {

    @Override
    public SiteInfoJson createFromParcel(Parcel in) {
      return new SiteInfoJson(in);
    }

    @Override
    public SiteInfoJson[] newArray(int size) {
      return new SiteInfoJson[size];
    }

  };

}
