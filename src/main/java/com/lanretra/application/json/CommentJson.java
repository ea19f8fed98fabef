/*
 * Models a comment with its author, text, like state and a top flag; equality, hashing and the
 * debug string are built on the id.
 */
package com.lanretra.application.json;

public class CommentJson {

    public int id;
    public int user_id;
    public String username;
    public String profile_image_url;
    public String content;
    public int likes_count;
    public String created_at;
    public boolean liked;
    public boolean is_top;


    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        if (o == this) {
            return true;
        }

        if (!(o instanceof CommentJson)) {
            return false;
        }

        if (hashCode() == o.hashCode()) {
            return true;
        }

        return false;
    }

    /**
     * Produces the id, username and content, for example "42> name: hello".
     */
    @Override
    public String toString() {
        return String.format("%d> %s: %s", id, username, content);
    }

    /**
     * Locally built comment with id Integer.MAX_VALUE and only username, content and profile image
     * set. Because equality is by id, any two such comments are equal and a set holds at most one
     * of them.
     */
    public static class FakeCommentJson extends CommentJson {
        public FakeCommentJson(String username, String content, String profileImageUrl) {
            this.id = Integer.MAX_VALUE;
            this.username = username;
            this.content = content;
            this.profile_image_url = profileImageUrl;
        }
    }
}
