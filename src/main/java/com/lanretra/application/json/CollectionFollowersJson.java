/*
 * Lists the followers of a collection together with an integer sequence value.
 */
package com.lanretra.application.json;

public class CollectionFollowersJson {
    public SimpleUserJson[] followers;
    public int sequence;
}
