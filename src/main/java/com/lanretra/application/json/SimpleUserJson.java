/*
 * A minimal user whose equality and hash come from id alone.
 */
package com.lanretra.application.json;

public class SimpleUserJson {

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
    // getClass equality means a UserJson and a SimpleUserJson with the same id are not equal.
    if (getClass().equals(another.getClass())) {
      return hashCode() == another.hashCode();
    }
    return false;
  }

  @Override
  public int hashCode() {
    return id;
  }

}
