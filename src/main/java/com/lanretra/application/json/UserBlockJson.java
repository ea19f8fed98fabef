/*
 * Which kinds of interaction with one writer are blocked.
 */
package com.lanretra.application.json;

public class UserBlockJson {
  public int writer_id;
  public boolean message;
  public boolean comment;
  public boolean feed;
}
