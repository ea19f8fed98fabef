/*
 * Empty marker class with no state; only its type conveys information.
 */
package com.lanretra.application.events.activity_events;

public class BackPressedWithoutPropagationToFragmentEvent {

    public BackPressedWithoutPropagationToFragmentEvent(){
    }
}
