/*
 * A notification parsed from JSON, with tag ranges into its title and content and an id that
 * defines equality.
 */
package com.lanretra.application.json;

public class NotificationJson {

  /**
   * Marks a span inside title or content by its start location and length, plus the referenced id
   * and type.
   */
  public static class Tag {

    public int length;
    public int location;
    public String id;
    public String type;

  }

  public String content;
  public Tag[] content_tags;
  public String created_at;
  public int id;
  public String notification_type;
  public String source_id;
  public String source_type;
  public int sender_id;
  public String sender_profile_image_url;
  public String sender_username;
  public String title;
  public Tag[] title_tags;

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || !(o instanceof NotificationJson)) {
      return false;
    }
    // Since hashCode returns id, notifications with the same id are equal whatever their other
    // fields hold.
    if (hashCode() != o.hashCode()) {
      return false;
    }
    return true;
  }

  public int getSourceId() {
    try {
      // Integer.parseInt throws NumberFormatException for null as well as for non-numeric text, so
      // both cases return 0.
      return Integer.parseInt(source_id);
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  @Override
  public int hashCode() {
    return id;
  }

}
