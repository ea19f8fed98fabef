/*
 * Has no fields; an instance signals only through its type.
 */
package com.lanretra.application.events;

public class HomeInterestHeaderCardsUpdateEvent {

    public HomeInterestHeaderCardsUpdateEvent(){
    }
}
