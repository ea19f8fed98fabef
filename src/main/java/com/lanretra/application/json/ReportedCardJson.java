/*
 * A content report that is flattened into string request parameters.
 */
package com.lanretra.application.json;

import java.util.HashMap;
import java.util.Map;

public class ReportedCardJson {

  public String reason;
  public String other_reason;
  public int post_id;
  public int user_id;

  /**
   * The int ids become decimal strings. Null reason fields are kept as null map values, which
   * HashMap allows.
   */
  public Map<String, String> toMap() {
    Map<String, String> params = new HashMap<String, String>();
    params.put("reason", reason);
    params.put("other_reason", other_reason);
    params.put("post_id", String.valueOf(post_id));
    params.put("user_id", String.valueOf(user_id));
    return params;
  }

}
