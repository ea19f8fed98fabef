/*
 * Wraps a list of collections together with a cover page flag.
 */
package com.lanretra.application.json;

public class CardCollectionJson {

    public CollectionJson[] collections;
    public boolean cover_page;

}
