/*
 * A post to be created or edited, together with its ordered media resources. fromJson and toJson
 * convert it with a new Gson instance on each call.
 */
package com.lanretra.application.json;

import com.google.gson.Gson;

public class PostCardJson {

  /**
   * Resources sort in ascending order of position.
   */
  public static class ResourcesJson implements Comparable<ResourcesJson> {

    public int height;
    public int width;
    public int position;
    public String format;
    public Integer id;
    public String image_id;;
    public String video_url;
    public String video_thumbnail;
    public String video_provider;
    public String unprocessed_image;
    /**
     * Serialized by Gson under the name _destroy, since Gson uses field names as JSON keys by
     * default.
     */
    public boolean _destroy;

    @Override
    public int compareTo(ResourcesJson another) {
      if (another == null) {
        // A null argument compares as equal rather than throwing.
        return 0;
      }
      // Example: positions 2 and 5 give -3, so the resource at position 2 sorts first.
      return position - another.position;
    }

  }

  public int[] collection_ids;
  public String content;
  public String language_code;
  public boolean show_on_cover_page;
  public String source_description;
  public String source_host;
  public String source_title;
  public String source_url;
  public boolean source_visible;
  public int[] taggings;
  public String title;
  public ResourcesJson[] resources;

  public static PostCardJson fromJson(String jsonStr) {
    Gson gson = new Gson();
    return gson.fromJson(jsonStr, PostCardJson.class);
  }

  public String toJson() {
    Gson gson = new Gson();
    return gson.toJson(this);
  }

}
