/*
 * Carries one SimpleCollection in a final field that is set once in the constructor.
 */
package com.lanretra.application.events.collection;

import com.lanretra.application.json.CardJson;

public class CollectionCreated {

    public final CardJson.SimpleCollection collection;

    public CollectionCreated(CardJson.SimpleCollection collection) {
        this.collection = collection;
    }

}
