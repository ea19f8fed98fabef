/*
 * Holds a page of comments with a before/after cursor pair under paging.cursors.
 */
package com.lanretra.application.json;

public class CommentListJson {

    public static class Paging {
        public Cursor cursors;
    }

    public static class Cursor {
        public int before;
        public int after;
    }

    public CommentJson[] data;
    public Paging paging;

}
