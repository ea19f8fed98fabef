/*
 * A media resource whose type string is mapped to an int constant.
 */
package com.lanretra.application.json;

public class ResourcesJson {

  public static final int TYPE_IMAGE = 1001;
  public static final int TYPE_VIDEO = 1002;

  public int height;
  public int width;

  public int id;
  public String thumbnail_url;
  public String type;
  public String url;

  public int getType() {
    if ("image".equals(type)) {
      return TYPE_IMAGE;
    }
    if ("video".equals(type)) {
      return TYPE_VIDEO;
    }
    // Null or unrecognized types fall back to TYPE_IMAGE, so only the exact string "video" yields
    // TYPE_VIDEO.
    return TYPE_IMAGE;
  }

}
