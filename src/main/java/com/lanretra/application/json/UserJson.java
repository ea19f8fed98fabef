/*
 * A full user profile that adds counts, linked accounts and language settings to SimpleUserJson.
 * It inherits id-only equality, so two UserJson objects with the same id are equal even when their
 * profile fields differ.
 */
package com.lanretra.application.json;

public class UserJson extends SimpleUserJson {

  public String bio;
  public int collections_count;
  public CardJson.SimpleCollection[] collections;
  public int following_collections_count;
  public String facebook_username;
  public String twitter_username;
  public String time_zone;
  public int messages_count;
  public int people_count;

  public int likes_count;
  public int cards_count;

  public int parties_count;
  public String profile_image_138;
  public String profile_image_250;
  public int stamps_count;
  public int unread_notifications_count;
  public boolean followed;
  public int views_count;
  public int clippings_count;
  public String google_plus_username;
  public String first_language;
  public String language_preference;

}
