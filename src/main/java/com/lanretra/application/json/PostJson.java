/*
 * Wraps any post object under a single "post" field for serialization.
 */
package com.lanretra.application.json;

public class PostJson {

  public Object post;

  public PostJson(Object postCard) {
    post = postCard;
  }

}
