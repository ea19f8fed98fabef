/*
 * Version data used to decide whether an update is offered or required, with its message and link.
 */
package com.lanretra.application.json;

public class UpdateJson {

  public int current_version;
  public int force_update_version;
  public String message;
  public String url;

}
