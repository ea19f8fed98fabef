/*
 * One selectable reason for reporting content, with its label and values.
 */
package com.lanretra.application.json;

public class ReportReasonJson {

  public String display_name;
  public String key;
  public String value;

}
