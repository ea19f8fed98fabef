/*
 * A signature and timestamp pair for accessing a resource.
 */
package com.lanretra.application.json;

public class ResourceTokenJson {
  public String signature;
  public String timestamp;
}
