/*
 * One page of feed cards along with the cursor for requesting the page before it.
 */
package com.lanretra.application.json;

public class PagingFeedJson {

  public static class Cursor {

    public String sequence;

  }

  public static class Paging {

    public Cursor before;
  }

  public CardJson[] data;
  public Paging paging;

}
