/*
 * A participant in a message thread, identified by id alone for equality and hashing.
 */
package com.lanretra.application.json;

public class MessageUserJson {

  public int id;
  public String profile_image_url;
  public String username;

  @Override
  public boolean equals(Object another) {
    if (another == null) {
      return false;
    }
    if (another == this) {
      return true;
    }
    // Uses instanceof, so a subclass instance with the same id also compares equal.
    if (another instanceof MessageUserJson) {
      return hashCode() == another.hashCode();
    }
    return false;
  }

  @Override
  public int hashCode() {
    return id;
  }

}
