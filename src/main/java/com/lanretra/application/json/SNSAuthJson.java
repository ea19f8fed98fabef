/*
 * A linked social-network account with its credentials and profile visibility flag.
 */
package com.lanretra.application.json;

public class SNSAuthJson {

  public int id;
  public String name;
  public String provider;
  public boolean show_on_profile;
  public String token;
  public String secret;
  public String uid;
}
