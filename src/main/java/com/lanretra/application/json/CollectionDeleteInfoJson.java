/*
 * Carries two values about a collection being deleted: a default flag and an integer named
 * only_in_this_collection.
 */
package com.lanretra.application.json;

public class CollectionDeleteInfoJson {

    public boolean is_default;
    public int only_in_this_collection;

}
