/*
 * Holds a set of collections tied to a start date, an end date and a language code.
 */
package com.lanretra.application.json;

public class BestCollectionsJson {

    public int id;
    public String start_date;
    public String end_date;
    public String language_code;

    public CollectionJson[] collections;
}
